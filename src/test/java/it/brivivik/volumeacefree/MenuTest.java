/*
 * Checks the menu entries of both main screens, VolumeAceFree and MainKnobActivity. It clicks
 * children of the menu container by position and reads the dialog or activity that each click
 * produces. The scheduler and timer entries depend on how many profiles are stored, so
 * checkEntries adds profiles through ProfileStore between steps and builds a new screen after each
 * one.
 */
package it.brivivik.volumeacefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * These are the positions of the entries inside R.id.menucontainer, and they must be changed
     * if the menu layout is reordered.
     */
    private static final int ADD = 0;
    private static final int SCHEDULER = 1;
    private static final int TIMER = 2;
    private static final int PREFERENCES = 3;
    private static final int PRIVACY = 4;

    @Before
    public void phone() {
        Device.phone();
    }

    private static void entry(Activity screen, int index) {
        ((ViewGroup) screen.findViewById(R.id.menucontainer)).getChildAt(index).performClick();
    }

    private static Intent started(Activity screen) {
        // Reads and removes the next activity started from this screen; null means the click
        // opened nothing.
        return shadowOf(screen).getNextStartedActivity();
    }

    private static void addProfile(String name) {
        ProfileStore store = new ProfileStore(Device.app());
        // Stores a profile that holds the current live volumes and tones.
        store.addProfile(name, store.captureVolumes(), store.captureTones());
    }

    /** The same entries on both main screens. */
    private void checkEntries(Class<? extends Activity> type) {
        Activity screen = Robolectric.buildActivity(type).setup().get();
        // With no profile stored, the scheduler entry shows the prof_empty message and opens
        // nothing.
        entry(screen, SCHEDULER);
        assertEquals(screen.getString(R.string.prof_empty),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(started(screen));
        entry(screen, ADD);
        assertEquals(screen.getString(R.string.prof_add), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        addProfile("Home");
        screen = Robolectric.buildActivity(type).setup().get();
        entry(screen, SCHEDULER);
        assertEquals(SchedulerActivity.class.getName(), started(screen).getComponent().getClassName());
        // With one profile, the timer entry shows prof_warning and opens nothing. It opens
        // TimedActivity only once a second profile exists.
        entry(screen, TIMER);
        assertEquals(screen.getString(R.string.prof_warning), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(started(screen));
        addProfile("Work");
        screen = Robolectric.buildActivity(type).setup().get();
        entry(screen, TIMER);
        assertEquals(TimedActivity.class.getName(), started(screen).getComponent().getClassName());
        entry(screen, PREFERENCES);
        assertEquals(Preferences.class.getName(), started(screen).getComponent().getClassName());
        entry(screen, PRIVACY);
        // The privacy entry sends an ACTION_VIEW intent with an https URI instead of opening an
        // activity of the app.
        Intent policy = started(screen);
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("https", policy.getData().getScheme());
    }

    @Test
    public void barsScreenMenu() {
        checkEntries(VolumeAceFree.class);
    }

    @Test
    public void knobScreenMenu() {
        checkEntries(MainKnobActivity.class);
    }
}
