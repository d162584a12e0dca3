/*
 * Covers PermissionActivity and what MyReceiver does when permissions are missing. The screen has
 * buttons for DND access, system-settings write access and storage. Each button opens its settings
 * page for a result, and when the result comes back the button background changes from btn_genred
 * to btn_gengreen. Continue appears only once all three are granted. The "class" extra picks the
 * screen that Continue opens.
 */
package it.brivivik.volumeacefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    private static int background(View view) {
        // Returns the drawable resource id that the view's background was created from, so colours
        // are compared by resource and not by pixels.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /** Opens a settings screen from a button and comes back from it. */
    private static void visit(PermissionActivity screen, int button, String settings, Runnable grant) {
        screen.findViewById(button).performClick();
        // The button starts its settings page for a result, and the returned record holds the
        // intent it used.
        ShadowActivity.IntentForResult opened = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(settings, opened.intent.getAction());
        // The grant is made before the result is delivered, as if the user had switched it on in
        // settings, so the screen finds it granted when it handles the result.
        grant.run();
        shadowOf(screen).receiveResult(opened.intent, Activity.RESULT_OK, new Intent());
    }

    @Test
    public void buttonsTurnGreenAsEachIsGrantedAndContinueOpensTheAskedScreen() {
        // All three buttons start red, because write settings is denied here and the other two are
        // not granted in this test.
        Device.denyWriteSettings();
        ActivityController<PermissionActivity> controller = Robolectric.buildActivity(PermissionActivity.class,
                new Intent().putExtra("class", 3)).setup();
        PermissionActivity screen = controller.get();
        View dnd = screen.findViewById(R.id.buttonDNDAccess);
        View settings = screen.findViewById(R.id.buttonModifySystemSettings);
        View storage = screen.findViewById(R.id.buttonStoragePermission);
        View next = screen.findViewById(R.id.buttonPermissionContinue);
        assertEquals(R.drawable.btn_genred, background(dnd));
        assertEquals(R.drawable.btn_genred, background(settings));
        assertEquals(R.drawable.btn_genred, background(storage));
        // Drains one activity-for-result record left from setup, if there is one, so the first
        // visit reads the intent that its own button started.
        shadowOf(screen).getNextStartedActivityForResult();

        visit(screen, R.id.buttonDNDAccess, Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, Device::grantDnd);
        assertEquals(R.drawable.btn_gengreen, background(dnd));
        // Continue stays hidden while any of the three permissions is still missing.
        assertEquals(View.GONE, next.getVisibility());
        visit(screen, R.id.buttonModifySystemSettings, Settings.ACTION_MANAGE_WRITE_SETTINGS, Device::grantWriteSettings);
        assertEquals(R.drawable.btn_gengreen, background(settings));
        assertEquals(View.GONE, next.getVisibility());
        visit(screen, R.id.buttonStoragePermission, Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Device::grantStorage);
        assertEquals(R.drawable.btn_gengreen, background(storage));
        assertEquals(View.VISIBLE, next.getVisibility());

        next.performClick();
        assertTrue(screen.isFinishing());
        // The screen is torn down fully before the check. The start of MainKnobActivity, which
        // "class" 3 selects, is read from the application's record.
        controller.pause().stop().destroy();
        assertEquals(MainKnobActivity.class.getName(), Device.nextStarted().getComponent().getClassName());

        // Turning the device recreates the screen, which opens nothing by itself.
        shadowOf(Device.app()).clearNextStartedActivities();
        Robolectric.buildActivity(PermissionActivity.class, new Intent().putExtra("class", 3)).setup().recreate();
        assertNull(Device.nextStarted());
    }

    @Test
    public void receiverWithoutPermissionsPostsTheNoticeAndDoesNothingElse() {
        // Only DND is granted here, so write settings and storage are still missing when the
        // broadcast arrives.
        Device.grantDnd();
        ProfileStore store = new ProfileStore(Device.app());
        store.addProfile("Home", store.captureVolumes(), store.captureTones());
        Device.app().sendBroadcast(new Intent("it.brivivik.volumeacefree.NEXT_PROFILE").setClass(Device.app(), MyReceiver.class));
        ShadowLooper.idleMainLooper();
        NotificationManager notifications = (NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification with id 39 is posted, and the current profile stays empty, so
        // NEXT_PROFILE applied nothing.
        assertNotNull(shadowOf(notifications).getNotification(39));
        assertEquals("", new ProfileStore(Device.app()).getCurrentProfile());
    }
}
