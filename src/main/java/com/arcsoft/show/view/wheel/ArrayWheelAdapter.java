/*
 * Exposes a list to a WheelView, converting items to text only when asked.
 */
package com.arcsoft.show.view.wheel;

import android.content.Context;

import java.util.List;

/**
 * The items of a list, each shown by its toString().
 */
public class ArrayWheelAdapter<T> implements WheelAdapter {
	private List<T> mItems;

	public ArrayWheelAdapter(Context context, List<T> items) {
		mItems = items;
	}

	@Override
	public int getItemsCount() {
		return mItems.size();
	}

	@Override
	public String getItem(int index) {
		// An index outside the list, like a null item, yields null.
		if (index < 0 || index >= mItems.size()) {
			return null;
		}
		T item = mItems.get(index);
		return item != null ? item.toString() : null;
	}
}
