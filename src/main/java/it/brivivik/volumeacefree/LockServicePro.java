/*
 * Keeps the ringer mode and the ring and music volumes fixed while the service runs, and can also
 * notify three widget classes when volumes change. onStartCommand records the current ringer mode
 * and six stream volumes as the baseline, then posts VolumeWatcher. VolumeWatcher re-runs every
 * 2.5 seconds on the handler created in onCreate, and either restores locked values or adopts new
 * ones. The public static fields are shared with other classes, which may rewrite the locked
 * values or pause the checks while the service is alive. onDestroy ends the loop by nulling the
 * handler, then sends a restart broadcast.
 */
package it.brivivik.volumeacefree;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

public class LockServicePro extends Service {

	// these contain the real "locked" volumes
	public static int ringVolume;
	public static int musicVolume;
	/**
	 * Ringer mode the watcher restores when lockRing is set. MyReceiver writes its next cycled
	 * mode here before changing the ringer, so the watcher keeps that change instead of undoing
	 * it.
	 */
	public static int savedRingerMode;

	/**
	 * Last seen volumes of streams that are never locked. The watcher compares them only when
	 * widgetUpdates is on, to decide whether to broadcast.
	 */
	int notificationVolume;
	int alarmVolume;
	int voiceCallVolume;
	int systemVolume;

	public static boolean isRunning = false; // are we running?
	/**
	 * While true, each watcher pass skips every check but still reschedules itself, so clearing
	 * the flag resumes locking without restarting the service.
	 */
	public static boolean volumeCheckPaused = false; // are we paused

	private boolean lockRing; // lock ringer
	private boolean lockMedia; // lock media
	private boolean widgetUpdates;

	/**
	 * A string resource id reused as the notification id. startForeground needs a non-zero id, and
	 * resource ids are non-zero.
	 */
	private int notificationId = R.string.lock_volume; // id of the foreground notification
	private Handler handler; // used to run the volume-check loop
	private AudioManager audioManager; // we change volumes via the AudioManager
	private SharedPreferences prefs; // we access the preferences

	@Override
	public IBinder onBind(Intent intent) {
		// This is a started-only service; returning null refuses any binding.
		return null;
	}

	@Override
	public void onCreate() {
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// The handler uses the main looper because onCreate runs on the main thread.
		// onStartCommand posts the watcher to it, and onDestroy nulls it to end the loop.
		handler = new Handler();
		isRunning = true;

		// Entering the foreground at creation is required when the service is launched through
		// startForegroundService, as MyReceiver does at boot. onStartCommand may remove this
		// notification later.
		startForegroundNotification();
	}

	/**
	 * Re-reads the lock flags and builds the ongoing notification. With neither lock on it shows
	 * the app name and a generic text; otherwise the text lists the locked streams, so with both
	 * on it reads the ringer text, " & ", then the music text.
	 */
	private void startForegroundNotification() {
		lockRing = prefs.getBoolean("lock_ring", false);
		lockMedia = prefs.getBoolean("lock_media", false);
		widgetUpdates = prefs.getBoolean("keep_widget_updated", false);

		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(this);
		StringBuilder sbVis = new StringBuilder();
		String titleVis;
		String textVis;
		int iconStatus;

		if (!lockRing && !lockMedia) {
			textVis = (String) getString(R.string.prefs_kwu);
			iconStatus = R.drawable.ic_menu_view;
			titleVis = getString(R.string.app_name);

		} else {
			titleVis = (String) getString(R.string.lock_volume);

			if (sharedPref.getBoolean("lock_ring", false))
				sbVis.append(getString(R.string.volume_ringer));
			if (sharedPref.getBoolean("lock_ring", false)
					&& sharedPref.getBoolean("lock_media", false))
				sbVis.append(" & ");
			if (sharedPref.getBoolean("lock_media", false))
				sbVis.append((String) getString(R.string.volume_music));

			textVis = sbVis.toString();
			iconStatus = R.drawable.ic_vlock;
		}

		String appName = getString(R.string.app_name);
		long when = System.currentTimeMillis();
		Intent notificationIntent = new Intent(this, Preferences.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		new NotificationChannelHelper(getApplicationContext(), "VA01");
		NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "VA01");

		builder.setContentIntent(contentIntent);
		builder.setSmallIcon(iconStatus);
		builder.setTicker(appName);
		builder.setContentTitle(titleVis);
		builder.setContentText(textVis);
		builder.setWhen(when);

		// On API 16 to 25 priority decides how visible the status icon is, and minimum priority is
		// used unless lock_notifIcon asks for the icon. From API 26 the channel's importance
		// applies instead.
		if(Build.VERSION.SDK_INT > 15 && Build.VERSION.SDK_INT < 26) {
			if (!sharedPref.getBoolean("lock_notifIcon", false)) {
				builder.setPriority(Notification.PRIORITY_MIN);
			}
		}

		Notification notificationNew = builder.build();
		// Plain assignment keeps only the ongoing flag and replaces any flags the builder set.
		notificationNew.flags = Notification.FLAG_ONGOING_EVENT;
		startForeground(notificationId, notificationNew);

	}

