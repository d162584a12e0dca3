/*
 * Each start reads the "lock_ring" and "lock_media" flags and records the current ring volume,
 * media volume and ringer mode. It then posts a VolumeChecker built with this service to a
 * Handler, to run after 1500 ms. The static running flag is set after that posting and cleared in
 * onDestroy, which also removes the pending checker. Binding returns null.
 */
package it.brivivik.volumeacefree;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

public class LockService extends Service {

	/**
	 * Static, so other classes can read it without a reference to the service.
	 */
	public static boolean running = false;
	Handler handler;

	boolean lockRingEnabled;
	boolean lockMediaEnabled;

	AudioManager audioManager;
	/**
	 * Snapshot values, refreshed on every onStart.
	 */
	int ringVolume;
	int musicVolume;
	int ringerMode;

	@Override
	public void onCreate() {
		super.onCreate();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (handler != null)
			handler.removeCallbacks(volumeChecker);
		// Nulling the handler lets a repeated onDestroy skip removeCallbacks.
		handler = null;
		running = false;

	}

	@Override
	public void onStart(Intent intent, int startid) {
		super.onStart(intent, startid);

		// IMPORTANT: we need to get the prefernces WITHIN this methos
		// otherwise the service must be killed/restartede to get the updated
		// values

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		lockRingEnabled = prefs.getBoolean("lock_ring", false);
		lockMediaEnabled = prefs.getBoolean("lock_media", false);

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		ringVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
		musicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		ringerMode = audioManager.getRingerMode();

		handler = new Handler();
		handler.postDelayed(volumeChecker, 1500);

		running = true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * A field initializer, so it is built when the service object is constructed, before onCreate
	 * or onStart.
	 */
	private VolumeChecker volumeChecker = new VolumeChecker(this);

}
