/*
 * Exercises the volume and ringer locks. It covers the Preferences check boxes that turn them on
 * and off, LockServicePro putting a changed ring volume back, its start on boot and its restart
 * after destroy, the older LockService driven by START_LOCK and STOP_LOCK broadcasts to
 * LockReceiver, and the ringer-mode cycle broadcast to MyReceiver. Lock state lives in shared
 * preferences under keys such as "lock_ring" and "lock_media", which tests write directly before
 * they start services or screens. Services are observed through the application shadow's queues of
 * started and stopped services.
 */
package it.brivivik.volumeacefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.preference.CheckBoxPreference;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;


@RunWith(RobolectricTestRunner.class)
public class LockTest {
    /**
     * Robolectric's shadow of AudioManager keeps the volumes and ringer mode set on it, so tests
     * can read back what the code under test wrote.
     */
    private final AudioManager audio = Device.audio();

    @Before
    public void phone() {
        Device.phone();
    }

    /** A tap on a check box preference. */
    private static void tap(Preferences screen, String key) {
        // Preference.onClick is protected, so it is called by reflection. For a check box
        // preference it toggles the checked state and runs the change listener, as a user tap
        // would.
        ReflectionHelpers.callInstanceMethod(screen.findPreference(key), "onClick");
    }

    private static Intent nextService() {
        // Each call removes the head of the application's started-service queue, so repeated calls
        // walk through the queue and return null once it is empty.
        return shadowOf(Device.app()).getNextStartedService();
    }