	@Override
	public void onDestroy() {
		stopForeground(true);

		// removeCallbacks drops the queued pass, and the null handler stops any pass that still
		// runs from rescheduling.
		if (handler != null)
			handler.removeCallbacks(volumeWatcher);
		handler = null;
		isRunning = false;
		volumeCheckPaused = false;

		super.onDestroy();

		// An explicit broadcast with a custom action goes to ReceiverOnUpgrade after teardown,
		// every time the service is destroyed.
		Intent broadcastIntent = new Intent(this, ReceiverOnUpgrade.class);
		broadcastIntent.setAction("it.brivivik.volumeacefree.restart");
		sendBroadcast(broadcastIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Flags are re-read on each start, so preference changes take effect when the service is
		// started again.
		lockRing = prefs.getBoolean("lock_ring", false);
		lockMedia = prefs.getBoolean("lock_media", false);
		widgetUpdates = prefs.getBoolean("keep_widget_updated", false);

		// The current values become the new locked baseline. For example, if ring is at 5 at
		// start, any later ring change is reset to 5 while lockRing is true.
		ringVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
		musicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		notificationVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		alarmVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
		voiceCallVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		systemVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);

		savedRingerMode = audioManager.getRingerMode();

		// Posts the first pass right away; every later pass reschedules itself.
		handler.post(volumeWatcher);
		volumeCheckPaused = false;

		// Without lock_notifIcon, the notification from onCreate is removed and the service goes
		// on as a plain started service. Otherwise the notification is rebuilt to match the
		// current flags.
		if (!prefs.getBoolean("lock_notifIcon", false)) {
			stopForeground(true);
		} else {
			startForegroundNotification();
		}

		// we set to "sticky", eg: if we are killed, the system should try to
		// re-create us ASAP
		return START_STICKY;
	}

	/*
	 * Here we do our checks at regular intervals. We check the ringer mode and
	 * streams volume, and fix eventual changes to these.
	 */
	class VolumeWatcher implements Runnable {
		/**
		 * Each call is one pass. Ringer mode, ring and music are restored when their lock is on,
		 * or else adopted as the new baseline if widgetUpdates is on. With neither flag, the
		 * baseline goes stale and the difference is ignored on every pass.
		 */
		public void run() {

			if(!volumeCheckPaused) {
				boolean sendBroadcast = false;

				int ringerMode = audioManager.getRingerMode();

				if (ringerMode != savedRingerMode) {
					if (lockRing) {
						audioManager.setRingerMode(savedRingerMode);
					} else if (widgetUpdates) {
						savedRingerMode = audioManager.getRingerMode();
						sendBroadcast = true;
					}
				}

				// Example: the baseline is 5 and the user lowers ring to 3. With lockRing it is
				// set back to 5 within about 2.5 seconds, and flag 0 shows no volume UI. With only
				// widgetUpdates, the baseline becomes 3 and the widgets are told.
				if (ringVolume != audioManager
						.getStreamVolume(AudioManager.STREAM_RING)) {
					if (lockRing) {
						audioManager.setStreamVolume(AudioManager.STREAM_RING,
								ringVolume, 0);
					} else if (widgetUpdates) {
						ringVolume = audioManager
								.getStreamVolume(AudioManager.STREAM_RING);
						sendBroadcast = true;

					}
				}

				if (musicVolume != audioManager
						.getStreamVolume(AudioManager.STREAM_MUSIC)) {
					if (lockMedia) {
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
								musicVolume, 0);
					} else if (widgetUpdates) {
						musicVolume = audioManager
								.getStreamVolume(AudioManager.STREAM_MUSIC);
						sendBroadcast = true;
					}
				}

				// The remaining four streams are only watched, never locked, and only when widget
				// updates are on.
				if (widgetUpdates) {

					if (notificationVolume != audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION)) {
						notificationVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
						sendBroadcast = true;
					}
					if (alarmVolume != audioManager.getStreamVolume(AudioManager.STREAM_ALARM)) {
						alarmVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
						sendBroadcast = true;
					}
					if (voiceCallVolume != audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)) {
						voiceCallVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
						sendBroadcast = true;
					}
					if (systemVolume != audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM)) {
						systemVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
						sendBroadcast = true;
					}
				}

				// The same intent is retargeted to each widget class in turn, so three explicit
				// broadcasts go out.
				if (sendBroadcast) {
					// if we are here, the widgets need to be updated
					Intent intent = new Intent("it.brivivik.volumeacefree.VOLUME_CHANGED");

					intent.setClass(getApplicationContext(), bWidget.class);
					sendBroadcast(intent);

					intent.setClass(getApplicationContext(), mWidget.class);
					sendBroadcast(intent);

					intent.setClass(getApplicationContext(), sWidget.class);
					sendBroadcast(intent);
				}

			}

			// Rescheduling continues even while paused, and stops only once onDestroy has nulled
			// the handler.
			if (handler != null)
				handler.postDelayed(this, 2500);
		}
	}

	/**
	 * Created with the instance, so it exists before onCreate and onStartCommand post it.
	 */
	private VolumeWatcher volumeWatcher = new VolumeWatcher();
}
