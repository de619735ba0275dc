package com.arcsoft.show.view.wheel;

/**
 * Called, synchronously, each time the current item of a wheel changes.
 */
public interface OnWheelChangedListener {
	public void onChanged(WheelView wheel, int oldValue, int newValue);
}
