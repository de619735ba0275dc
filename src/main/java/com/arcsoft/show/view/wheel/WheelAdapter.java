package com.arcsoft.show.view.wheel;

/**
 * The items a WheelView shows.
 */
public interface WheelAdapter {
	public int getItemsCount();

	public String getItem(int index);
}
