package it.brivivik.volumeacefree;

import android.media.AudioManager;

/**
 * LockService's periodic check: puts the locked ring and media volumes and the ringer mode back,
 * then checks again while the service runs.
 */
class VolumeChecker implements Runnable {
	private static final long INTERVAL = 1500;
	private final LockService service;

	VolumeChecker(LockService service) {
		this.service = service;
	}

	@Override
	public void run() {
		// A null handler means the service has stopped. Returning without posting again ends the
		// loop.
		if (service.handler == null) {
			return;
		}
		AudioManager audioManager = service.audioManager;
		if (service.lockRingEnabled) {
			// Each value is checked first, so the system settings are written only when they have
			// drifted from the locked values.
			if (audioManager.getRingerMode() != service.ringerMode) {
				audioManager.setRingerMode(service.ringerMode);
			}
			if (audioManager.getStreamVolume(AudioManager.STREAM_RING) != service.ringVolume) {
				audioManager.setStreamVolume(AudioManager.STREAM_RING, service.ringVolume, 0);
			}
		}
		if (service.lockMediaEnabled
				&& audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != service.musicVolume) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, service.musicVolume, 0);
		}
		// Runs again every 1500 ms for as long as the handler stays set.
		service.handler.postDelayed(this, INTERVAL);
	}
}
