/*
 * Tests profiles from end to end. It covers naming and storing them through the bars screen's add
 * dialog, and marking and saving changed volumes. It covers the ProfileActivity list with tap to
 * apply, context-menu rename, delete and pin, drag to reorder, and its answer to a launcher
 * shortcut request. It also covers the NEXT_PROFILE broadcast to MyReceiver. Results are read back
 * through a new ProfileStore, and scheduler entries through ProfileScheduler after unpack(), while
 * volumes are set and read on the shadowed AudioManager.
 */
package it.brivivik.volumeacefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfilesTest {
    /**
     * The shadowed AudioManager keeps the stream volumes, so values applied by the code under test
     * can be read back here.
     */
    private final AudioManager audio = Device.audio();

    @Before
    public void grant() {
        Device.phone();
    }

    private static VolumeAceFree barsScreen() {
        // Runs the full lifecycle with the launcher intent, so the bars screen is shown with its
        // profile button.
        return Robolectric.buildActivity(VolumeAceFree.class, Device.launcherIntent()).setup().get();
    }

    /** Types a name into the add dialog that is open and presses OK; returns the toast text. */
    private static String enterName(String name) {
        // Relies on the add or rename dialog being the latest one shown, and on its custom view
        // being the EditText itself.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(dialog).getView();
        input.setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so that the toast posted by OK is recorded before it is read.
        ShadowLooper.idleMainLooper();
        // The result toast has a custom view whose message is in R.id.text.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    /** Stores a profile with the given ring and music volumes, as the add dialog would. */
    private void storeProfile(String name, int ring, int music) {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, music, 0);
        // Music is set on the live stream first and the ring volume is passed to
        // Device.storeProfile, so applying the profile later restores both. Each stored profile
        // then becomes current, so after "Home" and then "Work", Work is current.
        Device.storeProfile(name, ring);
        new ProfileStore(Device.app()).setCurrentProfile(name);
    }

    @Test
    public void addDialogStoresTheLiveVolumesAndRefusesBadNames() {
        audio.setStreamVolume(AudioManager.STREAM_RING, 4, 0);
        VolumeAceFree activity = barsScreen();
        activity.findViewById(R.id.profilebutton).performClick();
        // A name made only of blanks is refused with prof_name_empty and nothing is stored.
        assertEquals(activity.getString(R.string.prof_name_empty), enterName("  "));
        activity.findViewById(R.id.profilebutton).performClick();
        assertEquals(activity.getString(R.string.prof_added, "Home"), enterName("Home"));
        ProfileStore store = new ProfileStore(activity);
        assertEquals(Arrays.asList("Home"), store.profiles);
        // Volumes are stored as ';'-separated groups of ','-separated numbers. For a string such
        // as "x;4,y", split(";")[1] is "4,y" and split(",")[0] is "4", the ring volume set above.
        assertEquals("4", store.getProfileVolumes("Home").split(";")[1].split(",")[0]);

        // startAddprofile(null) opens the add dialog directly, without a click on the button.
        activity.startAddprofile(null);
        assertEquals(activity.getString(R.string.prof_name_exists), enterName("Home"));
        activity.startAddprofile(null);
        // "- None -" is refused as taken even though no profile has that name, and the count of 1
        // shows that neither refused name was stored.
        assertEquals(activity.getString(R.string.prof_name_exists), enterName("- None -"));
        assertEquals(1, new ProfileStore(activity).profiles.size());
    }

    @Test
    public void nameFieldRefusesSeparatorsAndLineBreaks() {
        barsScreen().findViewById(R.id.profilebutton).performClick();
        EditText input = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        input.setText("ab");
        input.append(",c");
        input.append(";");
        input.append("\n");
        input.append("d");
        // Each inserted chunk that holds ',', ';' or a line break is dropped whole. ",c" loses its
        // "c" too, so only "ab" and "d" remain, giving "abd".
        assertEquals("abd", input.getText().toString());
    }

    @Test
    public void changedVolumesMarkTheProfileUntilSaved() {
        storeProfile("Home", 3, 5);
        VolumeAceFree activity = barsScreen();
        Button label = activity.findViewById(R.id.profilebutton);
        assertEquals("Home", label.getText().toString());
        // One volume-up key press moves the live volumes away from Home's, so the label gets a
        // leading '*' and the save button appears.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null);
        assertEquals("*Home", label.getText().toString());
        View save = activity.findViewById(R.id.profilesave);
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();
        // Confirming the save dialog writes the live volumes into Home, which clears the mark and
        // hides the save button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Home", label.getText().toString());
        assertEquals(View.GONE, save.getVisibility());
        assertTrue(new ProfileStore(activity).matchesCurrentVolumes("Home"));
    }

    private static ProfileActivity profileList() {
        return Robolectric.buildActivity(ProfileActivity.class).setup().get();
    }

    @Test
    public void tappingARowAppliesThatProfileAndCloses() {
        storeProfile("Home", 2, 4);
        storeProfile("Work", 6, 9);
        ProfileActivity activity = profileList();
        ListView list = activity.getListView();
        // populateItems adds the adapter's rows as children of the list, so getChildAt can reach
        // them.
        shadowOf(list).populateItems();
        TextView work = list.getChildAt(1).findViewById(R.id.text);
        assertEquals("Work", work.getText().toString());
        // Work was stored last, so it is the current profile and its row text is green.
        assertEquals(Color.GREEN, work.getCurrentTextColor());
        // Tapping row 0 applies Home, whose ring volume is 2 and music volume 4.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("Home", new ProfileStore(activity).getCurrentProfile());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void renameIsValidatedAndCarriesTheSchedulerEntries() {
        storeProfile("Home", 2, 4);
        storeProfile("Work", 6, 9);
        ProfileScheduler scheduler = new ProfileScheduler(Device.app());
        scheduler.addEntry(1, 1, 8, 0, 8, 0, 127, "Home");
        ProfileActivity activity = profileList();
        shadowOf(activity.getListView()).populateItems();
        // Context item 3 on row 0 opens the rename dialog for Home. Renaming it to Work is
        // refused, so the list keeps both names.
        Device.contextItem(activity, 3, 0);
        enterName("Work");
        assertEquals(Arrays.asList("Home", "Work"), new ProfileStore(activity).profiles);
        Device.contextItem(activity, 3, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Gym");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Renaming to Gym replaces Home in the profile list and in the scheduler entry that named
        // it.
        assertTrue(new ProfileStore(activity).profiles.contains("Gym"));
        assertFalse(new ProfileStore(activity).profiles.contains("Home"));
        ProfileScheduler after = new ProfileScheduler(activity);
        after.unpack();
        assertEquals("Gym", after.profileNames[0]);
    }

    @Test
    public void deletingTheCurrentProfileDropsItsEntriesAndAppliesTheFirstLeft() {
        storeProfile("Home", 2, 4);
        storeProfile("Work", 6, 9);
        ProfileScheduler scheduler = new ProfileScheduler(Device.app());
        scheduler.addEntry(1, 1, 8, 0, 8, 0, 127, "Work");
        scheduler.addEntry(1, 1, 20, 0, 20, 0, 127, "Home");
        ProfileActivity activity = profileList();
        shadowOf(activity.getListView()).populateItems();
        // Context item 4 on row 1 deletes Work, the current profile. Its scheduler entry goes, and
        // Home, the first profile left, becomes current with its ring volume 2 applied.
        Device.contextItem(activity, 4, 1);
        ProfileStore store = new ProfileStore(activity);
        assertEquals(Arrays.asList("Home"), store.profiles);
        assertEquals("Home", store.getCurrentProfile());
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_RING));
        ProfileScheduler after = new ProfileScheduler(activity);
        after.unpack();
        // Of the two entries, only Home's remains.
        assertEquals(1, after.size());
        assertEquals("Home", after.profileNames[0]);
    }

    @Test
    public void draggingARowByItsHandleReordersTheStoredList() {
        storeProfile("A", 1, 1);
        storeProfile("B", 2, 2);
        storeProfile("C", 3, 3);
        ProfileActivity activity = profileList();
        dnd list = (dnd) activity.getListView();
        shadowOf(list).populateItems();
        ShadowLooper.idleMainLooper();
        View first = list.getChildAt(0);
        float x = 10;
        // Worked numbers: with a 100 px row whose top is 0, fromY is 50 and toY is 350. Moves then
        // go at 50, 100, …, 350, which is seven events ending below the third row.
        float row = first.getHeight();
        float fromY = first.getTop() + row / 2;
        float toY = fromY + 3 * row;
        // The down event goes to both onInterceptTouchEvent and onTouchEvent, as a parent's
        // dispatch would deliver it when the list takes the gesture. x stays at 10 for every
        // event.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, fromY, 0);
        list.onInterceptTouchEvent(down);
        list.onTouchEvent(down);
        // Rows open up under the dragged one as it moves, so the finger goes down in steps to below
        // the last row.
        for (float y = fromY; y <= toY; y += row / 2) {
            list.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, y, 0));
            ShadowLooper.idleMainLooper();
        }
        list.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, toY, 0));
        // A moved from first to last, and the stored order follows the list.
        assertEquals(Arrays.asList("B", "C", "A"), new ProfileStore(activity).profiles);
    }

    @Test
    public void launcherShortcutRequestIsAnsweredWithAProfilesShortcut() {
        storeProfile("Home", 2, 4);
        // Only create() runs. For ACTION_CREATE_SHORTCUT the activity sets its result and finishes
        // during onCreate.
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT)).create();
        ProfileActivity activity = controller.get();
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        // The result carries the shortcut name and an intent that opens ProfileActivity.
        assertEquals(activity.getString(R.string.profiles_plural), result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(ProfileActivity.class.getName(), shortcut.getComponent().getClassName());
    }

    @Test
    public void profileShortcutAppliesItsProfile() {
        storeProfile("Home", 2, 4);
        storeProfile("Work", 6, 9);
        ProfileActivity activity = profileList();
        shadowOf(activity.getListView()).populateItems();
        // Context item 0 on row 0 pins a shortcut for Home. Its intent, given to ProfileSet,
        // applies Home and finishes.
        Device.contextItem(activity, 0, 0);
        android.content.pm.ShortcutManager shortcuts = activity.getSystemService(android.content.pm.ShortcutManager.class);
        Intent intent = shortcuts.getPinnedShortcuts().get(0).getIntent();
        ProfileSet set = Robolectric.buildActivity(ProfileSet.class, intent).create().get();
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals("Home", new ProfileStore(set).getCurrentProfile());
        assertTrue(set.isFinishing());
    }

    @Test
    public void nextProfileBroadcastAppliesTheNextProfileAndWraps() {
        storeProfile("Home", 2, 4);
        storeProfile("Work", 6, 9);
        Intent next = new Intent("it.brivivik.volumeacefree.NEXT_PROFILE").setClass(Device.app(), MyReceiver.class);
        // Work is current after storeProfile, so the next profile wraps from the last entry back
        // to Home. The second broadcast then moves on to Work.
        Device.app().sendBroadcast(next);
        ShadowLooper.idleMainLooper();
        assertEquals("Home", new ProfileStore(Device.app()).getCurrentProfile());
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_RING));
        Device.app().sendBroadcast(next);
        ShadowLooper.idleMainLooper();
        assertEquals("Work", new ProfileStore(Device.app()).getCurrentProfile());
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void nextProfileDuringATimedProfileOpensTheTimer() {
        storeProfile("Home", 2, 4);
        // A timedProfileEnd one minute ahead makes NEXT_PROFILE open TimedActivity and leave the
        // current profile unchanged.
        Device.prefs().edit().putLong("timedProfileEnd", System.currentTimeMillis() + 60000).commit();
        Device.app().sendBroadcast(new Intent("it.brivivik.volumeacefree.NEXT_PROFILE").setClass(Device.app(), MyReceiver.class));
        ShadowLooper.idleMainLooper();
        assertEquals(TimedActivity.class.getName(), Device.nextStarted().getComponent().getClassName());
        assertEquals("Home", new ProfileStore(Device.app()).getCurrentProfile());
    }
}
