package it.brivivik.volumeacefree;

import android.content.Context;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * @class DayMask
 * Bit field helper for day selection.
 */
public final class DayMask {
	private int days;
	private static int[] calendarDays = new int[] { Calendar.MONDAY, Calendar.TUESDAY,
		Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY,
		Calendar.SATURDAY, Calendar.SUNDAY
	};

	/**
	 * Day mask with given initial values.
	 * @param days Days initial bits.
	 */
	DayMask(int days) {
		this.days = days;
	}

	private boolean isSet(int bit) {
		// Valid for bits 0-6; bit 0 is Monday.
		return ((1 << bit) & days) > 0;
	}

	/**
	 * Creates array of boolean values for each day of week (Starting on Monday)
	 * @return Array of days selection.
	 */
	public boolean[] toArray() {
		boolean ret[] = new boolean[7];

		for (int i = 0; i < 7; i++) {
			ret[i] = isSet(i);
		}

		return ret;
	}

	/**
	 * Returns day mask value. Bit 0 - 6 represent days of week (Bit 0 is Monday).
	 * @return Mask value.
	 */
	public int getBits() {
		return days;
	}

	/**
	 * Returns number of days until next day bit is set.
	 * @param c Calendar with current date/time
	 * @return Number of days until next day that is selected
	 */
	public int nextDayOffset(Calendar c) {
		if (days == 0) {
			return -1;
		}

		// Maps Calendar.DAY_OF_WEEK (Sunday=1 to Saturday=7) to this mask's order: Monday (2)
		// becomes 0 and Sunday (1) becomes 6.
		int startDay = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		int nextDay;

		nextDay = 0;
		// Today counts, so a set bit for today gives 0. A mask with only bits above 6 gives 7.
		while (nextDay < 7 && !isSet((startDay + nextDay) % 7)) {
			nextDay++;
		}

		return nextDay;
	}

	/**
	 * Sets bit for given day.
	 */
	public void setDay(int day, boolean set) {
		if (set) {
			days |= (1 << day);
		} else {
			days &= ~(1 << day);
		}
	}

	/**
	 * Builds string describing selected days.
	 * @param context Context
	 * @param never Whether an empty mask is described with the 'never' text.
	 * @return Text describing selected days.
	 */
	public String describe(Context context, boolean never) {
		StringBuilder sb = new StringBuilder();
		int selected, i, days = this.days;

		if (days == 0)
			return (never ? context.getText(R.string.never).toString() : "");

		// 127 means all seven day bits are set.
		if (days == 127)
			return context.getText(R.string.every_day).toString();

		selected = 0;
		// Counts the set bits on a local copy, so the field is not shifted.
		while (days > 0) {
			if ((days & 1) == 1)
				selected++;
			days >>= 1;
		}

		// Get localized day names
		String dayNames[];
		DateFormatSymbols symbols = new DateFormatSymbols();
		// Short names when several days are listed, full names for a single day.
		if (selected > 1) {
			dayNames = symbols.getShortWeekdays();
		} else {
			dayNames = symbols.getWeekdays();
		}

		// Build description
		for (i = 0; i < 7; i++) {
			if ((this.days & (1 << i)) != 0) {
				// calendarDays converts a bit index into the Calendar constant used to index the
				// DateFormatSymbols arrays.
				sb.append(dayNames[calendarDays[i]]);
				// The separator goes between names, never after the last one.
				if (--selected > 0)
					sb.append(context.getText(R.string.day_concat));
			}
		}

		return sb.toString();
	}
}
