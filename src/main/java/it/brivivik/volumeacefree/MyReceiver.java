/*
 * Handles three intent actions: advance to the next profile, cycle the ringer mode, and start the
 * lock service at boot when any lock or widget-update preference is on. While a timed profile is
 * active (a positive timedProfileEnd), the first two actions open TimedActivity instead. When the
 * ringer cycles while the lock service runs, the service's static locked values are updated first,
 * so its watcher keeps the new mode rather than reverting it.
 */
package it.brivivik.volumeacefree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

public class MyReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// Every action, including boot, is skipped when StartupGuard reports missing
		// permissions.
		if(StartupGuard.checkPermissions(context, 5, false)) return;
		
		String action = intent.getAction();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// A zero or absent end time means no timed profile; any positive value blocks profile and
		// mode changes.
		boolean isInTimedEvent = prefs.getLong("timedProfileEnd", 0) > 0;
		
		if (action == null)
			return;

		switch (action) {
			case "it.brivivik.volumeacefree.NEXT_PROFILE":
				if (!isInTimedEvent) {
					ProfileStore manager = new ProfileStore(context);
					manager.applyNextProfile(context);
				} else {
					Intent broadcastIntent = new Intent(context,
							TimedActivity.class);
					// A new-task flag is needed to start an activity from a receiver's
					// non-activity context.
					broadcastIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(broadcastIntent);
				}
				break;

			case "it.brivivik.volumeacefree.CICLE_MODE":
				if (!isInTimedEvent) {

					AudioManager audioManager = (AudioManager) context
							.getSystemService(Context.AUDIO_SERVICE);
					Vibrator v = (Vibrator) context
							.getSystemService(Context.VIBRATOR_SERVICE);

					// Cycles silent, vibrate and normal using the ringer constants 0, 1 and 2.
					// Vibrate on a device with no vibrator becomes normal. Normal plus one gives
					// 3, which wraps to silent, or to vibrate on API 21 only.
					int nextModeForced = audioManager.getRingerMode() + 1;
					boolean hasVibrator = v.hasVibrator();

					if (!hasVibrator && nextModeForced == AudioManager.RINGER_MODE_VIBRATE) {
						nextModeForced++;
					}
					if (nextModeForced > AudioManager.RINGER_MODE_NORMAL) {
						if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
							nextModeForced = AudioManager.RINGER_MODE_VIBRATE;
						} else {
							nextModeForced = AudioManager.RINGER_MODE_SILENT;
						}
					}

					// Without this update, the running watcher would find a mode different from
					// its saved one and, with the ringer lock on, set it back within one pass.
					if (LockServicePro.isRunning) {
						LockServicePro.ringVolume = audioManager
								.getStreamVolume(AudioManager.STREAM_RING);
						LockServicePro.musicVolume = audioManager
								.getStreamVolume(AudioManager.STREAM_MUSIC);

						LockServicePro.savedRingerMode = nextModeForced;
					}

					audioManager.setRingerMode(nextModeForced);

					Intent broadcastIntent = new Intent(
							"it.brivivik.volumeacefree.VOLUME_CHANGED");

					broadcastIntent.setClass(context, bWidget.class);
					context.sendBroadcast(broadcastIntent);

					broadcastIntent.setClass(context, mWidget.class);
					context.sendBroadcast(broadcastIntent);

					broadcastIntent.setClass(context, sWidget.class);
					context.sendBroadcast(broadcastIntent);

				} else {
					Intent broadcastIntent = new Intent(context,
							TimedActivity.class);
					broadcastIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(broadcastIntent);
				}
				break;

			case "android.intent.action.BOOT_COMPLETED":
				// The service is not started at boot when all three preferences are off, since its
				// watcher would then neither lock nor broadcast.
				if (prefs.getBoolean("lock_ring", false)
						|| prefs.getBoolean("lock_media", false)
						|| prefs.getBoolean("keep_widget_updated", false)) {

					Intent serviceIntent = new Intent(context,
							LockServicePro.class);
					ContextCompat.startForegroundService(context, serviceIntent);
				}
				break;
		}

	}

}
