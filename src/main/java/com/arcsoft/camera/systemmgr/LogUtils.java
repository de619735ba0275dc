package com.arcsoft.camera.systemmgr;

import android.util.Log;

/**
 * Log of the camera module. The level is a bit as in com.arcsoft.show.utils.LogUtils: 0x01
 * verbose, 0x02 debug, 0x04 info, 0x08 warn, 0x10 error.
 */
public class LogUtils {
	private static final String TAG = "ArcCamera";

	public static void LOG(int level, String msg) {
		int priority;
		switch (level) {
		case 0x01:
			priority = Log.VERBOSE;
			break;
		case 0x02:
			priority = Log.DEBUG;
			break;
		case 0x08:
			priority = Log.WARN;
			break;
		case 0x10:
			priority = Log.ERROR;
			break;
		default:
			priority = Log.INFO;
			break;
		}
		Log.println(priority, TAG, msg);
	}
}