    @Test
    public void ringerLockShowsItsNoticeOnceAndLeavingStartsTheLock() {
        ActivityController<Preferences> controller = Robolectric.buildActivity(Preferences.class).setup();
        Preferences screen = controller.get();
        tap(screen, "lock_ring");
        // The notice shows on the first lock tap, and the box still ends up checked, as the next
        // assertion shows.
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        assertTrue(((CheckBoxPreference) screen.findPreference("lock_ring")).isChecked());
        ((CheckBox) ((LinearLayout) shadowOf(notice).getView()).getChildAt(0)).setChecked(true);
        // The first child of the notice's layout is a check box. Ticking it before dismissing is
        // what the second half of the test relies on to see no notice on a later lock tap.
        notice.dismiss();
        // Pausing the screen stands for leaving it, and the started service is read only after
        // that.
        controller.pause();
        assertEquals(LockServicePro.class.getName(), nextService().getComponent().getClassName());

        // Clears the recorded dialogs, so a null from getLatestAlertDialog below means the new
        // screen showed none.
        ShadowAlertDialog.reset();
        // A new Preferences screen is built after the tick was made on the first one, so tapping a
        // different lock must open no notice.
        Preferences again = Robolectric.buildActivity(Preferences.class).setup().get();
        tap(again, "lock_media");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void lockServicePutsAChangedRingVolumeBack() {
        Device.prefs().edit().putBoolean("lock_ring", true).commit();
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // startCommand(0, 1) passes flags 0 and start id 1, as a first plain start would.
        Robolectric.buildService(LockServicePro.class).create().startCommand(0, 1);
        // Moves the ring volume from 5 to 1 behind the running service, so there is a change for
        // it to undo.
        audio.setStreamVolume(AudioManager.STREAM_RING, 1, 0);
        // Advances the main looper clock by 2600 ms and runs every task due in that span, which
        // gives the service's posted work time to restore the volume to 5.
        ShadowLooper.idleMainLooper(2600, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void allLocksOffStopsTheServiceOnLeaving() {
        Device.prefs().edit().putBoolean("lock_media", true).commit();
        ActivityController<Preferences> controller = Robolectric.buildActivity(Preferences.class).setup();
        // lock_media was on, so this tap turns it off and leaves no lock on.
        tap(controller.get(), "lock_media");
        controller.pause();
        // With no lock on, pausing the screen stops LockServicePro instead of starting it.
        assertEquals(LockServicePro.class.getName(), shadowOf(Device.app()).getNextStoppedService().getComponent().getClassName());
    }

    /** Boot belongs to MyReceiver: LockServicePro alone, and only while a lock is on. */
    @Test
    public void bootStartsOnlyLockServiceProAndOnlyWhileALockIsOn() {
        NotificationManager notifications = (NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The first broadcast is sent with every lock off, so nothing may be started and no
        // notification may be posted.
        Device.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is delivered through the main looper, and idling it runs the receiver
        // before the checks.
        ShadowLooper.idleMainLooper();
        assertNull(nextService());
        assertEquals(0, shadowOf(notifications).size());

        Device.prefs().edit().putBoolean("lock_ring", true).commit();
        Device.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(LockServicePro.class.getName(), nextService().getComponent().getClassName());
        // A second null shows that boot started exactly one service.
        assertNull(nextService());
    }

    @Test
    public void destroyedLockServiceRestartsWhileALockIsOn() {
        Device.prefs().edit().putBoolean("lock_ring", true).commit();
        ServiceController<LockServicePro> service = Robolectric.buildService(LockServicePro.class).create().startCommand(0, 1);
        // Destroying the service while lock_ring is on must queue a new start of LockServicePro.
        service.destroy();
        ShadowLooper.idleMainLooper();
        assertEquals(LockServicePro.class.getName(), nextService().getComponent().getClassName());

        Device.prefs().edit().putBoolean("lock_ring", false).commit();
        // Runs the same sequence with the lock off, and the null below shows that no restart is
        // queued.
        Robolectric.buildService(LockServicePro.class).create().startCommand(0, 1).destroy();
        ShadowLooper.idleMainLooper();
        assertNull(nextService());
    }

    @Test
    public void startAndStopLockBroadcastsRunTheOlderLock() {
        NotificationManager notifications = (NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // setClass makes the broadcast explicit, so it goes straight to LockReceiver.
        Device.app().sendBroadcast(new Intent("it.brivivik.volumeacefree.START_LOCK").setClass(Device.app(), LockReceiver.class));
        ShadowLooper.idleMainLooper();
        assertEquals(LockService.class.getName(), nextService().getComponent().getClassName());
        // The older lock posts one notification while it runs, and STOP_LOCK below removes it.
        assertEquals(1, shadowOf(notifications).size());

        Device.prefs().edit().putBoolean("lock_ring", true).commit();
        audio.setStreamVolume(AudioManager.STREAM_RING, 4, 0);
        Robolectric.buildService(LockService.class).create().startCommand(0, 1);
        audio.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
        // LockService gets 1600 ms, shorter than the 2600 ms given to LockServicePro, to put the
        // ring volume back from 0 to 4.
        ShadowLooper.idleMainLooper(1600, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_RING));

        Device.app().sendBroadcast(new Intent("it.brivivik.volumeacefree.STOP_LOCK").setClass(Device.app(), LockReceiver.class));
        ShadowLooper.idleMainLooper();
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(LockService.class.getName(), shadowOf(Device.app()).getNextStoppedService().getComponent().getClassName());
        // Besides stopping the service, STOP_LOCK leaves the LockService component disabled in the
        // package manager.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, Device.app().getPackageManager()
                .getComponentEnabledSetting(new ComponentName(Device.app(), LockService.class)));
    }

    @Test
    public void ringerCycleWalksTheModesAndKeepsTheLockInStep() {
        Intent cycle = new Intent("it.brivivik.volumeacefree.CICLE_MODE").setClass(Device.app(), MyReceiver.class);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        Robolectric.buildService(LockServicePro.class).create().startCommand(0, 1);
        // Starting from RINGER_MODE_NORMAL, each broadcast moves one step: silent, then vibrate,
        // then normal again. LockServicePro.savedRingerMode must equal the new mode after each
        // step.
        int[] expected = {AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_NORMAL};
        for (int mode : expected) {
            Device.app().sendBroadcast(cycle);
            ShadowLooper.idleMainLooper();
            assertEquals(mode, audio.getRingerMode());
            assertEquals(mode, LockServicePro.savedRingerMode);
        }
        // With no vibrator the vibrate step is skipped. NORMAL goes to SILENT, and the second
        // broadcast goes back to NORMAL, which the last assertion checks.
        shadowOf((android.os.Vibrator) Device.app().getSystemService(Context.VIBRATOR_SERVICE)).setHasVibrator(false);
        Device.app().sendBroadcast(cycle);
        Device.app().sendBroadcast(cycle);
        ShadowLooper.idleMainLooper();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void styleTitlesShowTheChosenTheme() {
        Preferences screen = Robolectric.buildActivity(Preferences.class).setup().get();
        // With no stored value, the main bars title ends in " : Ice". Setting the widget bars list
        // to "0" changes its title to end in " : Amber" at once, with no screen rebuild.
        assertEquals(screen.getString(R.string.pref_title_mainbars) + " : Ice",
                screen.findPreference("bigbars_style").getTitle().toString());
        ((android.preference.ListPreference) screen.findPreference("bars_style")).setValue("0");
        assertEquals(screen.getString(R.string.pref_title_widgetbars) + " : Amber",
                screen.findPreference("bars_style").getTitle().toString());
    }
}
