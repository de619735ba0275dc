/*
 * Converts dip to whole pixels, rounding half up.
 */
package com.arcsoft.show.utils;

import android.content.Context;

public class PxDpTransformer {
	public static int dip2px(Context context, float dip) {
		// For example, 3 dip at density 1.5 gives 4.5, and adding 0.5 before truncating gives 5.
		return (int) (UnitUtil.dipToPx(context, dip) + 0.5f);
	}
}
