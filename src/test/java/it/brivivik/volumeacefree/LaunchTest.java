/*
 * Checks, under Robolectric, where a launcher start of VolumeAceFree ends up. It may stay on its
 * own bars screen. It may hand over to MainKnobActivity when the stored layout preference asks for
 * the knob. It may hand over to PermissionActivity when a permission is denied. Each test sets the
 * device state through Device before it builds the activity.
 */
package it.brivivik.volumeacefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherOpensTheBarsScreen() {
        Device.phone();
        Intent launch = Device.launcherIntent();
        assertEquals(VolumeAceFree.class.getName(), launch.getComponent().getClassName());
        // setup() runs create, start and resume, so isShown() below checks a view in a visible
        // window, not one that was only inflated.
        VolumeAceFree activity = Robolectric.buildActivity(VolumeAceFree.class, launch).setup().get();
        assertTrue(!activity.isFinishing());
        assertTrue(activity.findViewById(R.id.mainlayout) instanceof VAView);
        assertTrue(activity.findViewById(R.id.mainlayout).isShown());
    }

    @Test
    public void knobPreferenceHandsTheLaunchOverToTheKnobScreen() {
        Device.phone();
        // A "layoutView" value of 1 selects the knob screen. Only create() is run, because
        // finish() and the start of the next screen can already be checked right after onCreate.
        Device.prefs().edit().putInt("layoutView", 1).commit();
        VolumeAceFree bars = Robolectric.buildActivity(VolumeAceFree.class, Device.launcherIntent()).create().get();
        assertTrue(bars.isFinishing());
        Intent next = Device.nextStarted();
        assertEquals(MainKnobActivity.class.getName(), next.getComponent().getClassName());
        MainKnobActivity knob = Robolectric.buildActivity(MainKnobActivity.class, next).setup().get();
        View knobView = knob.findViewById(R.id.knob1);
        assertTrue(knobView instanceof KnobView);
        assertTrue(knobView.isShown());
    }

    @Test
    public void missingPermissionOpensThePermissionScreenForTheAskedScreen() {
        Device.grantStorage();
        Device.grantDnd();
        Device.denyWriteSettings();
        VolumeAceFree bars = Robolectric.buildActivity(VolumeAceFree.class, Device.launcherIntent()).create().get();
        assertTrue(bars.isFinishing());
        Intent next = Device.nextStarted();
        assertEquals(PermissionActivity.class.getName(), next.getComponent().getClassName());
        // The "class" extra names the screen that PermissionActivity opens once permissions are
        // granted. The bars screen sends 2 here, while PermissionTest passes 3 and gets
        // MainKnobActivity.
        assertEquals(2, next.getIntExtra("class", 0));
    }
}
