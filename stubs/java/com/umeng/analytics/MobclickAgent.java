/*
 * Stand-in for the Umeng analytics SDK (com.umeng.analytics.MobclickAgent), which cannot be had here.
 * It only tracks which screen is in front instead of reporting page times to Umeng's service.
 */
package com.umeng.analytics;

import android.content.Context;

public final class MobclickAgent {
	private static Context sResumed;

	public static synchronized void onResume(Context context) {
		sResumed = context;
	}

	public static synchronized void onPause(Context context) {
		if (sResumed == context) {
			sResumed = null;
		}
	}
}
