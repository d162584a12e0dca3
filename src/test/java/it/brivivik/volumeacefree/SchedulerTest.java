/*
 * Drives the profile scheduler end to end under Robolectric: the entry list, the editor it opens
 * for a result, the stored entries and the start and end alarms they set. The helpers act the way
 * a user does. editor() presses the add button, captures the request, builds the editor from it,
 * then picks times and a profile, and ok() confirms. The editor's result is then handed back to
 * the list by hand. Alarms are looked up by their intent action and fired through the shadow alarm
 * manager, and the main looper is idled so that their receivers run. Every test starts with Home,
 * Night and Work stored and Home applied.
 */
package it.brivivik.volumeacefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SchedulerTest {
    private final AudioManager audio = Device.audio();
    /**
     * Request of the last editor opened through editor(), kept so the editor's result can be fed
     * back to the list with the same intent.
     */
    private Intent request;

    @Before
    public void profiles() {
        Device.phone();
        // The second argument is the ring volume the profile holds: the alarm test reads 6 while
        // Work is in force and 2 once Home is back.
        Device.storeProfile("Home", 2);
        Device.storeProfile("Night", 0);
        Device.storeProfile("Work", 6);
        new ProfileStore(Device.app()).applyProfile("Home");
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) Device.app().getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Returns the first scheduled alarm whose pending intent carries the action, or null when none
     * does, which the delete test relies on.
     */
    private static ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * Idling after the fire lets the broadcast sent by the alarm be handled before the caller
     * asserts.
     */
    private static void fire(String action) {
        alarms().fireAlarm(alarm(action));
        ShadowLooper.idleMainLooper();
    }

    /** The next time of day at hour:minute, as a clock on the wall reaches it. */
    private static long next(int hour, int minute) {
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        // A time not strictly ahead of now moves to tomorrow: at 09:00, next(8, 30) gives tomorrow
        // 08:30, and next(9, 0) also gives tomorrow, since an equal time counts as passed.
        if (at.getTimeInMillis() <= System.currentTimeMillis()) {
            at.add(Calendar.DAY_OF_YEAR, 1);
        }
        return at.getTimeInMillis();
    }

    /**
     * Looks buttons up by their visible label under the given root, so tests press what a user
     * would see.
     */
    private static Button buttonWithText(View root, String text) {
        return (Button) Device.find(root, view -> view instanceof Button && ((Button) view).getText().toString().equals(text));
    }

    /**
     * Opens the picker the button shows, sets the time and confirms; the idle runs any work the
     * confirm posted before the next step.
     */
    private static void pickTime(View button, int hour, int minute) {
        button.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Opens the entry editor from the scheduler's add button and fills it in. */
    private RepeatActivity editor(SchedulerActivity scheduler, int startHour, int startMinute,
            int endHour, int endMinute) {
        buttonWithText(scheduler.findViewById(android.R.id.content), scheduler.getString(R.string.Scheduler_Add)).performClick();
        // Robolectric does not launch a started activity, so its intent is taken and the editor
        // built from it, carrying the same extras the list put in.
        request = shadowOf(scheduler).getNextStartedActivityForResult().intent;
        RepeatActivity editor = Robolectric.buildActivity(RepeatActivity.class, request).setup().get();
        pickTime(editor.findViewById(R.id.timeStart), startHour, startMinute);
        // A negative end hour leaves the entry without an end: the end toggle is pressed and a
        // second time picked only otherwise, which is why start-only entries pass -1.
        if (endHour >= 0) {
            editor.findViewById(R.id.butSetUseEnd).performClick();
            pickTime(editor.findViewById(R.id.timeEnd), endHour, endMinute);
        }
        editor.findViewById(R.id.repeatProfile).performClick();
        // Item 2 of the profile dialog, which the first test shows comes out as Work.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        return editor;
    }

    /**
     * Presses OK by its label and idles, so a warning dialog or the finish is in place when the
     * caller checks.
     */
    private static void ok(RepeatActivity editor) {
        buttonWithText(editor.findViewById(android.R.id.content), editor.getString(R.string.common_ok)).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void entryAddedInTheEditorIsListedAndItsAlarmsSet() {
        // The controller is kept so the list can be paused later; the alarms are read only after
        // that pause.
        ActivityController<SchedulerActivity> controller = Robolectric.buildActivity(SchedulerActivity.class).setup();
        SchedulerActivity scheduler = controller.get();
        RepeatActivity editor = editor(scheduler, 8, 30, 17, 15);
        ok(editor);
        assertTrue(editor.isFinishing());
        // Separately built activities are not linked, so the editor's result is delivered to the
        // list here.
        shadowOf(scheduler).receiveResult(request, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        ListView list = scheduler.getListView();
        // Lays out the list rows so getChildAt returns a view.
        shadowOf(list).populateItems();
        View row = list.getChildAt(0);
        assertEquals("Work", ((TextView) row.findViewById(R.id.profileName)).getText().toString());
        // No day was changed in the editor, so the entry shows the every-day label.
        assertEquals(scheduler.getString(R.string.every_day), ((TextView) row.findViewById(R.id.repeatDays)).getText().toString());
        controller.pause();
        // Both alarms sit at the next wall-clock occurrence of the picked times, today or tomorrow
        // depending on now.
        assertEquals(next(8, 30), alarm("it.brivivik.volumeacefree.SCHEDULER_START").triggerAtTime);
        assertEquals(next(17, 15), alarm("it.brivivik.volumeacefree.SCHEDULER_END").triggerAtTime);
    }

    /** Unticking every day gives "Never": such an entry is kept, alone or beside others, and never set. */
    @Test
    public void entryRepeatingOnNoDayIsListedAsNeverAndNotScheduled() {
        SchedulerActivity scheduler = Robolectric.buildActivity(SchedulerActivity.class).setup().get();
        RepeatActivity editor = editor(scheduler, 8, 30, -1, 0);
        // -1 matches no day, so all seven get unticked.
        onlyOn(editor, -1);
        ok(editor);
        assertTrue(editor.isFinishing());
        shadowOf(scheduler).receiveResult(request, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

        // 127 sets all seven day bits, one bit per day as the masks built with 1 << today show, so
        // this Night entry is the one with days to be set.
        new ProfileScheduler(Device.app()).addEntry(1, 0, 12, 0, 13, 0, 127, "Night");
        ActivityController<SchedulerActivity> controller = Robolectric.buildActivity(SchedulerActivity.class).setup();
        scheduler = controller.get();
        ListView list = scheduler.getListView();
        shadowOf(list).populateItems();
        // Row 0 is the entry with no day.
        assertEquals(scheduler.getString(R.string.never), ((TextView) list.getChildAt(0).findViewById(R.id.repeatDays)).getText().toString());
        // Opens that row from its context menu; the request the list starts is taken next to build
        // the editor.
        Device.contextItem(scheduler, 0, 0);
        request = shadowOf(scheduler).getNextStartedActivityForResult().intent;
        editor = Robolectric.buildActivity(RepeatActivity.class, request).setup().get();
        // Saving the day-less entry again is accepted although another entry now exists.
        ok(editor);
        assertTrue(editor.isFinishing());
        controller.pause();
        // The start alarm is the Night entry's 12:00, not the day-less entry's 08:30.
        assertEquals(next(12, 0), alarm("it.brivivik.volumeacefree.SCHEDULER_START").triggerAtTime);
    }

    @Test
    public void entryFiveMinutesFromAnotherIsRefused() {
        // An 08:00 entry on every day whose end equals its start.
        new ProfileScheduler(Device.app()).addEntry(1, 1, 8, 0, 8, 0, 127, "Night");
        SchedulerActivity scheduler = Robolectric.buildActivity(SchedulerActivity.class).setup().get();
        // Start 08:05 with no end, five minutes after the other entry.
        RepeatActivity editor = editor(scheduler, 8, 5, -1, 0);
        ok(editor);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        // The warning's content view is the text view holding the too-close text.
        assertEquals(editor.getString(R.string.too_close_text),
                ((TextView) shadowOf(warning).getView()).getText().toString());
        // The editor stays open so the entry can still be changed.
        assertTrue(!editor.isFinishing());
    }

    /** Ends count too: a start 5 minutes after the other entry's end, or an end 5 minutes before its start. */
    @Test
    public void entryFiveMinutesFromAnotherEntrysEndOrWithItsEndBeforeAnotherIsRefused() {
        // Hours ahead of now, so both entries start and end on the same day as seen from now.
        int hour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 3) % 24;
        // An entry from hour:00 to hour:55 on every day; at 10:20, hour is 13 and the entry runs
        // 13:00 to 13:55.
        new ProfileScheduler(Device.app()).addEntry(1, 0, hour, 0, hour, 55, 127, "Night");
        SchedulerActivity scheduler = Robolectric.buildActivity(SchedulerActivity.class).setup().get();
        // Continuing that example: the first editor starts at 14:00 with no end, five minutes
        // after 13:55; the second runs 12:00 to 12:55, ending five minutes before 13:00. Each one
        // is confirmed and checked in turn.
        for (RepeatActivity editor : new RepeatActivity[] {editor(scheduler, (hour + 1) % 24, 0, -1, 0),
                editor(scheduler, (hour + 23) % 24, 0, (hour + 23) % 24, 55)}) {
            ok(editor);
            assertEquals(editor.getString(R.string.too_close_text),
                    ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
            assertTrue(!editor.isFinishing());
        }
    }

    /** Keeps only the given day (0 is Monday; -1 for none) ticked in the editor's repeat dialog. */
    private static void onlyOn(RepeatActivity editor, int day) {
        // The day rows are laid out first so clickOnItem can reach them; each click toggles a day,
        // and all days start ticked on a new entry, as an untouched one lists as every day.
        editor.findViewById(R.id.repeatButton).performClick();
        AlertDialog days = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(days.getListView()).populateItems();
        for (int other = 0; other < 7; other++) {
            if (other != day) {
                shadowOf(days).clickOnItem(other);
            }
        }
        days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Each end counts from its own start: an entry holding the present time is taken, an entry a
     * day away from another's after-midnight end too, and one 5 minutes after that end is refused.
     */
    @Test
    public void endsAreTakenAfterTheirOwnStart() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        SchedulerActivity scheduler = Robolectric.buildActivity(SchedulerActivity.class).setup().get();
        // From hour:00 to hour:59 holds the present moment, and such an entry is still accepted.
        RepeatActivity editor = editor(scheduler, hour, 0, hour, 59);
        ok(editor);
        assertTrue(editor.isFinishing());

        // Calendar counts Sunday as 1 and Monday as 2, so adding 5 mod 7 maps Monday to 0 and
        // Sunday to 6, the numbering onlyOn uses.
        int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
        // An hour before now, with 0 wrapping to 23.
        int before = (hour + 23) % 24;
        // Starts 23:30 today and ends at before:00, which, coming after its own start, falls on
        // the following day; at 10:20 that end is 09:00 tomorrow.
        new ProfileScheduler(Device.app()).addEntry(1, 0, 23, 30, before, 0, 1 << today, "Work");
        scheduler = Robolectric.buildActivity(SchedulerActivity.class).setup().get();
        // before:05 to before:15 on today itself lies a day away from that end and is accepted.
        editor = editor(scheduler, before, 5, before, 15);
        onlyOn(editor, today);
        ok(editor);
        assertTrue(editor.isFinishing());
        // The same times on the following day come five minutes after that end and are refused.
        editor = editor(scheduler, before, 5, before, 15);
        onlyOn(editor, (today + 1) % 7);
        ok(editor);
        assertEquals(editor.getString(R.string.too_close_text),
                ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
        assertTrue(!editor.isFinishing());
    }

    @Test
    public void overlappingEntryNamesTheOther() {
        // 08:00 to 10:00 Night; the new 09:00 to 09:30 lies inside it.
        new ProfileScheduler(Device.app()).addEntry(1, 0, 8, 0, 10, 0, 127, "Night");
        SchedulerActivity scheduler = Robolectric.buildActivity(SchedulerActivity.class).setup().get();
        RepeatActivity editor = editor(scheduler, 9, 0, 9, 30);
        ok(editor);
        // The overlap message names the other entry by its time range and profile.
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.contains("08:00 - 10:00 Night"));
        assertTrue(!editor.isFinishing());
    }

    @Test
    public void startAlarmAppliesTheProfileAndEndAlarmRestoresTheOneBefore() {
        ProfileScheduler scheduler = new ProfileScheduler(Device.app());
        scheduler.addEntry(1, 0, 8, 0, 9, 0, 127, "Work");
        // Arms the alarms for the new entry so they can be fired.
        scheduler.reschedule(true);
        fire("it.brivivik.volumeacefree.SCHEDULER_START");
        assertEquals("Work", new ProfileStore(Device.app()).getCurrentProfile());
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_RING));
        // The end brings back Home, the profile in force before the start.
        fire("it.brivivik.volumeacefree.SCHEDULER_END");
        assertEquals("Home", new ProfileStore(Device.app()).getCurrentProfile());
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void bootAppliesTheEntryInForceAndSetsItsEnd() {
        Calendar now = Calendar.getInstance();
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // Start 30 minutes before now and end 30 minutes after, wrapped past midnight: at 00:10
        // minute is 10, start (10+1440-30)%1440 = 1420 = 23:40, end 40 = 00:40.
        int start = (minute + 24 * 60 - 30) % (24 * 60);
        int end = (minute + 30) % (24 * 60);
        new ProfileScheduler(Device.app()).addEntry(1, 0, start / 60, start % 60, end / 60, end % 60, 127, "Work");
        // The system sends boot to every receiver that asks for it.
        Device.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idles so the receivers handle the boot broadcast before the checks.
        ShadowLooper.idleMainLooper();
        assertEquals("Work", new ProfileStore(Device.app()).getCurrentProfile());
        // Only the end is left to come, at its next occurrence.
        assertEquals(next(end / 60, end % 60), alarm("it.brivivik.volumeacefree.SCHEDULER_END").triggerAtTime);
        fire("it.brivivik.volumeacefree.SCHEDULER_END");
        assertEquals("Home", new ProfileStore(Device.app()).getCurrentProfile());
    }

    @Test
    public void startAlarmDuringATimedProfileIsDeferredToTheTimer() {
        // A running timer: it ends in 10 minutes (600000 ms), applied Night, and will restore
        // Home.
        Device.prefs().edit().putLong("timedProfileEnd", System.currentTimeMillis() + 600000)
                .putString("timerProfile", "Night").putString("timerPtoRestore", "Home").commit();
        ProfileScheduler scheduler = new ProfileScheduler(Device.app());
        scheduler.addEntry(1, 1, 8, 0, 8, 0, 127, "Work");
        scheduler.reschedule(true);
        fire("it.brivivik.volumeacefree.SCHEDULER_START");
        // The start alarm leaves the profile alone and instead makes Work the profile the timer
        // restores.
        assertEquals("Home", new ProfileStore(Device.app()).getCurrentProfile());
        assertEquals("Work", Device.prefs().getString("timerPtoRestore", ""));
    }

    @Test
    public void tapTogglesAnEntryAndDeleteRemovesIt() {
        new ProfileScheduler(Device.app()).addEntry(1, 1, 8, 0, 8, 0, 127, "Work");
        SchedulerActivity scheduler = Robolectric.buildActivity(SchedulerActivity.class).setup().get();
        ListView list = scheduler.getListView();
        shadowOf(list).populateItems();
        // Tapping the row turns its enabled flag to 0.
        list.performItemClick(list.getChildAt(0), 0, 0);
        ProfileScheduler stored = new ProfileScheduler(Device.app());
        // unpack fills the per-entry arrays from the stored entries.
        stored.unpack();
        assertEquals(0, stored.enabled[0]);
        // The context item chosen here deletes the entry: no entries remain and no start alarm is
        // left.
        Device.contextItem(scheduler, 1, 0);
        assertEquals(0, new ProfileScheduler(Device.app()).size());
        assertNull(alarm("it.brivivik.volumeacefree.SCHEDULER_START"));
    }

    @Test
    public void sortOrdersByStartAndLongPressEditsAnEntry() {
        ProfileScheduler stored = new ProfileScheduler(Device.app());
        stored.addEntry(1, 1, 20, 0, 20, 0, 127, "Night");
        // Night at 20:00 is added before Work at 07:00; 31 sets bits 0 to 4, Monday to Friday in
        // the day numbering above.
        stored.addEntry(1, 1, 7, 0, 7, 0, 31, "Work");
        SchedulerActivity scheduler = Robolectric.buildActivity(SchedulerActivity.class).setup().get();
        View sort = scheduler.findViewById(R.id.sortList);
        // The sort button shows before sorting and is hidden after it.
        assertEquals(View.VISIBLE, sort.getVisibility());
        sort.performClick();
        assertEquals(View.GONE, sort.getVisibility());
        // Entries are comma-separated strings with the profile name in field 4; Work, the earlier
        // start, now comes first.
        assertEquals("Work", new ProfileScheduler(Device.app()).entries.get(0).split(",")[4]);

        ListView list = scheduler.getListView();
        shadowOf(list).populateItems();
        // After sorting, row 1 is the 20:00 Night entry, and the request carries its index as
        // Edit_ID.
        Device.contextItem(scheduler, 0, 1);
        request = shadowOf(scheduler).getNextStartedActivityForResult().intent;
        assertEquals(1, request.getIntExtra("Edit_ID", -1));
        RepeatActivity cancelled = Robolectric.buildActivity(RepeatActivity.class, request).setup().get();
        // Cancel returns RESULT_CANCELED.
        buttonWithText(cancelled.findViewById(android.R.id.content), cancelled.getString(R.string.common_cancel)).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());

        // A second editor built from the same request makes the real edit.
        RepeatActivity editor = Robolectric.buildActivity(RepeatActivity.class, request).setup().get();
        pickTime(editor.findViewById(R.id.timeStart), 21, 15);
        ok(editor);
        shadowOf(scheduler).receiveResult(request, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        ProfileScheduler after = new ProfileScheduler(Device.app());
        after.unpack();
        // Only the start moves to 21; the profile stays Night.
        assertEquals(21, after.startHours[1]);
        assertEquals("Night", after.profileNames[1]);
    }
}
