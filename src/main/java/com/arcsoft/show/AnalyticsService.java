package com.arcsoft.show;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// TODO(issue 4): shell; completed with the home-screen jobs.
public class AnalyticsService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
