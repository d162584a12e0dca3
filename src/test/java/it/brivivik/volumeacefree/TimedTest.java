/*
 * Exercises the timed profile. The timer screen applies a profile for a set time, stores the end
 * in preferences, arms a restore alarm and posts a notification. Each way of ending it that is
 * tested here brings back Home and writes 0 as the end: the alarm, boot, cancel and the widget
 * stop action. A timer screen opened while a timer runs shows that timer without its profile
 * spinner. Home at ring 2 and Work at ring 6 are stored, with Home applied, before each test.
 */
package it.brivivik.volumeacefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TimedTest {
    private final AudioManager audio = Device.audio();

    @Before
    public void profiles() {
        Device.phone();
        // The second argument is the ring volume: the set test reads 6 under Work, the restore
        // reads 2 under Home.
        Device.storeProfile("Home", 2);
        Device.storeProfile("Work", 6);
        new ProfileStore(Device.app()).applyProfile("Home");
    }

    private static String current() {
        return new ProfileStore(Device.app()).getCurrentProfile();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static ShadowAlarmManager.ScheduledAlarm restoreAlarm() {
        // The next scheduled alarm, which these tests take to be the restore.
        return shadowOf((AlarmManager) Device.app().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    private static TimedActivity timerScreen() {
        return Robolectric.buildActivity(TimedActivity.class).setup().get();
    }

    /** Sets the timer on the timer screen: 60 minutes by default, one more with the + button. */
    private static long setTimer() {
        TimedActivity timer = timerScreen();
        // One press on the units digit turns the default 60 minutes into 61.
        timer.findViewById(R.id.buttonPlusUnit).performClick();
        assertEquals("1", ((TextView) timer.findViewById(R.id.valueUnit)).getText().toString());
        // Read before setting, so the returned end can only trail the real one by the time the
        // call takes.
        long before = System.currentTimeMillis();
        timer.setTimer(null);
        assertTrue(timer.isFinishing());
        // 61 minutes at 60000 ms each.
        return before + 61 * 60000L;
    }

    @Test
    public void setAppliesTheProfileAndArmsTheRestore() {
        long end = setTimer();
        assertEquals("Work", current());
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_RING));
        long stored = Device.prefs().getLong("timedProfileEnd", 0);
        // Within a minute of the expected end, leaving slack for time passing during the test.
        assertTrue(Math.abs(stored - end) < 60000);
        assertEquals(stored, restoreAlarm().triggerAtTime);
        assertEquals("it.brivivik.volumeace.RESTORE_PROFILE", shadowOf(restoreAlarm().operation).getSavedIntent().getAction());
        // The timer's notification has id 12.
        assertNotNull(shadowOf(notifications()).getNotification(12));
    }

    @Test
    public void restoreAlarmBringsBackThePreviousProfileAndClearsTheTimer() {
        setTimer();
        shadowOf((AlarmManager) Device.app().getSystemService(Context.ALARM_SERVICE)).fireAlarm(restoreAlarm());
        ShadowLooper.idleMainLooper();
        assertEquals("Home", current());
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_RING));
        // With -1 as the default, a removed key would fail here; the end must be stored as 0.
        assertEquals(0, Device.prefs().getLong("timedProfileEnd", -1));
        assertNull(shadowOf(notifications()).getNotification(12));
    }

    @Test
    public void bootDuringATimerRestoresThePreviousProfile() {
        setTimer();
        Device.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals("Home", current());
        assertEquals(0, Device.prefs().getLong("timedProfileEnd", -1));
    }

    @Test
    public void runningTimerIsShownAndCanBeCancelled() {
        setTimer();
        TimedActivity timer = timerScreen();
        assertNotNull(timer.findViewById(R.id.buttonPlusUnit));
        // The profile spinner is absent, so the screen shows the running timer rather than a new
        // one.
        assertNull(timer.findViewById(R.id.spinner1));
        timer.timerRemove(null);
        assertEquals("Home", current());
        assertEquals(0, Device.prefs().getLong("timedProfileEnd", -1));
        assertTrue(timer.isFinishing());
    }

    @Test
    public void widgetActionsStartAndStopTheDefaultTimedProfile() {
        // Default timed profile Work for 30 minutes, which the widget start action uses.
        Device.prefs().edit().putString("timerDefProfile", "Work").putInt("timerDefValue", 30).commit();
        // setClass makes the broadcast explicit to the timer receiver.
        Device.app().sendBroadcast(new Intent("it.brivivik.volumeacefree.TIMED_START").setClass(Device.app(), TimerReceiver.class));
        ShadowLooper.idleMainLooper();
        assertEquals("Work", current());
        // More than 28 minutes ahead, leaving slack for elapsed time.
        assertTrue(Device.prefs().getLong("timedProfileEnd", 0) > System.currentTimeMillis() + 28 * 60000L);
        Device.app().sendBroadcast(new Intent("it.brivivik.volumeacefree.TIMED_STOP").setClass(Device.app(), TimerReceiver.class));
        ShadowLooper.idleMainLooper();
        assertEquals("Home", current());
        assertEquals(0, Device.prefs().getLong("timedProfileEnd", -1));

        // With the active profile alone there is nothing to switch to.
        new ProfileStore(Device.app()).removeProfile("Work");
        // With Work removed only Home, the active profile, is left, so the start stores no end and
        // posts no notification.
        Device.app().sendBroadcast(new Intent("it.brivivik.volumeacefree.TIMED_START").setClass(Device.app(), TimerReceiver.class));
        ShadowLooper.idleMainLooper();
        assertEquals("Home", current());
        assertEquals(0, Device.prefs().getLong("timedProfileEnd", -1));
        assertNull(shadowOf(notifications()).getNotification(12));
    }

    @Test
    public void endTimeFollowsTheClockOnlyWhileTheScreenIsOpen() {
        ActivityController<TimedActivity> controller = Robolectric.buildActivity(TimedActivity.class).setup();
        TextView end = controller.get().findViewById(R.id.timeend);
        end.setText("");
        // Five seconds of looper time let the open screen rewrite the end time.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(end.getText().length() > 0);
        // After destroy nothing rewrites the field, so it stays empty.
        controller.pause().stop().destroy();
        end.setText("");
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals("", end.getText().toString());
    }

    /** With one profile left, the timer screen opened over a main screen or the list only warns and closes; the screen below stays. */
    @Test
    public void mainScreensStayWhenTheTimerScreenOnlyWarns() {
        // A timer runs on Work; removing Home leaves Work as the only profile.
        setTimer();
        new ProfileStore(Device.app()).removeProfile("Home");
        // Under these conditions, setting up each of the three screens starts the timer screen for
        // a result.
        for (Class<? extends Activity> type : Arrays.asList(VolumeAceFree.class, MainKnobActivity.class, ProfileActivity.class)) {
            Activity main = Robolectric.buildActivity(type).setup().get();
            ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(TimedActivity.class.getName(), request.intent.getComponent().getClassName());
            TimedActivity timer = Robolectric.buildActivity(TimedActivity.class, request.intent).setup().get();
            // Confirms the warning the timer screen shows, after which that screen finishes.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(timer.isFinishing());
            // Its result goes back to the screen below, which must not finish.
            shadowOf(main).receiveResult(request.intent, shadowOf(timer).getResultCode(), shadowOf(timer).getResultIntent());
            assertTrue(!main.isFinishing());
        }
    }

    @Test
    public void durationStopsAtOneAnd5999Minutes() {
        TimedActivity timer = timerScreen();
        // The digits read hours then minutes: the default 01:00 less two hours stops at 00:01, the
        // one-minute floor.
        for (int i = 0; i < 2; i++) {
            timer.findViewById(R.id.buttonMinusCent).performClick();
        }
        assertEquals("0001", digits(timer));
        // Twelve presses on tens of hours stop at 99:59, that is 5999 minutes.
        for (int i = 0; i < 12; i++) {
            timer.findViewById(R.id.buttonPlusMill).performClick();
        }
        assertEquals("9959", digits(timer));
    }

    private static String digits(TimedActivity timer) {
        // Joins the four digits as shown, tens of hours first.
        return "" + ((TextView) timer.findViewById(R.id.valueMill)).getText()
                + ((TextView) timer.findViewById(R.id.valueCent)).getText()
                + ((TextView) timer.findViewById(R.id.valueDec)).getText()
                + ((TextView) timer.findViewById(R.id.valueUnit)).getText();
    }
}
