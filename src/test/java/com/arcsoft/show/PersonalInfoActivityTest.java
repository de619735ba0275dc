/*
 * Robolectric tests of the profile screen, each starting from a user that setUp signs in through
 * TestUser and that Config stores. Most tests build the screen with open(), which runs it to
 * resumed and idles until the progress dialog closes, so the server's reply is on screen before
 * any check. The birthday and location tests drive WheelView pickers with setCurrentItem or a
 * synthetic drag, confirm, then idle until the saved text shows on screen and in Config. The last
 * test reaches the screen through SettingActivity to check the logout result code and the settings
 * row it restores.
 */
package com.arcsoft.show;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.arcsoft.show.server.data.UserInfo;
import com.arcsoft.show.view.wheel.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PersonalInfoActivityTest {
	/**
	 * The signed-in user from setUp; tests change its fields and store it with Config before the
	 * screen is opened.
	 */
	private UserInfo mUser;

	@Before
	public void setUp() throws Exception {
		mUser = TestUser.signIn();
	}

	/**
	 * Reads the current text of the TextView with this id; the cast throws if the view is of
	 * another type.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Casts the view with this id to WheelView, used for both the date and the location pickers.
	 */
	private static WheelView wheel(Activity a, int id) {
		return (WheelView) a.findViewById(id);
	}

	/** Opens the profile and waits for the server's copy (GetUserInfoByID) under the progress dialog. */
	/** A slow drag, too slow to fling. */
	private static void drag(View v, float dy) {
		// All three events share the down time t; the move and up are stamped 1000 and 2000 ms
		// later, so the finger covers dy pixels over a whole second, a speed too low to count as a
		// fling.
		long t = SystemClock.uptimeMillis();
		// The gesture starts at (10, 100) and only y changes afterwards, so the wheel sees a
		// purely vertical drag of dy.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 10, 100 + dy, 0));
		// The up event sits where the move ended, so lifting the finger adds no distance.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 10, 100 + dy, 0));
	}

	private Activity open() throws Exception {
		// setup() runs create, start, resume and visible, which sends the profile request;
		// idleUntil then runs tasks until the latest dialog is no longer showing.
		Activity a = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
		TestPictures.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		return a;
	}

	@Test
	public void showsTheStoredProfileThenTheServers() throws Exception {
		mUser.mUserName = "Stored name";
		mUser.mMoblie = "13800000000";
		Config.getInstance().setUserInfo(mUser);
		// Only create() runs here, so the two asserts below see what the screen filled from Config
		// before start and resume.
		org.robolectric.android.controller.ActivityController<PersonalInfoActivity> c = Robolectric.buildActivity(PersonalInfoActivity.class).create();
		Activity a = c.get();
		assertEquals("Stored name", text(a, R.id.info_nickname));
		assertEquals("13800000000", text(a, R.id.info_mobile));
		// Finishing the lifecycle lets the profile request run; once the dialog closes, the
		// nickname must differ from the stored one and equal what Config now holds, so the reply
		// was also written back to Config.
		c.start().resume().visible();
		TestPictures.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertNotEquals("Stored name", text(a, R.id.info_nickname));
		assertEquals(Config.getInstance().getUserInfo().mUserName, text(a, R.id.info_nickname));
	}

	@Test
	public void aRefusedTokenShowsItsError() throws Exception {
		// The backend does not accept this access token, so opening the screen must end with the
		// access_token_error toast.
		mUser.mAccessToken = "expired";
		Config.getInstance().setUserInfo(mUser);
		Activity a = open();
		assertEquals(a.getString(R.string.access_token_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void birthdayIsSavedAsTheWheelsShowIt() throws Exception {
		Activity a = open();
		a.findViewById(R.id.change_birth).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.wheel_year).getVisibility());
		// Year items count from 1920, so item 80 is 2000, a leap year.
		wheel(a, R.id.wheel_year).setCurrentItem(2000 - 1920);
		// January is item 0, the start for the drag below; with a display density of 1.0 that drag
		// is -36 pixels, and the negative sign moves the finger up.
		wheel(a, R.id.wheel_month).setCurrentItem(0);
		// The user drags the month wheel up by one item (two text heights): January turns to February.
		drag(wheel(a, R.id.wheel_month), -2 * 18 * a.getResources().getDisplayMetrics().density);
		assertEquals(1, wheel(a, R.id.wheel_month).getCurrentItem());
		// Day items count from 0 for the 1st, so item 28 is the 29th, which only exists because
		// February 2000 has 29 days.
		wheel(a, R.id.wheel_day).setCurrentItem(28);
		a.findViewById(R.id.wheel_confirm).performClick();
		// The birth row must read year-month-day without zero padding, and Config must hold that
		// same string afterwards.
		TestPictures.idleUntil(() -> text(a, R.id.info_birth).equals("2000-2-29"));
		assertEquals("2000-2-29", Config.getInstance().getUserInfo().mBirthday);
	}

	@Test
	public void daysFollowTheMonthAndLeapYear() throws Exception {
		Activity a = open();
		a.findViewById(R.id.change_birth).performClick();
		WheelView year = wheel(a, R.id.wheel_year), month = wheel(a, R.id.wheel_month), day = wheel(a, R.id.wheel_day);
		year.setCurrentItem(2000 - 1920);
		month.setCurrentItem(0);
		// Item 30 is 31 January, the last day of a 31-day month.
		day.setCurrentItem(30);
		month.setCurrentItem(1);
		// The last day stays the last day: 31 January becomes 29 February in a leap year.
		assertEquals(29, day.getAdapter().getItemsCount());
		assertEquals(28, day.getCurrentItem());
		// 2001 is not a leap year, so February drops to 28 items.
		year.setCurrentItem(2001 - 1920);
		assertEquals(28, day.getAdapter().getItemsCount());
		day.setCurrentItem(10);
		// Item 3 is April, which has 30 days; day 11 (item 10) still fits, so the selection stays
		// where it was.
		month.setCurrentItem(3);
		assertEquals(30, day.getAdapter().getItemsCount());
		assertEquals(10, day.getCurrentItem());
		// Item 6 is July, a 31-day month.
		month.setCurrentItem(6);
		assertEquals(31, day.getAdapter().getItemsCount());
		// The year wheel runs 1920 to 2020 and wraps around.
		year.setCurrentItem(2021 - 1920);
		// 2021 - 1920 is 101, one past the last item 100 (2020), so the wrapping wheel lands on
		// item 0, the year 1920.
		assertEquals(0, year.getCurrentItem());
	}

	@Test
	public void locationIsPickedFromThePlistAndSaved() throws Exception {
		Activity a = open();
		a.findViewById(R.id.change_location).performClick();
		WheelView state = wheel(a, R.id.wheel_state), city = wheel(a, R.id.wheel_city);
		// Item 2 of the state list must be Guangdong, and picking it must load a city list of four
		// entries.
		state.setCurrentItem(2);
		assertEquals("Guangdong", state.getAdapter().getItem(2));
		assertEquals(4, city.getAdapter().getItemsCount());
		city.setCurrentItem(1);
		// Both panels hold a wheel_confirm: this one is the location panel's.
		((View) city.getParent().getParent()).findViewById(R.id.wheel_confirm).performClick();
		// The confirmed pair is shown as state and city joined by one space; the test idles until
		// the save has reached the row.
		TestPictures.idleUntil(() -> text(a, R.id.info_location).equals("Guangdong Shenzhen"));
		// Changing the state moves the city wheel back to item 0 and reloads its list for the new
		// state, starting with Dongcheng for state 0.
		state.setCurrentItem(0);
		assertEquals(0, city.getCurrentItem());
		assertEquals("Dongcheng", city.getAdapter().getItem(0));
		// Opened again, the wheels start on the stored state and city.
		Activity again = open();
		again.findViewById(R.id.change_location).performClick();
		// Indices 2 and 1 are the saved Guangdong and Shenzhen, so a new activity reads the stored
		// location back into the wheels.
		assertEquals(2, wheel(again, R.id.wheel_state).getCurrentItem());
		assertEquals(1, wheel(again, R.id.wheel_city).getCurrentItem());
	}

	@Test
	public void logoutRemovesTheUserAndSettingsShowsTheLoginLabel() throws Exception {
		Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		settings.findViewById(R.id.setting_login).performClick();
		Intent intent = shadowOf(settings).getNextStartedActivityForResult().intent;
		// The profile is built from the exact intent SettingActivity started, so it runs with the
		// extras the settings row sends.
		Activity a = Robolectric.buildActivity(PersonalInfoActivity.class, intent).setup().get();
		TestPictures.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		a.findViewById(R.id.info_logout).performClick();
		// The test idles until the screen is finishing, then checks that it returned RESULT_LOGOUT
		// and that Config no longer reports a login.
		TestPictures.idleUntil(a::isFinishing);
		assertEquals(SettingActivity.RESULT_LOGOUT, shadowOf(a).getResultCode());
		assertFalse(Config.getInstance().isLogin());
		// Robolectric does not pass one activity's result to another, so the result is delivered
		// to settings by hand; the row must then show the login label again.
		shadowOf(settings).receiveResult(intent, SettingActivity.RESULT_LOGOUT, null);
		assertEquals(settings.getString(R.string.setting_login), text(settings, R.id.setting_user_info));
	}
}
