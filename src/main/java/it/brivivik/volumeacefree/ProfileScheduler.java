/*
 * Keeps a list of timed volume-profile entries in the "Scheduler" shared preferences and drives
 * the alarms that switch profiles at their start and end times. Entries live as comma-separated
 * strings in entries and are saved as one ';'-joined string. unpack splits them into the parallel
 * arrays (startHours, profileNames, days and the rest) that the queries read, so after any change
 * to entries unpack must run before those arrays are used. Editing methods save, tell the listener
 * the new count and re-unpack. reschedule arms alarms for the enabled entry whose next start comes
 * soonest, scheduleNearest applies whichever entry covers the current moment, and overlaps and
 * describeConflict check a candidate entry against the others.
 */
package it.brivivik.volumeacefree;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class ProfileScheduler {
    /**
     * editor and prefs point at the same "Scheduler" file, so what editor commits is what load and
     * getLastScheduled read back.
     */
    private SharedPreferences.Editor editor;
    private SharedPreferences prefs;
    private Context context;

    /**
     * The stored form of the schedule, one entry string per item in the format given in addEntry;
     * the arrays below are only a parsed copy of it.
     */
    ArrayList<String> entries = new ArrayList<>();

    /**
     * Receives the new entry count after each save; while null, save notifies nobody.
     */
    private SchedulerActivity.ScheduleChangeListener listener=null;

    /**
     * Parallel arrays indexed like entries and rebuilt by unpack; they stay null until the first
     * unpack and go stale when entries changes without one.
     */
    int [] startHours;
    int [] startMinutes;

    int [] endHours;
    int [] endMinutes;

    String [] profileNames;

    /**
     * days is a seven-bit mask with bit i for day i; enabled and noEnd are compared against 1 and
     * 0 throughout.
     */
    int [] days;
    int [] enabled;
    int [] noEnd;

    public ProfileScheduler(Context context)
    {
        editor = context.getSharedPreferences("Scheduler",Context.MODE_PRIVATE).edit();
        prefs = context.getSharedPreferences("Scheduler",Context.MODE_PRIVATE);
        this.context = context;
        // Only the string list is filled here; the arrays wait for the first unpack.
        load();
    }

    /**
     * Every entry is followed by ';', so two entries give "a;b;" and an empty list gives no text
     * at all.
     */
    private String serialize()
    {
        StringBuilder tmpString = new StringBuilder();

        for (String entry : entries)
        {
            tmpString.append(entry).append(";");
        }

        return tmpString.toString();
    }

    /**
     * Replaces the in-memory list with the stored one; a missing key loads as no entries.
     */
    private void load()
    {
        // Stored as a serialized list of entries separated by ";" in shared preferences "list"
        String[] parts = prefs.getString("list","").split(";");
        // Empty pieces are skipped, so stray separators never become entries.
        entries.clear();

        for (String part : parts)
        {
            if (part.length()>0)
                entries.add(part);
        }
    }

    /**
     * Writes the list and then notifies; it does not touch the parsed arrays, so callers unpack
     * afterwards.
     */
    private void save()
    {
        // commit writes synchronously, so the list is stored before the listener hears the new
        // size.
        editor.putString("list",serialize());
        editor.commit();

        if (listener!=null)
            listener.onChanged(size());
    }

    /**
     * Returns the next moment at hours:minutes with seconds zeroed: later today if that time is
     * still ahead, otherwise tomorrow, then moved forward by the day offset triggerDays reports
     * for that date.
     */
    private Calendar nextTrigger(int hours, int minutes, DayMask triggerDays)
    {
        // Get current time
        Calendar currentTime = Calendar.getInstance();
        currentTime.setTimeInMillis(System.currentTimeMillis());

        // An exact current minute counts as passed: at 08:30, asking for 08:30 gives tomorrow at
        // 08:30.
        int curHour = currentTime.get(Calendar.HOUR_OF_DAY);
        int curMinute = currentTime.get(Calendar.MINUTE);

        // If the time has already passed today, start counting from tomorrow
        if (hours>curHour || (hours == curHour && minutes > curMinute))
            currentTime.add(Calendar.DAY_OF_YEAR,0);
        else
            currentTime.add(Calendar.DAY_OF_YEAR,1);

        // Set trigger time
        currentTime.set(Calendar.HOUR_OF_DAY,hours);
        currentTime.set(Calendar.MINUTE,minutes);
        currentTime.set(Calendar.SECOND,0);
        currentTime.set(Calendar.MILLISECOND,0);

        // If we have a repeating trigger, we need to set the trigger time to the correct day
        int firstDay = triggerDays.nextDayOffset(currentTime);

        // Calendar.add on DAY_OF_WEEK moves the date forward by that many days; an offset of 0 or
        // less leaves it unchanged.
        if (firstDay>0)
            currentTime.add(Calendar.DAY_OF_WEEK,firstDay);

        return currentTime;
    }

    /**
     * Returns the index of the enabled entry with day bits whose next start is soonest, or -1 when
     * there is none; on a tie the lower index wins because the comparison is strict. It reads the
     * arrays as last unpacked, so reschedule unpacks before calling it.
     */
    private int findNextEntry()
    {
        int size = size();
        int selectedEntry = -1;
        long selectedTime = Long.MAX_VALUE;
        long nextTimestamp = Long.MAX_VALUE;

        for (int i=0; i<size; i++)
        {
            if (enabled[i]==1 && days[i]>0)
                nextTimestamp = nextTrigger(startHours[i],startMinutes[i],new DayMask(days[i])).getTimeInMillis();
            if (nextTimestamp<selectedTime)
            {
                selectedTime = nextTimestamp;
                selectedEntry = i;
            }
        }

        return selectedEntry;
    }

    private String getLastScheduled()
    {
        return prefs.getString("LastScheduled","");
    }

    /**
     * First index whose name matches exactly, or -1; it reads profileNames from the last unpack.
     */
    private int indexOfProfile(String profileName)
    {
        for (int i=0;i<size();i++)
        {
            if (profileNames[i].equals(profileName))
                return i;
        }

        return -1;
    }

    /**
     * Records the name carried by the pending start alarm, so cancelStartAlarm can tell whether a
     * start alarm is pending.
     */
    private void setLastScheduled(String profileName)
    {
        editor.putString("LastScheduled",profileName);
        editor.commit();
    }

    /**
     * Pads to two digits, so 5 becomes "05" and 12 stays "12"; this padding makes the string order
     * in sortEntries match start-time order.
     */
    private String twoDigits(int value)
    {
        if (value>=10)
            return String.valueOf(value);
        else
            return "0"+value;
    }

    /**
     * Rebuilds every parallel array from entries in list order. The fields are start hour, start
     * minute, end hour, end minute, name, day mask and enabled flag, with the no-end flag as an
     * optional eighth field. An entry with only seven fields keeps noEnd at 0, meaning it has an
     * end time, and a non-numeric field makes parseInt throw.
     */
    void unpack()
    {
        int size = size();
        startHours = new int[size];
        startMinutes = new int[size];
        endHours = new int[size];
        endMinutes = new int[size];
        profileNames = new String[size];
        days = new int[size];
        enabled = new int[size];
        noEnd = new int[size];

        int i = 0;

        for (String entry : entries)
        {
            String[] parts = entry.split(",");
            startHours[i] = Integer.parseInt(parts[0]);
            startMinutes[i] = Integer.parseInt(parts[1]);
            endHours[i] = Integer.parseInt(parts[2]);
            endMinutes[i] = Integer.parseInt(parts[3]);
            profileNames[i] = parts[4];
            days[i] = Integer.parseInt(parts[5]);
            enabled[i] = Integer.parseInt(parts[6]);

            if (parts.length==8)
                noEnd[i] = Integer.parseInt(parts[7]);
            i++;
        }
    }

    /**
     * Appends an entry, e.g. 7:30 to 9:00 for Work on mask 31, active and with an end, stored as
     * "07,30,09,00,Work,31,1,0", then saves and re-unpacks so the arrays include it. pName must
     * not contain ',' or ';', since those separate fields and entries.
     */
    void addEntry(int activeMode, int noEndMode, int hourStart, int minuteStart, int hourEnd, int minuteEnd, int dOW, String pName)
    {
        // Store an entry (format is "startHour,startMinute,endHour,endMinute,profileName,days,active,noEnd")
        String tmpEntry = twoDigits(hourStart)+","+twoDigits(minuteStart)+","+twoDigits(hourEnd)+","+
                twoDigits(minuteEnd)+","+pName+","+dOW+","+activeMode+","+noEndMode;
        entries.add(tmpEntry);
        save();
        unpack();
    }

    /**
     * Replaces entry entryNum in place with the addEntry format, so no other entry changes index.
     */
    void updateEntry(int entryNum, int activeMode, int noEndMode, int hourStart, int minuteStart, int hourEnd, int minuteEnd, int dOW, String pName)
    {
        String tmpEntry = twoDigits(hourStart)+","+twoDigits(minuteStart)+","+twoDigits(hourEnd)+","+
                twoDigits(minuteEnd)+","+pName+","+dOW+","+activeMode+","+noEndMode;
        entries.set(entryNum,tmpEntry);
        save();
        unpack();
    }

    /**
     * Collects instants for the candidate on each of its days and for every other enabled entry
     * with days, skipping index entryNum: each start, plus each end when there is one. It sorts
     * them and reports an overlap when any two neighbours are less than 599999 ms apart, just
     * under ten minutes. Only the closeness of instants is compared, not whether one window lies
     * inside another.
     */
    boolean overlaps(int entryNum, int hourStart, int minuteStart, int hourEnd, int minuteEnd, int dOW, int noEndMode)
    {
        unpack();
        // Check for conflicts
        boolean hasOverlap = false;
        int size = size();
        long S1;
        long E1;
        long S2;
        long E2;

        ArrayList<Long> timestamps = new ArrayList<>();

        // Add the current entry dates
        DayMask selectedDays;

        // Each selected day gets its own single-bit mask, so one start, and one end when present,
        // is added per day.
        for (int i=0; i<7; i++)
        {
            if ((dOW & (1<<i))!=0)
            {
                // Day selected, now check for collisions

                // Get start time
                selectedDays = new DayMask(dOW & (1<<i));
                S1 = nextTrigger(hourStart,minuteStart,selectedDays).getTimeInMillis();
                timestamps.add(S1);

                // Duration is end minus start in minutes, so 22:00 to 02:00 gives -1200 minutes;
                // E1 then falls before S1, the last element added, and one day is added, ending 4
                // hours after S1.
                if (noEndMode==0)
                {
                    // Get end time
                    E1 = S1+((hourEnd-hourStart)*60+minuteEnd-minuteStart)*60000L;

                    // The end is taken on its start's day, and one day (86400000 ms) later when
                    // it is earlier than the start, so a window after midnight ends the next day.
                    if (E1<timestamps.get(timestamps.size()-1))
                        timestamps.add(E1+86400000);
                    else
                        timestamps.add(E1);
                }
            }
        }

        // The other entries, with index entryNum left out, go through the same start and end rules
        // as the candidate.
        for (int i=0; i<size; i++)
        {
            // Stepping past entryNum here is why the i<size check follows: the skipped index may
            // be the last one.
            if (entryNum==i)
                i++;

            if (i<size)
            {
                if (enabled[i]==1 && days[i]>0)
                {
                    for (int j=0; j<7; j++)
                    {
                        if ((days[i] & (1<<j))!=0)
                        {
                            selectedDays = new DayMask(days[i] & (1 << j));

                            // Day selected, now check for collisions

                            // Get start time
                            S2 = nextTrigger(startHours[i], startMinutes[i], selectedDays).getTimeInMillis();
                            timestamps.add(S2);

                            if (noEnd[i] == 0) {
                                // Get end time
                                E2 = S2 + ((endHours[i] - startHours[i]) * 60 + endMinutes[i] - startMinutes[i]) * 60000L;

                                // The last element is S2, added just above, so this tests for an
                                // end before its own start.
                                if (E2 < timestamps.get(timestamps.size() - 1))
                                    timestamps.add(E2 + 86400000);
                                else
                                    timestamps.add(E2);
                            }
                        }
                    }
                }
            }
        }

        // No instant at all (an entry without days, and no other with days) means no overlap.
        if (timestamps.isEmpty())
            return false;
        // After sorting, the first instant plus one week (604800000 ms) is appended, so the latest
        // instant is also compared with the earliest one's next occurrence.
        Collections.sort(timestamps);
        timestamps.add(timestamps.get(0)+604800000);

        for (int i=0; i<timestamps.size()-1; i++)
        {
            // For example, a start at 09:00 and another entry's end at 09:05 are 300000 ms apart
            // and count as an overlap.
            if (Math.abs(timestamps.get(i)-timestamps.get(i+1))<599999)
                hasOverlap = true;
        }

        return hasOverlap;
    }

    /**
     * Checks the candidate against every other entry on a weekly scale where a moment is day index
     * * 10000 plus a time value. It returns the last conflicting entry as start time, end time if
     * it has one, name and, on a new line, its days, or an empty string when nothing conflicts.
     * The candidate's times are placed on the scale as passed in, while stored entries use minute
     * of day.
     */
    String describeConflict(int entryNum, int hourStart, int hourEnd, int dayOfWeek, int infinityMode)
    {
        unpack(); // Unpack entries

        // Later matches overwrite earlier ones, so the last conflicting index is the one
        // described.
        int conflict = -1;
        int size = size();
        // Room for one slot per day plus one extra from a split at the end of the week; fullStart2
        // and fullEnd2 hold the one or two slots for one day of another entry.
        int[] fullStart1 = new int[8];
        int[] fullEnd1 = new int[8];
        int[] fullStart2 = new int[2];
        int[] fullEnd2 = new int[2];

        // TScounter counts start slots and TECounter end slots; they advance together except in
        // the split, where the start cell is rewritten.
        int TScounter = 0;
        int TECounter = 0;

        // Generate local days timestamps
        for (int i=0; i<7; i++)
        {
            if ((dayOfWeek & 1<<i)!=0)
            {
                // For example, day 2 with values 540 to 1020 gives the slot 20540 to 21020.
                if (hourEnd>hourStart)
                {
                    // Non-midnight passing case
                    fullStart1[TScounter] = i*10000+hourStart;
                    fullEnd1[TECounter] = i*10000+hourEnd;
                    TScounter++;
                    TECounter++;
                } else
                {
                    // Midnight passing case
                    fullStart1[TScounter] = i*10000+hourStart;
                    TScounter++;
                    // The end goes on the next day, with day 6 wrapping to day 0, so an end after
                    // midnight on day 6 becomes smaller than its start.
                    fullEnd1[TECounter] = ((i+1)%7)*10000+hourEnd;

                    // Passing the end of the week with an end time: split into two slots
                    if (infinityMode==0 && fullEnd1[TECounter]<fullStart1[TScounter-1])
                    {
                        // The start written above is rewritten in the same cell and a second slot
                        // begins at 0; 240*256 evaluates to 61440 and serves as the first slot's
                        // end.
                        TScounter--;
                        fullStart1[TScounter] = i*10000+hourStart;
                        fullEnd1[TECounter] = 240*256;
                        TScounter++;
                        TECounter++;
                        fullStart1[TScounter] = 0;
                        fullEnd1[TECounter] = hourEnd;
                        TScounter++;
                        TECounter++;
                    } else {
                        TECounter++;
                    }
                }
            }
        }

        // Unlike overlaps, this loop does not check enabled or the day mask before including an
        // entry.
        for (int i=0; i<size; i++)
        {
            if (entryNum!=i)
            {
                // Create timestamps just like before

                int dayCounter = 0;

                // Stored times become minutes of the day, e.g. 07:30 on day 1 is 10000 + 450 =
                // 10450.
                int minuteStart = startHours[i]*60+startMinutes[i];
                int minuteEnd = endHours[i]*60+endMinutes[i];

                for (int j=0; j<7; j++)
                {
                    if ((days[i] & 1<<j)!=0)
                    {
                        if (minuteEnd>minuteStart)
                        {
                            // Non-midnight passing case
                            fullStart2[0] = j*10000+minuteStart;
                            fullEnd2[0] = j*10000+minuteEnd;
                            dayCounter = 1;
                        } else {
                            // Midnight passing case
                            fullStart2[0] = j*10000+minuteStart;
                            fullEnd2[0] = ((j+1)%7)*10000+minuteEnd;

                            // Splits only when neither side has a no-end flag and the end wrapped
                            // below the start.
                            if (infinityMode!=1 && noEnd[i]!=1 && fullEnd2[0]<fullStart2[0])
                            {
                                fullStart2[0] = j*10000+minuteStart;
                                fullEnd2[0] = 240*256;
                                fullStart2[1] = 0;
                                fullEnd2[1] = minuteEnd;
                                dayCounter = 2;
                            } else
                                dayCounter = 1;
                        }

                        // Compare all stored timestamps
                        for (int w=0; w<TScounter; w++)
                        {
                            for (int x=0; x<dayCounter; x++)
                            {
                                // The test depends on which side has no end. When both are finite,
                                // it checks whether any endpoint of one slot lies in the other's
                                // inclusive range. When exactly one side has no end, only that
                                // side's start is tested against the finite slot. When both have
                                // no end, they conflict only on identical starts.
                                if (infinityMode==0 && noEnd[i]==0)
                                {
                                    // All times have finite lengths

                                    if (fullStart1[w]>= fullStart2[x] && fullStart1[w]<= fullEnd2[x])
                                        conflict = i;
                                    if (fullEnd1[w]>= fullStart2[x] && fullEnd1[w]<= fullEnd2[x])
                                        conflict = i;
                                    if (fullStart2[x]>= fullStart1[w] && fullStart2[x]<= fullEnd1[w])
                                        conflict = i;
                                    if (fullEnd2[x]>= fullStart1[w] && fullEnd2[x]<= fullEnd1[w])
                                        conflict = i;
                                } else if (infinityMode>noEnd[i])
                                {
                                    // Modifying an infinity profile and checking for finite ones
                                    if (fullStart1[w]>=fullStart2[x] && fullStart1[w]<=fullEnd2[x])
                                        conflict = i;
                                } else if (infinityMode<noEnd[i])
                                {
                                    // Modifying a finite profile and checking for infinity ones
                                    if (fullStart2[x]>=fullStart1[w] && fullStart2[x]<=fullEnd1[w])
                                        conflict = i;
                                } else {
                                    // Two infinity profiles selected, start times must be different
                                    if (fullStart1[w]==fullStart2[x])
                                        conflict = i;
                                }
                            }
                        }
                    }
                }

            }
        }
        // An empty result is returned when no conflict index was found.
        String result = "";

        if (conflict!=-1)
        {
            StringBuilder tmpString = new StringBuilder();
            // Build conflict error message

            // Start time
            tmpString.append(twoDigits(startHours[conflict])).append(":").append(twoDigits(startMinutes[conflict]));

            // Append the end time only for profiles that have one
            if (noEnd[conflict]==0)
                tmpString.append(" - ").append(twoDigits(endHours[conflict])).append(":").append(twoDigits(endMinutes[conflict]));

            tmpString.append(" ").append(profileNames[conflict]).append("\n").append(new DayMask(days[conflict]).describe(context,true));

            result = tmpString.toString();
        }

        return result;
    }

    int size()
    {
        return entries.size();
    }

    /**
     * Applies the profile that should be in effect now. A finite entry whose slot holds the
     * current moment wins at once (start inclusive, end exclusive). Without one, the no-end entry
     * with the latest start at or before now in the week is kept. Switching to a finite entry also
     * arms an end alarm and saves the current profile so the end alarm can bring it back.
     */
    @TargetApi(19)
    void scheduleNearest()
    {
        unpack();

        Calendar currentTime = Calendar.getInstance();
        // Feeds timeMoment below: e.g. Wednesday (DAY_OF_WEEK 4) at 14:30 gives (4+5)%7 = 2, so
        // 20000 + 870 = 20870.
        currentTime.setTimeInMillis(System.currentTimeMillis());

        // Calculate current time as day of week (Monday = 0) * 10000 + minute of day
        int timeMoment = (((currentTime.get(Calendar.DAY_OF_WEEK)+5)%7)*10000)+(currentTime.get(Calendar.HOUR_OF_DAY)*60+currentTime.get(Calendar.MINUTE));

        int size = size();
        int bestProfile = -1;
        int bestProfileTime = 0;
        // At most two slots per day: a finite window that crosses from day 6 into day 0 is split
        // in two.
        int[] fullStart = new int[2];
        int[] fullEnd = new int[2];

        profileLoop:
        for (int i=0; i<size; i++)
        {
            int minuteStart = startHours[i]*60+startMinutes[i];
            int minuteEnd = endHours[i]*60+endMinutes[i];
            int dayCounter = 0;

            // Skip non-active profiles
            if (enabled[i]==1)
            {
                for (int j = 0; j < 7; j++)
                {
                    if ((days[i] & 1 << j) != 0)
                    {
                        // Build an array of start and end steps for the working day

                        if (minuteEnd>minuteStart)
                        {
                            // Non-midnight passing case
                            fullStart[0] = j*10000+minuteStart;
                            fullEnd[0] = j*10000+minuteEnd;
                            dayCounter = 1;
                        } else {
                            // Midnight passing case
                            fullStart[0] = j*10000+minuteStart;
                            fullEnd[0] = ((j+1)%7)*10000+minuteEnd;

                            // Only finite windows are split; a no-end window keeps its wrapped
                            // end.
                            if (noEnd[i]==0 && fullEnd[0]<fullStart[0])
                            {
                                fullStart[0] = j*10000+minuteStart;
                                fullEnd[0] = 240*256;
                                fullStart[1] = 0;
                                fullEnd[1] = minuteEnd;
                                dayCounter = 2;
                            } else
                            {
                                dayCounter = 1;
                            }
                        }

                        for (int x=0; x<dayCounter; x++)
                        {
                            if (noEnd[i]==0)
                            {
                                // A running finite profile is taken at once
                                if (timeMoment>=fullStart[x] && timeMoment<fullEnd[x]) {
                                    bestProfile = i;
                                    // Leaves both loops, so a running finite entry beats any
                                    // no-end entry found before or after it.
                                    break profileLoop;
                                }
                            } else {
                                // Otherwise keep the no-end profile that started last
                                if (timeMoment>=fullStart[x] && bestProfileTime < fullStart[x]) {
                                    bestProfileTime = fullStart[x];
                                    bestProfile = i;
                                }}
                        }
                    }
                }
            }
        }
        if (bestProfile!=-1)
        {
            // We've got a profile
            ProfileStore m = new ProfileStore(context);

            String curProfile = m.getCurrentProfile();

            // Does nothing when the chosen name is empty or already current, so repeated calls
            // neither re-apply the profile nor re-arm the end alarm.
            if (!profileNames[bestProfile].equals("") && !profileNames[bestProfile].equals(curProfile))
            {
                // New profile selected and finite profile? Set alarm to restore previous one

                if (noEnd[bestProfile]==0)
                {
                    // Clears any pending end alarm before arming the new one, which fires at the
                    // next occurrence of the end time on any day; mask 127 sets all seven day
                    // bits.
                    cancelEndAlarm();

                    AlarmManager alarmRestoreManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    Calendar restoreTime = nextTrigger(endHours[bestProfile],endMinutes[bestProfile],new DayMask(127));
                    Intent tIntent = new Intent(context, SchedulerReceiver.class);
                    tIntent.setAction("it.brivivik.volumeacefree.SCHEDULER_END");
                    tIntent.putExtra("ProfileName","");
                    // Same action, target and request code as in cancelEndAlarm and reschedule,
                    // and PendingIntent matching ignores extras, so these calls all refer to one
                    // pending end alarm; FLAG_UPDATE_CURRENT replaces its extras.
                    PendingIntent tAlarmIntent = PendingIntent.getBroadcast(context, 0, tIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    TimedProfileManager.setAlarm(context,tAlarmIntent,restoreTime.getTimeInMillis());

                    // Saves the profile that was current before the switch, so the end alarm can
                    // bring it back.
                    m.saveTempProfile(curProfile);
                }

                m.applyProfile(profileNames[bestProfile]);
            }
        }
    }

    /**
     * Rebuilds an intent matching the start alarm armed by reschedule and cancels it; matching
     * ignores extras, so only the action, target and request code must agree. Returns early when
     * no start alarm has been recorded.
     */
    void cancelStartAlarm()
    {
        String lastScheduled = getLastScheduled();
        if (lastScheduled.equals(""))
            return;

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent startIntent1 = new Intent(context, SchedulerReceiver.class);
        startIntent1.setAction("it.brivivik.volumeacefree.SCHEDULER_START");
        startIntent1.putExtra("ProfileName",lastScheduled);
        PendingIntent startAlarm1 = PendingIntent.getBroadcast(context, 0, startIntent1, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(startAlarm1);
    }

    /**
     * Same matching rule for the end alarm; no record is checked, and cancel does nothing when no
     * such alarm is pending.
     */
    void cancelEndAlarm()
    {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent startIntent1 = new Intent(context, SchedulerReceiver.class);
        startIntent1.setAction("it.brivivik.volumeacefree.SCHEDULER_END");
        startIntent1.putExtra("ProfileName","");
        PendingIntent startAlarm1 = PendingIntent.getBroadcast(context, 0, startIntent1, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(startAlarm1);
    }

    /**
     * Removes every entry with this name, re-unpacking after each removal so indexOfProfile sees
     * the shifted list, then saves once; the listener is notified even when nothing was removed.
     */
    void removeByName(String profileName)
    {
        int entryIndex = indexOfProfile(profileName);

        while (entryIndex>=0)
        {
            entries.remove(entryIndex);
            unpack();
            entryIndex = indexOfProfile(profileName);
        }

        save();
        unpack();
    }

    /**
     * Does nothing on an empty list; otherwise it removes, saves and re-unpacks like the other
     * edits.
     */
    void removeAt(int entryNumber)
    {
        if (size()>0) {
            entries.remove(entryNumber);
            save();
            unpack();
        }
    }

    /**
     * Walks the arrays of the last unpack; each match goes through updateEntry, which saves and
     * re-unpacks, and because entries are replaced in place the indexes stay valid during the
     * loop.
     */
    void rename(String oldName, String profileName)
    {
        for (int i = 0;i<profileNames.length;i++)
        {
            if (profileNames[i].equals(oldName))
                updateEntry(i,enabled[i],noEnd[i],startHours[i],startMinutes[i],endHours[i],endMinutes[i],
                        days[i],profileName);
        }
    }

    /**
     * Arms alarms for the single entry that starts soonest: a start alarm carrying the profile
     * name and the NoEnd flag, plus an end alarm when the entry has an end. When no entry
     * qualifies, the receiver component is disabled and the record cleared; otherwise the receiver
     * is enabled before the alarm is set. With canceling true, the recorded start alarm and any
     * end alarm are dropped first.
     */
    @TargetApi(23)
    void reschedule(boolean canceling)
    {
        unpack(); // Unpack entries

        if (canceling) {
            cancelStartAlarm();
            cancelEndAlarm();
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        int targetEntry = findNextEntry();
        // findNextEntry gives -1 when no enabled entry has any day bit set.
        if (targetEntry==-1)
        {
            // Nothing to schedule! Disable intent receiver
            setLastScheduled("");
            context.getPackageManager().setComponentEnabledSetting(new ComponentName(context,SchedulerReceiver.class),PackageManager.COMPONENT_ENABLED_STATE_DISABLED,PackageManager.DONT_KILL_APP);
            return;
        }
        // The receiver is enabled before arming, because a disabled component does not receive the
        // broadcast.
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context,SchedulerReceiver.class),PackageManager.COMPONENT_ENABLED_STATE_ENABLED,PackageManager.DONT_KILL_APP);

        Calendar startTime = nextTrigger(startHours[targetEntry],startMinutes[targetEntry],new DayMask(days[targetEntry]));
        Intent startIntent = new Intent(context, SchedulerReceiver.class);
        startIntent.setAction("it.brivivik.volumeacefree.SCHEDULER_START");
        startIntent.putExtra("ProfileName",profileNames[targetEntry]);
        startIntent.putExtra("NoEnd",noEnd[targetEntry]);
        setLastScheduled(profileNames[targetEntry]);
        PendingIntent startAlarm = PendingIntent.getBroadcast(context, 0, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        TimedProfileManager.setAlarm(context,startAlarm,startTime.getTimeInMillis());

        // The end alarm fires at the next occurrence of the end time on any day, not one tied to
        // the start day.
        if (noEnd[targetEntry]==0)
        {
            Calendar endTime = nextTrigger(endHours[targetEntry],endMinutes[targetEntry],new DayMask(127));
            Intent endIntent = new Intent(context, SchedulerReceiver.class);
            endIntent.setAction("it.brivivik.volumeacefree.SCHEDULER_END");
            endIntent.putExtra("ProfileName","");
            PendingIntent endAlarm = PendingIntent.getBroadcast(context, 0, endIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            TimedProfileManager.setAlarm(context,endAlarm,endTime.getTimeInMillis());
        }

        // No repeat days left: disable the entry
        if (days[targetEntry]==0 && enabled[targetEntry]==1)
            updateEntry(targetEntry,0,noEnd[targetEntry],startHours[targetEntry],startMinutes[targetEntry],endHours[targetEntry],endMinutes[targetEntry],days[targetEntry],profileNames[targetEntry]);
    }

    void setListener(SchedulerActivity.ScheduleChangeListener listener)
    {
        this.listener = listener;
    }

    /**
     * Sorts the raw strings; with two-digit padding this orders entries by start hour, then start
     * minute, with later fields breaking ties. Saving and unpacking make the indexes follow the
     * new order.
     */
    void sortEntries()
    {
        Collections.sort(entries);
        save();
        unpack();
    }
}
