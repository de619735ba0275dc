/*
 * Converts dip to pixels by the display density, unrounded.
 */
package com.arcsoft.show.utils;

import android.content.Context;

public class UnitUtil {
	public static float dipToPx(Context context, float dip) {
		return dip * context.getResources().getDisplayMetrics().density;
	}
}
