/*
 * Checks the three services that StartActivity schedules with AlarmManager. alarm() fires the
 * alarm whose PendingIntent targets a service and returns the intent that the service is started
 * with. run() builds the service with that intent and idles until it stops itself. The outcomes
 * are read from default SharedPreferences, the notification manager, the application's broadcasts
 * and the analytics content provider, with helpers shared from StartActivityJobsTest.
 */
package com.arcsoft.show;

import static com.arcsoft.show.StartActivityJobsTest.click;
import static com.arcsoft.show.StartActivityJobsTest.download;
import static com.arcsoft.show.StartActivityJobsTest.home;
import static com.arcsoft.show.StartActivityJobsTest.tap;
import static com.arcsoft.show.StartActivityJobsTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;

import com.arcsoft.provider.AnalyticsProvider;
import com.arcsoft.show.server.data.UserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The services StartActivity's alarms start: update check, messages, usage analytics. */
@RunWith(RobolectricTestRunner.class)
public class HomeServicesTest {
	@Before
	public void setUp() {
		TestBackend.start();
		// Every test runs with the test backend up and external storage reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** The intent StartActivity's alarm for the service starts it with, when the alarm goes off. */
	private static Intent alarm(Activity a, Class<? extends Service> service) {
		AlarmManager am = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
		// The first alarm whose saved intent names the service's class is fired; if none matches,
		// the test fails.
		for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
			if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(service.getName())) {
				shadowOf(am).fireAlarm(alarm);
				// Firing the alarm only records a service start, so the intent is taken from the
				// application's started services.
				return shadowOf(a.getApplication()).getNextStartedService();
			}
		}
		throw new AssertionError("no alarm for " + service);
	}

	/** Runs the service as Android would for the intent, until it stops itself. */
	private static void run(Class<? extends Service> service, Intent intent) {
		// startCommand(0, 1) passes flags 0 and start id 1.
		Service s = Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
		waitUntil(() -> shadowOf(s).isStoppedBySelf());
	}

	private static List<AlertDialog> shown(String title) {
		List<AlertDialog> found = new ArrayList<AlertDialog>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// String.valueOf turns a null title into "null" instead of throwing, so dialogs
			// without a title are simply skipped.
			if (d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
				found.add((AlertDialog) d);
			}
		}
		return found;
	}

	@Test
	public void updateFromTheAlarmShowsTheBadgeAndPromptsOnceADay() throws Exception {
		StartActivity a = home();
		run(UpdateService.class, alarm(a, UpdateService.class));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
		int funs = prefs.getInt(StartActivity.SHARED_KEY_UPDATE_FUN_CONT, 0);
		assertTrue(funs > 0);
		// The stored list is "&"-joined, with one entry for each counted feature.
		assertEquals(funs, prefs.getString(StartActivity.SHARED_KEY_UPDATE_FUN_LIST, "").split("&").length);

		// A look at AiGou's offer meanwhile doesn't take the prompt's place: it comes 8 s after the start.
		tap(a, R.id.ibtnGotoAiGou);
		// The negative button closes the AiGou dialog without taking up its offer.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
		String title = a.getString(R.string.update_title);
		assertEquals(1, shown(title).size());
		AlertDialog prompt = shown(title).get(0);
		String version = prefs.getString(StartActivity.SHARED_KEY_UPDATE_NEW_VERSION, null);
		// The message starts with "v" and the new version, then a line break and a numbered list
		// beginning "1.".
		assertTrue(shadowOf(prompt).getMessage().toString().startsWith("v" + version + "\n1."));
		assertEquals(View.VISIBLE, a.findViewById(R.id.ivNew).getVisibility());
		click(prompt, AlertDialog.BUTTON_POSITIVE);
		// The positive button starts a download of the APK URL that the update check stored.
		assertNotNull(download(a, prefs.getString(StartActivity.SHARED_KEY_UPDATE_APK_URL, null)));

		// Within the day another start shows the badge and no prompt; a day later it prompts again.
		StartActivity b = home();
		ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, b.findViewById(R.id.ivNew).getVisibility());
		assertEquals(1, shown(title).size());
		long shownAt = prefs.getLong(StartActivity.SHARED_KEY_CHECK_UPDATE_SHOW_DIALOG_TIME, 0);
		// The stored shown time goes back 25 × 3600 × 1000 = 90,000,000 ms, more than a day, so
		// the next start prompts again.
		prefs.edit().putLong(StartActivity.SHARED_KEY_CHECK_UPDATE_SHOW_DIALOG_TIME, shownAt - 25 * 3600 * 1000L).commit();
		home();
		assertEquals(2, shown(title).size());
	}

	@Test
	public void messagesFromTheAlarmAreToldOnce() {
		UserInfo me = new UserInfo();
		me.mUserID = 5;
		me.mAccessToken = "token5";
		// The signed-in user's id and token are what the message alarm's intent carries.
		Config.getInstance().setUserInfo(me);
		StartActivity a = home();
		Intent intent = alarm(a, MessageService.class);
		assertEquals(5, intent.getIntExtra("MsgParamsUserID", 0));
		assertEquals("token5", intent.getStringExtra("MsgParamsUserToken"));
		run(MessageService.class, intent);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
		int notRead = prefs.getInt(StartActivity.SHARED_KEY_NOT_READ_MSG, 0);
		assertTrue(notRead > 0);
		assertTrue(prefs.getInt(StartActivity.SHARED_KEY_LAST_READ_MSG_DB_ID, 0) > 0);
		List<Notification> told = shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, told.size());
		assertEquals(a.getString(R.string.msg_notification_title), told.get(0).extras.getString(Notification.EXTRA_TITLE));
		// Exactly one new-message broadcast has gone out so far.
		assertEquals(1, broadcasts(a, notRead));

		// The next run finds nothing newer than the last one seen.
		run(MessageService.class, intent);
		// The second run leaves the unread count as it was and sends no further broadcast.
		assertEquals(notRead, prefs.getInt(StartActivity.SHARED_KEY_NOT_READ_MSG, 0));
		assertEquals(1, broadcasts(a, notRead));
	}

	/** The broadcasts of new messages sent so far, each checked to carry that many messages. */
	private static int broadcasts(Activity a, int messages) {
		int count = 0;
		for (Intent sent : shadowOf(a.getApplication()).getBroadcastIntents()) {
			if (StartActivity.RECEIVER_MESSAGE_ACTION.equals(sent.getAction())) {
				assertEquals(messages, sent.getStringArrayListExtra("NewMessage").size());
				count++;
			}
		}
		return count;
	}

	@Test
	public void analyticsSendsTheClosedSessionsAndKeepsTheOpenOne() {
		ActivityController<StartActivity> c = Robolectric.buildActivity(StartActivity.class).setup();
		// Two minutes away close the first session; the return opens the next one.
		c.pause();
		SharedPreferences sp = c.get().getSharedPreferences("analytics", 0);
		// The last time is kept as a string of milliseconds; taking 120000 ms off makes the pause
		// look two minutes long, so the resume closes one session and opens another, which gives
		// two rows.
		long pausedAt = Long.parseLong(sp.getString("analytics_last_time", null)) - 120000;
		sp.edit().putString("analytics_last_time", String.valueOf(pausedAt)).commit();
		c.resume();
		assertEquals(2, closes(c.get()).length);

		run(AnalyticsService.class, alarm(c.get(), AnalyticsService.class));
		long[] left = closes(c.get());
		assertEquals(1, left.length);
		// The open session's close value is -1; the service sends the closed row and removes it.
		assertEquals(-1, left[0]);
	}

	private static long[] closes(Activity a) {
		// Rows come ordered by _id, oldest session first.
		Cursor cursor = a.getContentResolver().query(AnalyticsProvider.AnalyticsUri.CONTENT_URI, new String[] { "close" }, null, null, "_id");
		long[] closes = new long[cursor.getCount()];
		for (int i = 0; cursor.moveToNext(); i++) {
			closes[i] = cursor.getLong(0);
		}
		cursor.close();
		return closes;
	}
}
