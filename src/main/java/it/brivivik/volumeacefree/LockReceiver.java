/*
 * Reacts to three broadcast actions. Boot or START_LOCK starts LockService and, unless the
 * "lock_notifIcon" preference is false (it defaults to true), shows a LockNotification. STOP_LOCK
 * cancels that notification, stops the service, then disables both the service and this receiver
 * in the package manager. Any exception in either branch is swallowed.
 */
package it.brivivik.volumeacefree;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

/**
 * Starts the volume lock on boot or on a START_LOCK broadcast, and stops and
 * disables it on a STOP_LOCK broadcast.
 */

public class LockReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")
				|| intent.getAction().equals("it.brivivik.volumeacefree.START_LOCK")) {
			try {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

				// The service is started before the notification is shown, so the notification is
				// shown only if the start did not throw.
				context.startService(new Intent(context, LockService.class));

				// notification
				if (prefs.getBoolean("lock_notifIcon", true)) {
					LockNotification notification = new LockNotification();
					notification.show(context);
				}
			} catch (Exception e) {
			}
		} else if (intent.getAction().equals("it.brivivik.volumeacefree.STOP_LOCK")) {
			try {

				// notification
				LockNotification notification = new LockNotification();
				notification.cancel(context);

				context.stopService(new Intent(context, LockService.class));

				// The service is stopped first; disabling then stops it and this receiver from
				// being started again until re-enabled, and DONT_KILL_APP keeps the app process
				// alive.
				PackageManager pm = context.getPackageManager();
				pm.setComponentEnabledSetting(new ComponentName(context, LockService.class),
						PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

				pm.setComponentEnabledSetting(new ComponentName(context, LockReceiver.class),
						PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

			} catch (Exception e) {
			}
		}

	}

}
