package it.brivivik.volumeacefree;

/**
 * Each callback receives the knob's current value, except onEnabledChanged, which gets the enabled
 * flag.
 */
public interface KnobChangeListener {
	public void onValueChanged(int value);
	public void onEnabledChanged(boolean enabled);
	
	public void onStart(int value);
	public void onStop(int value);
}
