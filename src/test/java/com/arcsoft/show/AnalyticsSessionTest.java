/*
 * Reads the analytics table back through the content resolver, each row as its open and close
 * times, and checks how pause and resume on one screen open, continue and close sessions. A long
 * absence is faked by moving the time kept in the analytics preferences two minutes back.
 */
package com.arcsoft.show;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.database.Cursor;

import com.arcsoft.provider.AnalyticsProvider;
import com.arcsoft.show.display.LotteryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The usage sessions that every screen records through BaseActivity into AnalyticsProvider. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsSessionTest {
	private long[][] sessions(ActivityController<?> c) {
		Cursor cursor = c.get().getContentResolver().query(AnalyticsProvider.AnalyticsUri.CONTENT_URI,
				new String[] { "open", "close" }, null, null, "_id");
		long[][] rows = new long[cursor.getCount()][];
		for (int i = 0; cursor.moveToNext(); i++) {
			rows[i] = new long[] { cursor.getLong(0), cursor.getLong(1) };
		}
		cursor.close();
		return rows;
	}

	@Test
	public void sessionsOpenContinueAndClose() {
		ActivityController<LotteryActivity> c = Robolectric.buildActivity(LotteryActivity.class).setup();
		long[][] rows = sessions(c);
		assertEquals(1, rows.length);
		assertEquals(-1, rows[0][1]);

		// Back within a minute: the same session goes on.
		c.pause().resume();
		rows = sessions(c);
		assertEquals(1, rows.length);
		assertEquals(-1, rows[0][1]);

		// Back after two minutes: the open session closes at the pause, and a new one opens.
		c.pause();
		SharedPreferences sp = c.get().getSharedPreferences("analytics", 0);
		// The stored value is a string of milliseconds; taking off 120000 makes the pause look two
		// minutes old.
		long pausedAt = Long.parseLong(sp.getString("analytics_last_time", null)) - 120000;
		sp.edit().putString("analytics_last_time", String.valueOf(pausedAt)).commit();
		c.resume();
		rows = sessions(c);
		assertEquals(2, rows.length);
		// The first session closes at the faked pause time, not at the real one.
		assertEquals(pausedAt, rows[0][1]);
		assertEquals(-1, rows[1][1]);
		assertTrue(rows[1][0] > pausedAt);
	}
}
