package com.arcsoft.show.view.wheel;

import android.content.Context;

/**
 * The numbers min..max, each written with format (for example "%d" followed by a unit).
 */
public class NumericWheelAdapter implements WheelAdapter {
	private int mMin;
	private int mMax;
	private String mFormat;

	public NumericWheelAdapter(Context context, int min, int max, String format) {
		mMin = min;
		mMax = max;
		mFormat = format;
	}

	@Override
	public int getItemsCount() {
		return mMax - mMin + 1;
	}

	@Override
	public String getItem(int index) {
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		int value = mMin + index;
		return mFormat != null ? String.format(mFormat, value) : Integer.toString(value);
	}
}
