package it.brivivik.volumeacefree;

/**
 * Each callback receives the knob's current level, except onRingtoneRequested, which gets whether
 * the tap was short.
 */
public interface KnobChangeListener {
	public void onVolumeChanged(int volume);
	public void onRingtoneRequested(boolean shortPress);
	
	public void onPreviewRequested(int volume);
	public void onVolumeSet(int volume);
}
