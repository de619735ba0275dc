/*
 * Reads the closed session rows in id order and sends them in one AnalyticsParam, together with
 * the stored screen resolution and dpi, through RPCClient. When the send succeeds, it deletes the
 * closed rows up to the highest id it read. The service stops itself after the reply, whether or
 * not the send worked, and stops at once when there is nothing to send.
 */
package com.arcsoft.show;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.arcsoft.provider.AnalyticsProvider;
import com.arcsoft.show.server.ErrorCode;
import com.arcsoft.show.server.RPCClient;
import com.arcsoft.show.server.RPCClient.OnRequestListener;
import com.arcsoft.show.server.data.AnalyticsParam;

import java.util.ArrayList;
import java.util.List;

/**
 * Started by StartActivity's alarm every two hours: sends the closed usage sessions that
 * BaseActivity recorded in AnalyticsProvider through ArcsoftTrack, and deletes the rows it sent once
 * the server has them. The open session (close == -1) stays, as BaseActivity closes it later.
 */
public class AnalyticsService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		List<AnalyticsParam.Session> sessions = new ArrayList<AnalyticsParam.Session>();
		// Because the rows are sorted by _id, this ends as the largest id that was sent.
		long lastId = 0;
		// The -1 is bound as an argument, so the open session row is left out.
		Cursor c = getContentResolver().query(AnalyticsProvider.AnalyticsUri.CONTENT_URI, null, "close <> ?",
				new String[] { "-1" }, "_id");
		if (c != null) {
			while (c.moveToNext()) {
				AnalyticsParam.Session session = new AnalyticsParam.Session();
				session.open = c.getLong(c.getColumnIndex("open"));
				session.close = c.getLong(c.getColumnIndex("close"));
				sessions.add(session);
				lastId = c.getLong(c.getColumnIndex("_id"));
			}
			c.close();
		}
		if (sessions.isEmpty()) {
			// START_NOT_STICKY means the system does not restart the service if it is killed. The
			// next alarm starts it again.
			stopSelf();
			return START_NOT_STICKY;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		AnalyticsParam param = new AnalyticsParam();
		param.setSessions(sessions);
		param.setResolution(prefs.getString("resolution", null));
		param.setDpi(prefs.getInt("dpi", 0));
		// Final, so the callback can use it as a bind argument for the delete.
		final String sentId = String.valueOf(lastId);
		RPCClient.getInstance().sendAnalytics(param, new OnRequestListener() {
			@Override
			public void onRequest(int result, int requestCode, int requestId, Object obj) {
				if (result == ErrorCode.REQUEST_SUCCESS) {
					// Rows added after the query have larger ids and stay for the next run.
					getContentResolver().delete(AnalyticsProvider.AnalyticsUri.CONTENT_URI, "_id <= ? AND close <> ?",
							new String[] { sentId, "-1" });
				}
				// The service also stops after a failed send, and those rows are sent again on the
				// next start.
				stopSelf();
			}
		});
		return START_NOT_STICKY;
	}
}
