/*
 * Sends one message-list request per start and handles the reply in onRequest with this service as
 * listener. The default preferences, whose keys StartActivity owns, hold the id of the newest
 * message already reported and a running unread count; this service only raises both. New message
 * texts go out twice, as a notification that opens StartActivity and as a broadcast, each carrying
 * the same list under "NewMessage". The service stops itself after each reply.
 */
package com.arcsoft.show;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.arcsoft.show.server.ErrorCode;
import com.arcsoft.show.server.RPCClient;
import com.arcsoft.show.server.RPCClient.OnRequestListener;
import com.arcsoft.show.server.data.GetMessageParam;
import com.arcsoft.show.server.data.GetMessageRes;

import java.util.ArrayList;

/**
 * Started by StartActivity's daily alarm: asks the server for the messages and tells the user of
 * those newer than the last one seen (a notification and the broadcast StartActivity registers).
 */
public class MessageService extends Service implements OnRequestListener {
	/**
	 * Fixed id, so a later notification replaces the earlier one instead of stacking.
	 */
	private static final int NOTIFICATION_ID = 1;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		GetMessageParam param = new GetMessageParam();
		// The user id and token are set only when the starter supplied them; otherwise the param
		// goes out without them.
		if (intent != null && intent.hasExtra("MsgParamsUserID")) {
			param.setUserid(intent.getIntExtra("MsgParamsUserID", 0));
			param.setAccess_token(intent.getStringExtra("MsgParamsUserToken"));
		}
		RPCClient.getInstance().getMessageList(param, this);
		// If the process is killed, the system does not restart the service; the next alarm starts
		// a fresh request.
		return START_NOT_STICKY;
	}

	@Override
	public void onRequest(int result, int requestCode, int requestId, Object obj) {
		if (result == ErrorCode.REQUEST_SUCCESS && obj != null && ((GetMessageRes) obj).getList() != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// Example: stored last id 5, reply ids 4, 6 and 9 give the texts of 6 and 9 with
			// newestId 9, so the next run skips them; a stored unread count of 2 becomes 4.
			int lastId = prefs.getInt(StartActivity.SHARED_KEY_LAST_READ_MSG_DB_ID, 0);
			int newestId = lastId;
			ArrayList<String> newMsgs = new ArrayList<String>();
			for (GetMessageRes.Message msg : ((GetMessageRes) obj).getList()) {
				if (msg != null && msg.id > lastId) {
					newMsgs.add(msg.content);
					newestId = Math.max(newestId, msg.id);
				}
			}
			// With nothing newer, neither preference is written and nothing is shown or broadcast.
			if (newMsgs.size() > 0) {
				int notRead = prefs.getInt(StartActivity.SHARED_KEY_NOT_READ_MSG, 0) + newMsgs.size();
				prefs.edit().putInt(StartActivity.SHARED_KEY_LAST_READ_MSG_DB_ID, newestId)
						.putInt(StartActivity.SHARED_KEY_NOT_READ_MSG, notRead).commit();
				notifyNewMessages(newMsgs, notRead);
				Intent broadcast = new Intent(StartActivity.RECEIVER_MESSAGE_ACTION);
				broadcast.putStringArrayListExtra("NewMessage", newMsgs);
				sendBroadcast(broadcast);
			}
		}
		// Reached on every reply, failed or not, so the service never outlives its request.
		stopSelf();
	}

	private void notifyNewMessages(ArrayList<String> newMsgs, int notRead) {
		Intent intent = new Intent(this, StartActivity.class);
		intent.putStringArrayListExtra("NewMessage", newMsgs);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, replacing its extras
		// with the latest list.
		PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// A single new message shows its own text; several show the total unread count, which
		// includes earlier unread messages.
		String text = newMsgs.size() == 1 ? newMsgs.get(0) : getString(R.string.msg_notification_new_message, notRead);
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getString(R.string.msg_notification_title))
				.setContentText(text)
				.setContentIntent(pi)
				.setAutoCancel(true)
				.build();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
	}
}
