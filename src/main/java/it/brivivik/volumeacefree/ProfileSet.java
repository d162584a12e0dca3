package it.brivivik.volumeacefree;

import android.app.Activity;
import android.os.Bundle;

/**
 * Target of a per-profile shortcut: applies the profile named in the "Profile" extra and closes.
 */
public class ProfileSet extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String name = getIntent().getStringExtra("Profile");
		// The profile is applied only when the extra is present and checkPermissions returns
		// false. finish runs either way, so the activity never stays open.
		if (name != null && !StartupGuard.checkPermissions(this, 0, false)) {
			new ProfileStore(this).applyProfile(name);
		}
		finish();
	}
}
