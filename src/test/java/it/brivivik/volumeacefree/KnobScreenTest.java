/*
 * Robolectric tests of MainKnobActivity, the knob screen, opened directly after layoutView is set
 * to 1 on the simulated phone. They select streams by tapping icons tagged with stream numbers,
 * turn KnobView by touches at points on its sweep, and press keys and ringer buttons. They also
 * change the visible streams in a dialog, switch back to the bars screen, open a tone picker, and
 * add, save and apply a profile. Each result is checked in the audio manager, the preferences or
 * the started activities.
 */
package it.brivivik.volumeacefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class KnobScreenTest {
    private MainKnobActivity activity;
    private ViewGroup layout;
    private KnobView knob;

    @Before
    public void open() {
        Device.phone();
        // commit writes synchronously, so the value is stored before the activity reads it.
        Device.prefs().edit().putInt("layoutView", 1).commit();
        activity = Robolectric.buildActivity(MainKnobActivity.class).setup().get();
        layout = activity.findViewById(R.id.knobViewMain);
        knob = activity.findViewById(R.id.knob1);
    }

    private View streamIcon(int stream) {
        // The int is boxed to an Integer, and findViewWithTag matches tags by equals, so icons
        // tagged with their stream number are found.
        return layout.findViewWithTag(stream);
    }

    /** A point on the knob's sweep for a level, as a finger turning it would be. */
    private float[] knobPoint(int level, int max) {
        // Mirrors KnobView: the sweep starts at 135 degrees, clockwise on screen because y grows
        // downward, and covers 270. Level 10 of a max of 15 is at 135 + 180 = 315 degrees, the
        // upper right.
        double angle = Math.toRadians(135 + 270.0 * level / max);
        // 0.4 of the width keeps the point on the ring, well outside the centre third, where a
        // press counts as a tone picker tap rather than a turn.
        float r = knob.getWidth() * 0.4f;
        return new float[] {knob.getWidth() / 2f + (float) Math.cos(angle) * r,
                knob.getHeight() / 2f + (float) Math.sin(angle) * r};
    }

    @Test
    public void tappingAStreamSelectsItAndTurningTheKnobSetsItsVolume() {
        streamIcon(AudioManager.STREAM_MUSIC).performClick();
        assertEquals(activity.getString(R.string.volume_music),
                ((TextView) activity.findViewById(R.id.streamName)).getText().toString());
        int max = Device.audio().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float[] from = knobPoint(0, max);
        float[] to = knobPoint(10, max);
        // DOWN at level 0 starts a turn without changing the level; MOVE sets level 10 through
        // levelAt; UP reports the final level.
        Device.touch(knob, MotionEvent.ACTION_DOWN, from[0], from[1]);
        Device.touch(knob, MotionEvent.ACTION_MOVE, to[0], to[1]);
        Device.touch(knob, MotionEvent.ACTION_UP, to[0], to[1]);
        assertEquals(10, Device.audio().getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void keysChangeTheSelectedStream() {
        // Ring is the selected stream here: VOLUME_UP raises it from 3 to 4, and two DPAD_LEFT
        // presses lower it to 2.
        Device.audio().setStreamVolume(AudioManager.STREAM_RING, 3, 0);
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null);
        assertEquals(4, Device.audio().getStreamVolume(AudioManager.STREAM_RING));
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
        assertEquals(2, Device.audio().getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void ringerButtonsSetTheRingerMode() {
        ringerButton(R.drawable.ico_w_silent).performClick();
        assertEquals(AudioManager.RINGER_MODE_SILENT, Device.audio().getRingerMode());
        ringerButton(R.drawable.ico_w_normal).performClick();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, Device.audio().getRingerMode());
    }

    /** The ringer button lies under its glyph, added just before it. */
    private View ringerButton(int glyph) {
        View icon = Device.withImage(layout, glyph);
        return layout.getChildAt(layout.indexOfChild(icon) - 1);
    }

    @Test
    public void streamDialogSavesTheVisibleStreams() {
        View config = null;
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            // The child must show ic_menu_view itself, since withImage also matches descendants;
            // the loop keeps the last such child.
            if (!(child instanceof ImageButton) && child == Device.withImage(child, R.drawable.ic_menu_view)) {
                config = child;
            }
        }
        config.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Position 5 is the Bluetooth stream, hidden by default.
        shadowOf(dialog).clickOnItem(5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // There is one flag per dialog position; position 5 changes to 1, and the icon tagged 6
        // becomes visible.
        assertEquals("1,0,1,1,1,1,0", Device.prefs().getString("streamActive", ""));
        assertEquals(View.VISIBLE, streamIcon(6).getVisibility());
    }

    @Test
    public void settingsButtonSwitchesBackToBarsAndRemembersIt() {
        Device.withImage(layout, R.drawable.main_settings).performClick();
        // The read's default of 1 means the stored 0 must have been written by the button.
        assertEquals(0, Device.prefs().getInt("layoutView", 1));
        assertEquals(VolumeAceFree.class.getName(), Device.nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void centreIconOfAToneStreamOpensThePicker() {
        // Alarm has a tone, so its centre icon np_bigw is shown, and the picker's request code
        // equals TYPE_ALARM.
        streamIcon(AudioManager.STREAM_ALARM).performClick();
        View centre = Device.withImage(layout, R.drawable.np_bigw);
        assertNotNull(centre);
        assertTrue(centre.isShown());
        centre.performClick();
        assertEquals(RingtoneManager.TYPE_ALARM, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    /** Stream 6 (Bluetooth) and DTMF at different levels: the profile keeps Bluetooth's. */
    @Test
    public void profilesAddedAndSavedHereMatchTheLiveVolumes() {
        // The two levels differ so that the final check can tell which one the profile stored.
        Device.audio().setStreamVolume(6, 5, 0);
        Device.audio().setStreamVolume(AudioManager.STREAM_DTMF, 0, 0);
        ((ViewGroup) activity.findViewById(R.id.menucontainer)).getChildAt(0).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Knob2");
        // The dialog's view is the name field; confirming adds Knob2 from the live volumes.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Button label = activity.findViewById(R.id.profilebutton);
        activity.refreshProfileButton();
        assertEquals("Knob2", label.getText().toString());

        // Changing only stream 6 makes the label gain a leading asterisk, marking that the live
        // volumes no longer match Knob2.
        Device.audio().setStreamVolume(6, 3, 0);
        activity.refreshProfileButton();
        assertEquals("*Knob2", label.getText().toString());
        // Confirming the save stores the live volumes into Knob2, so the asterisk disappears.
        activity.findViewById(R.id.profilesave).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        activity.refreshProfileButton();
        assertEquals("Knob2", label.getText().toString());

        // Applying Knob2 sets stream 6 from 1 back to the saved 3.
        Device.audio().setStreamVolume(6, 1, 0);
        new ProfileStore(activity).applyProfile("Knob2");
        assertEquals(3, Device.audio().getStreamVolume(6));
    }
}
