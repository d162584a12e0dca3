package it.brivivik.volumeacefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherOpensTheBarsScreen() {
        Device.grantAll();
        assertTrue(Settings.System.canWrite(Device.app()));
        Intent launch = Device.launcherIntent();
        assertEquals(VolumeAceFree.class.getName(), launch.getComponent().getClassName());
        ActivityController<VolumeAceFree> controller = Robolectric.buildActivity(VolumeAceFree.class, launch).setup();
        VolumeAceFree activity = controller.get();
        assertTrue(!activity.isFinishing());
        assertNotNull(activity.findViewById(R.id.mainlayout));
    }
}
