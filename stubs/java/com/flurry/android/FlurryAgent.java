/*
 * Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent), which cannot be had here.
 * It keeps the events logged in this process instead of sending them to Flurry's service.
 */
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class FlurryAgent {
	private static final List<String> sEvents = new ArrayList<String>();
	private static int sSessions;

	public static synchronized void onStartSession(Context context, String apiKey) {
		sSessions++;
	}

	public static synchronized void onEndSession(Context context) {
		if (sSessions > 0) {
			sSessions--;
		}
	}

	public static synchronized void logEvent(String eventId) {
		sEvents.add(eventId);
	}

	/** The events logged so far, oldest first. */
	public static synchronized List<String> getLoggedEvents() {
		return new ArrayList<String>(sEvents);
	}
}
