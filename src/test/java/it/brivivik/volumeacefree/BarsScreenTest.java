/*
 * Robolectric tests of the bars screen of VolumeAceFree: dragging bars, keys, ringer buttons, the
 * mini menu, the switch to the knob screen, the tone picker and the toggles. Each is checked
 * through the audio manager, system settings, preferences or started activities of the simulated
 * phone. Touch points come from the screen's layout in a 480 by 800 design, scaled by width across
 * and by height down, as DisplayScale does. Buttons without an id are found by the drawable they
 * show, through Device.withImage.
 */
package it.brivivik.volumeacefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;


@RunWith(RobolectricTestRunner.class)
public class BarsScreenTest {
    private ActivityController<VolumeAceFree> controller;
    private VolumeAceFree activity;
    private View bars;
    private float scale;
    private float verticalScale;

    @Before
    public void open() {
        Device.phone();
        controller = Robolectric.buildActivity(VolumeAceFree.class, Device.launcherIntent()).setup();
        activity = controller.get();
        bars = activity.findViewById(R.id.mainlayout);
        // The same factors as DisplayScale's scale and unit; for example, a screen 960 pixels wide
        // gives a scale of 2.
        scale = activity.getResources().getDisplayMetrics().widthPixels / 480f;
        verticalScale = activity.getResources().getDisplayMetrics().heightPixels / 800f;
    }

    /** Where the touch for a level of a bar row goes, as the screen lays the rows out. */
    private float levelX(int level, int max) {
        // Rows start at 80 design units and span 318 for the whole range; level 3 of a max of 15
        // at scale 1 lands at 80 + 318 / 15 * 3 = 143.6.
        return 80 * scale + 318f / max * level * scale;
    }

    private float rowY(int row) {
        // Rows are 86 design units apart below a top of 92, plus 10 pixels; with both scales at 1,
        // row 2 is at 92 + 172 + 10 = 274. Row 2 is the music bar, as the drag test shows.
        return 92 * scale + row * 86 * verticalScale + 10;
    }

    @Test
    public void draggingABarSetsItsStreamVolume() {
        AudioManager audio = Device.audio();
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        Device.touch(bars, MotionEvent.ACTION_DOWN, levelX(3, max), rowY(2));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // DOWN alone already set the level to 3; MOVE and UP carry it to 9, checked after UP.
        Device.touch(bars, MotionEvent.ACTION_MOVE, levelX(9, max), rowY(2));
        Device.touch(bars, MotionEvent.ACTION_UP, levelX(9, max), rowY(2));
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void keysMoveTheSelectionAndChangeTheLevelWithinItsRange() {
        AudioManager audio = Device.audio();
        int notification = audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        // DPAD_DOWN moves the selection to the notification bar, and VOLUME_UP raises that stream
        // by one.
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, null);
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null);
        assertEquals(notification + 1, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        // Up from the first bar wraps to the last, the system bar, which stops at 0.
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, null);
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, null);
        // System volume is forced to 0 so that DPAD_LEFT tests the lower bound rather than an
        // ordinary step.
        audio.setStreamVolume(AudioManager.STREAM_SYSTEM, 0, 0);
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_SYSTEM));
    }

    @Test
    public void ringerButtonsSetTheRingerMode() {
        // The silent, normal and vibrate buttons are added after the tone and toggle buttons.
        View silent = buttonWithImage(R.drawable.silent);
        silent.performClick();
        assertEquals(AudioManager.RINGER_MODE_SILENT, Device.audio().getRingerMode());
        buttonWithImage(R.drawable.vibration).performClick();
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, Device.audio().getRingerMode());
        buttonWithImage(R.drawable.normal).performClick();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, Device.audio().getRingerMode());
    }

    @Test
    public void miniMenuOpensAndClosesWithTheMenuKey() {
        View menu = activity.findViewById(R.id.miniMenu);
        activity.findViewById(R.id.openmenu).performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        // The menu key closes the menu through an animation on menucontainer; the menu is GONE
        // only once that animation has run to its end.
        Device.finishAnimation(activity.findViewById(R.id.menucontainer));
        assertEquals(View.GONE, menu.getVisibility());
    }

    @Test
    public void knobButtonSwitchesToTheKnobScreenAndRemembersIt() {
        buttonWithImage(R.drawable.ico_w_knobview).performClick();
        // The read's default of 0 means the stored 1 must have been written by the button;
        // KnobScreenTest sets the same value before opening MainKnobActivity.
        assertEquals(1, Device.prefs().getInt("layoutView", 0));
        assertEquals(MainKnobActivity.class.getName(), Device.nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ringtoneButtonOpensThePickerAndThePickBecomesTheDefault() {
        // The view with id 1 is the ringtone button.
        activity.findViewById(1).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // Delivers a pick as the picker would; the screen then stores it as the default ringtone.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void rotateVibrateAndSoundTogglesChangeTheirSettings() throws Exception {
        buttonWithImage(R.drawable.ic_rotate).performClick();
        // Rotation is checked only through the drawable shown by the view with id 6.
        assertEquals(R.drawable.ico_w_bt, shadowOf(((android.widget.ImageView) activity.findViewById(6)).getDrawable()).getCreatedFromResId());

        // The second vibration button, after the vibrate mode one, is the ring vibrate toggle.
        ViewGroup group = (ViewGroup) bars;
        View vibrateMode = buttonWithImage(R.drawable.vibration);
        group.getChildAt(group.indexOfChild(vibrateMode) + 1).performClick();
        // This toggle is checked in system settings, not in the app's preferences.
        assertEquals(1, android.provider.Settings.System.getInt(activity.getContentResolver(), "vibrate_when_ringing"));

        activity.findViewById(R.id.audibleFlag).performClick();
        assertEquals(R.drawable.ico_w_note_off, shadowOf(((android.widget.ImageView) activity.findViewById(R.id.audibleFlag)).getDrawable()).getCreatedFromResId());
        // sounds_on is read only after pause and stop, so the screen must have saved it by then.
        controller.pause().stop();
        assertEquals(false, Device.prefs().getBoolean("sounds_on", true));
    }

    private View buttonWithImage(int drawable) {
        return Device.withImage(bars, drawable);
    }
}
