/*
 * Stand-in for the JPush push SDK (cn.jpush.android.api.JPushInterface), which cannot be had here.
 * There is no push service to register with: init only marks the SDK as started.
 */
package cn.jpush.android.api;

import android.content.Context;

public final class JPushInterface {
	private static boolean sDebug;
	private static boolean sStarted;

	public static void setDebugMode(boolean debug) {
		sDebug = debug;
	}

	public static void init(Context context) {
		sStarted = true;
	}
}
