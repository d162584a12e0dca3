package it.brivivik.volumeacefree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

/**
 * Starts LockServicePro again after it was destroyed ("restart", sent by its onDestroy) and after
 * an app upgrade, while a lock or widget updating is on.
 */
public class ReceiverOnUpgrade extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Any other action is ignored.
		if (!"it.brivivik.volumeacefree.restart".equals(action)
				&& !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
			return;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// All three settings default to false, so the service starts only once one of them has
		// been switched on. startForegroundService obliges the service to call startForeground
		// promptly.
		if (prefs.getBoolean("lock_ring", false)
				|| prefs.getBoolean("lock_media", false)
				|| prefs.getBoolean("keep_widget_updated", false)) {
			ContextCompat.startForegroundService(context, new Intent(context, LockServicePro.class));
		}
	}
}
