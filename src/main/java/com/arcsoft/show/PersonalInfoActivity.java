/*
 * Shows and edits the signed-in user's profile, using the UserInfo cached in Config as the local
 * copy and RPCClient for server calls. onCreate builds the title bar, click routing, two hidden
 * bottom pickers (a birth-date wheel and a state/city wheel read from a plist raw resource) and a
 * cancellable progress dialog. It then fills the labels from the cache and asks the server for
 * fresh data. Edits go out in two ways: child activities, which trigger a reload when they return
 * RESULT_OK, and picker confirm buttons, which send the whole cached profile with the picked
 * values swapped in. onRequest reloads after a successful update, and the get-info reply rewrites
 * the cache and redraws the labels. mRequestId holds the newest request so that cancelling the
 * dialog can cancel it; logout sends a device-token update and, on OK, clears the cached user and
 * finishes with RESULT_LOGOUT.
 */
package com.arcsoft.show;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.arcsoft.show.server.ErrorCode;
import com.arcsoft.show.server.RPCClient;
import com.arcsoft.show.server.RequestCode;
import com.arcsoft.show.server.data.GetUserInfoByIdParam;
import com.arcsoft.show.server.data.GetUserInfoByIdRes;
import com.arcsoft.show.server.data.UpdateDeviceTokenParam;
import com.arcsoft.show.server.data.UpdateUserProfileParam;
import com.arcsoft.show.server.data.UserInfo;
import com.arcsoft.show.sns.api.Util;
import com.arcsoft.show.view.wheel.ArrayWheelAdapter;
import com.arcsoft.show.view.wheel.NumericWheelAdapter;
import com.arcsoft.show.view.wheel.OnWheelChangedListener;
import com.arcsoft.show.view.wheel.WheelView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PersonalInfoActivity extends BaseActivity implements RPCClient.OnRequestListener, View.OnClickListener,
		DialogInterface.OnCancelListener {

	/**
	 * Fallback used by showWheelDate when the cached birthday is null or empty; splitting on "-"
	 * gives three parts, so year 1990 maps to year-wheel index 70.
	 */
	private static final String DEFAULT_BIRTHDAY = "1990-1-1";
	/**
	 * Months with 31 days, kept as strings because the wheels' 1-based month numbers are compared
	 * with String.valueOf through list_big and list_little; February is the case in neither list.
	 */
	private String[] months_big = new String[] { "1", "3", "5", "7", "8", "10", "12" };
	private String[] months_little = new String[] { "4", "6", "9", "11" }; 
	/**
	 * Range of the year wheel. A wheel index is year minus START_YEAR, so 1990 is index 70, and
	 * the confirm listener adds START_YEAR back.
	 */
	private static int START_YEAR = 1920, END_YEAR = 2020;
	/**
	 * One dialog is shared by every request here; its cancel callback is this activity's onCancel,
	 * which cancels the request in mRequestId.
	 */
	private ProgressDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_info);

		setTitleBar();
		setListeners();
		setWheelDate();
		setWheelLocation();
		setProgressDialog();
		loadFromLocal();
		loadFromServer();
	}

	private void setTitleBar() {
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getString(R.string.info));
		title.setTextColor(getResources().getColor(R.color.text_main));
	}

	/**
	 * Sends a profile update in which every field comes from the cached UserInfo and only the
	 * birthday is replaced by the wheel selection, so the other fields go back to the server
	 * unchanged.
	 */
	private View.OnClickListener mWheelDateConfirmListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			hideWheelDate();
			if (!dialog.isShowing()) {
				dialog.show();
			}
			UpdateUserProfileParam param = new UpdateUserProfileParam();
			Config config = Config.getInstance();
			UserInfo info = config.getUserInfo();
			param.setUserid(info.mUserID);
			param.setUsername(info.mUserName);
			param.setAccessToken(info.mAccessToken);
			param.setSex(info.mSex);
			param.setCountry(info.mCountry);
			param.setState(info.mState);
			param.setCity(info.mCity);
			param.setRegion(info.mRegion);
			param.setAddress(info.mAddress);
			param.setZipcode(info.mZipcode);
			param.setMoblie(info.mMoblie);
			param.setBirthday(info.mBirthday);
			param.setQQ(info.mQQ);

			// Java evaluates this from left to right, so the year index and START_YEAR are added
			// as ints before any string joining happens. Parts are not zero-padded, for example
			// indexes 70, 0, 0 give "1990-1-1".
			String birth = wv_year.getCurrentItem() + START_YEAR + "-" + (wv_month.getCurrentItem() + 1) + "-"
					+ (wv_day.getCurrentItem() + 1);
			param.setBirthday(birth);
			// The reply arrives in onRequest as UPDATE_USER_PROFILE; storing the id lets a dialog
			// cancel abort this request.
			mRequestId = RPCClient.getInstance().updateUserProfile(param, PersonalInfoActivity.this);
		}
	};

	private View.OnClickListener mWheelDateCancelListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			hideWheelDate();
		}
	};

	/**
	 * Works like the date confirm listener, but replaces state and city with the names under the
	 * two location wheels.
	 */
	private View.OnClickListener mWheelLocationConfirmListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			hideWheelLocation();
			if (!dialog.isShowing()) {
				dialog.show();
			}
			UpdateUserProfileParam param = new UpdateUserProfileParam();
			Config config = Config.getInstance();
			UserInfo info = config.getUserInfo();
			param.setUserid(info.mUserID);
			param.setUsername(info.mUserName);
			param.setAccessToken(info.mAccessToken);
			param.setSex(info.mSex);
			param.setCountry(info.mCountry);
			param.setState(info.mState);
			param.setCity(info.mCity);
			param.setRegion(info.mRegion);
			param.setAddress(info.mAddress);
			param.setZipcode(info.mZipcode);
			param.setMoblie(info.mMoblie);
			param.setBirthday(info.mBirthday);
			param.setQQ(info.mQQ);

			// mStates and mCities are parallel lists, so the state wheel's index also selects that
			// state's city list, and the city wheel's index picks a name inside it.
			String state = mStates.get(wv_state.getCurrentItem());
			String city = mCities.get(wv_state.getCurrentItem()).get(wv_city.getCurrentItem());
			param.setState(state);
			param.setCity(city);
			mRequestId = RPCClient.getInstance().updateUserProfile(param, PersonalInfoActivity.this);
		}
	};

	private View.OnClickListener mWheelLocationCancelListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			hideWheelLocation();
		}
	};

	/**
	 * Every profile row, back and logout are routed to this activity's onClick, which switches on
	 * the view id.
	 */
	private void setListeners() {
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.change_nickname).setOnClickListener(this);
		findViewById(R.id.change_sex).setOnClickListener(this);
		findViewById(R.id.change_birth).setOnClickListener(this);
		findViewById(R.id.change_location).setOnClickListener(this);
		findViewById(R.id.change_mobile).setOnClickListener(this);
		findViewById(R.id.change_qq).setOnClickListener(this);
		findViewById(R.id.info_logout).setOnClickListener(this);
	}

	/**
	 * Fills the labels from the cached UserInfo. A null or empty value shows the un_written
	 * placeholder, and sex "1" shows male while any other value, null included, shows female.
	 */
	private void loadFromLocal() {
		String male = getString(R.string.info_male);
		String female = getString(R.string.info_female);
		Config config = Config.getInstance();
		UserInfo info = config.getUserInfo();

		((TextView) findViewById(R.id.info_nickname)).setText(info.mUserName != null && info.mUserName.length() != 0 ? info.mUserName : getString(R.string.un_written));
		((TextView) findViewById(R.id.info_sex)).setText(info.mSex != null && info.mSex.equals("1") ? male : female);
		String birthday = info.mBirthday;
		// Cuts a time part after the first space, for example "1990-1-1 00:00:00" becomes
		// "1990-1-1". After the cut, a null birthday or one shorter than 6 characters shows the
		// placeholder.
		if (birthday != null && birthday.length() > 8 && birthday.contains(" ")) {
			birthday = birthday.substring(0, birthday.indexOf(" "));
		}
		((TextView) findViewById(R.id.info_birth)).setText(birthday == null || birthday.length() < 6 ? getString(R.string.un_written) : birthday);

		((TextView) findViewById(R.id.info_location)).setText(info.mState != null && info.mState.length() != 0 ? (info.mState + " " + info.mCity) : getString(R.string.un_written));
		((TextView) findViewById(R.id.info_mobile)).setText(info.mMoblie != null && info.mMoblie.length() != 0 ? info.mMoblie : getString(R.string.un_written));
		((TextView) findViewById(R.id.info_qq)).setText(info.mQQ != null && info.mQQ.length() != 0 ? info.mQQ : getString(R.string.un_written));
	}
	
	/**
	 * The back key can cancel the dialog but a touch outside cannot; either way a cancel reaches
	 * onCancel rather than only closing the dialog.
	 */
	private void setProgressDialog(){
		dialog = new ProgressDialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setMessage(getString(R.string.loading));
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(this);
	}

	/**
	 * Shows the dialog unless it is already up and requests the user by id and access token. The
	 * GET_USER_INFO_BY_ID branch of onRequest dismisses the dialog and redraws the labels.
	 */
	private void loadFromServer() {
		if (!dialog.isShowing()) {
			dialog.show();
		}
		GetUserInfoByIdParam param = new GetUserInfoByIdParam();
		Config config = Config.getInstance();
		param.setAccessToken(config.getUserInfo().mAccessToken);
		param.setUserid(config.getUserInfo().mUserID);
		mRequestId = RPCClient.getInstance().getUserInfoByID(param, this);
	}

	/**
	 * Id of the newest request. Each new request overwrites it, so onCancel can only cancel the
	 * latest one.
	 */
	private int mRequestId;

	/**
	 * Text fields open ChangeTextInfoActivity with a REQUEST_TYPE_KEY extra naming the field.
	 * Every child uses request code 0 because onActivityResult ignores the code.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.change_nickname: {
			Intent intent = new Intent(this, ChangeTextInfoActivity.class);
			intent.putExtra("REQUEST_TYPE_KEY", ChangeTextInfoActivity.REQ_CHANGE_NICK_NAME);
			startActivityForResult(intent, 0);
			break;
		}
		case R.id.change_sex: {
			Intent intent = new Intent(this, ChangeSexActivity.class);
			startActivityForResult(intent, 0);
			break;
		}
		case R.id.change_birth:
			showWheelDate();
			break;
		case R.id.change_location:
			showWheelLocation();
			break;
		case R.id.change_mobile: {
			Intent intent = new Intent(this, ChangeTextInfoActivity.class);
			intent.putExtra("REQUEST_TYPE_KEY", ChangeTextInfoActivity.REQ_CHANGE_MOBILE_NUM);
			startActivityForResult(intent, 0);
			break;
		}
		case R.id.change_qq: {
			Intent intent = new Intent(this, ChangeTextInfoActivity.class);
			intent.putExtra("REQUEST_TYPE_KEY", ChangeTextInfoActivity.REQ_CHANGE_QQ_NUM);
			startActivityForResult(intent, 0);
			break;
		}
		// Logout registers the IMEI as device token with flag 0 and the app's version name. If the
		// package lookup fails, the version stays "". The dialog stays up until the
		// UPDATE_DEVICE_TOKEN reply.
		case R.id.info_logout: {
			dialog.show();
			String imei  = Util.getImei(this );
			UserInfo info = Config.getInstance().getUserInfo();
			UpdateDeviceTokenParam param = new UpdateDeviceTokenParam();
			String versionName = "";
			try {
				PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				versionName = packageInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			param.setVersion(versionName);
			param.setAccess_token(info.mAccessToken);
			param.setUserid(info.mUserID);
			param.setDevicetoken( imei );
			param.setFlag( 0 );
			mRequestId = RPCClient.getInstance().updateDeviceToken( param , this );
			break;
		}
		default:
			break;
		}
	}

	/**
	 * A child that saved a change returns RESULT_OK; the screen then reloads from the server
	 * instead of reading the returned intent.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			loadFromServer();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Filled once by setWheelLocation from the plist: state names, and at the same index that
	 * state's city names.
	 */
	private ArrayList<String> mStates = new ArrayList<String>();
	private ArrayList<ArrayList<String>> mCities = new ArrayList<ArrayList<String>>();
	/**
	 * Starts at the current time and gives the date the birth wheel opens at; the wheel listeners
	 * write the picked fields back into it.
	 */
	private Calendar mCalendar = Calendar.getInstance();
	private final List<String> list_big = Arrays.asList(months_big);
	private final List<String> list_little = Arrays.asList(months_little);

	private WheelView wv_year, wv_month, wv_day;
	private LinearLayout mWheelDate;

	/**
	 * Builds the birth-date picker with cyclic year, month and day wheels set to today. The number
	 * of days comes from the month lists and the leap rule: divisible by 4 but not by 100, or
	 * divisible by 400, so 2000 is a leap year and 1900 is not.
	 */
	private void setWheelDate() {

		int year = mCalendar.get(Calendar.YEAR);
		int month = mCalendar.get(Calendar.MONTH);
		int day = mCalendar.get(Calendar.DAY_OF_MONTH);

		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mWheelDate = (LinearLayout) mInflater.inflate(R.layout.wheel_birth, null);
		mWheelDate.setClickable(true);
		wv_year = (WheelView) mWheelDate.findViewById(R.id.wheel_year);
		wv_year.setAdapter(new NumericWheelAdapter(PersonalInfoActivity.this, START_YEAR, END_YEAR, getString(R.string.format_year)));
		wv_year.setCyclic(true);
		wv_year.setCurrentItem(year - START_YEAR);
		wv_month = (WheelView) mWheelDate.findViewById(R.id.wheel_month);
		wv_month.setAdapter(new NumericWheelAdapter(PersonalInfoActivity.this, 1, 12, getString(R.string.format_month)));
		wv_month.setCyclic(true);
		wv_month.setCurrentItem(month);
		wv_day = (WheelView) mWheelDate.findViewById(R.id.wheel_day);
		wv_day.setCyclic(true);
		if (list_big.contains(String.valueOf(month + 1))) {
			wv_day.setAdapter(new NumericWheelAdapter(PersonalInfoActivity.this, 1, 31, getString(R.string.format_day)));
		} else if (list_little.contains(String.valueOf(month + 1))) {
			wv_day.setAdapter(new NumericWheelAdapter(PersonalInfoActivity.this, 1, 30, getString(R.string.format_day)));
		} else {
			// 闰年
			if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0)
				wv_day.setAdapter(new NumericWheelAdapter(PersonalInfoActivity.this, 1, 29, getString(R.string.format_day)));
			else
				wv_day.setAdapter(new NumericWheelAdapter(PersonalInfoActivity.this, 1, 28, getString(R.string.format_day)));
		}
		// Day wheel items run from 1, so day 15 is index 14.
		wv_day.setCurrentItem(day - 1);

		Button confirm = (Button) mWheelDate.findViewById(R.id.wheel_confirm);
		Button cancel = (Button) mWheelDate.findViewById(R.id.wheel_cancel);
		confirm.setOnClickListener(mWheelDateConfirmListener);
		cancel.setOnClickListener(mWheelDateCancelListener);

		// Rebuilds the day wheel for the selected month and the new year. If the day wheel was on
		// the last item of its old list, it moves to the new last item so the month end stays
		// selected. For example, 29 Feb 2000 (index 28) becomes index 27, 28 Feb, after switching
		// to 2001.
		OnWheelChangedListener wheelListener_year = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				int year_num = newValue + START_YEAR;
				// 判断大小月及是否闰年,用来确定"日"的数据
				if (list_big.contains(String.valueOf(wv_month.getCurrentItem() + 1))) {
					if (wv_day.getCurrentItem() == wv_day.getAdapter().getItemsCount() - 1) {
						wv_day.setAdapter(new NumericWheelAdapter(PersonalInfoActivity.this, 1, 31, getString(R.string.format_day)));
						wv_day.setCurrentItem(30);
					} else {
						wv_day.setAdapter(new NumericWheelAdapter(PersonalInfoActivity.this, 1, 31, getString(R.string.format_day)));
					}
				} else if (list_little.contains(String.valueOf(wv_month.getCurrentItem() + 1))) {
					if (wv_day.getCurrentItem() == wv_day.getAdapter().getItemsCount() - 1) {
						wv_day.setAdapter(new NumericWheelAdapter(PersonalInfoActivity.this, 1, 30, getString(R.string.format_day)));
						wv_day.setCurrentItem(29);
					} else {
						wv_day.setAdapter(new NumericWheelAdapter(PersonalInfoActivity.this, 1, 30, getString(R.string.format_day)));
					}
				} else {
					if ((year_num % 4 == 0 && year_num % 100 != 0) || year_num % 400 == 0) {
						if (wv_day.getCurrentItem() == wv_day.getAdapter().getItemsCount() - 1) {
							wv_day.setAdapter(new NumericWheelAdapter(PersonalInfoActivity.this, 1, 29, getString(R.string.format_day)));
							wv_day.setCurrentItem(28);
						} else {
							wv_day.setAdapter(new NumericWheelAdapter(PersonalInfoActivity.this, 1, 29, getString(R.string.format_day)));
						}
					} else {
						if (wv_day.getCurrentItem() == wv_day.getAdapter().getItemsCount() - 1) {
							wv_day.setAdapter(new NumericWheelAdapter(PersonalInfoActivity.this, 1, 28, getString(R.string.format_day)));
							wv_day.setCurrentItem(27);
						} else {
							wv_day.setAdapter(new NumericWheelAdapter(PersonalInfoActivity.this, 1, 28, getString(R.string.format_day)));
						}
					}
				}
				mCalendar.set(Calendar.YEAR, year_num);
			}
		};
		// Same rebuild as the year listener, keyed on the new month and the year under the year
		// wheel. For example, 31 Jan (last of 31) switched to February in a common year selects
		// index 27, the 28th.
		OnWheelChangedListener wheelListener_month = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				int month_num = newValue + 1;

				// 判断大小月及是否闰年,用来确定"日"的数据
				if (list_big.contains(String.valueOf(month_num))) {
					if (wv_day.getCurrentItem() == wv_day.getAdapter().getItemsCount() - 1) {
						wv_day.setAdapter(new NumericWheelAdapter(PersonalInfoActivity.this, 1, 31, getString(R.string.format_day)));
						wv_day.setCurrentItem(30);
					} else {
						wv_day.setAdapter(new NumericWheelAdapter(PersonalInfoActivity.this, 1, 31, getString(R.string.format_day)));
					}
				} else if (list_little.contains(String.valueOf(month_num))) {
					if (wv_day.getCurrentItem() == wv_day.getAdapter().getItemsCount() - 1) {
						wv_day.setAdapter(new NumericWheelAdapter(PersonalInfoActivity.this, 1, 30, getString(R.string.format_day)));
						wv_day.setCurrentItem(29);
					} else {
						wv_day.setAdapter(new NumericWheelAdapter(PersonalInfoActivity.this, 1, 30, getString(R.string.format_day)));
					}
				} else {
					if (((wv_year.getCurrentItem() + START_YEAR) % 4 == 0 && (wv_year.getCurrentItem() + START_YEAR) % 100 != 0)
							|| (wv_year.getCurrentItem() + START_YEAR) % 400 == 0) {
						if (wv_day.getCurrentItem() == wv_day.getAdapter().getItemsCount() - 1) {
							wv_day.setAdapter(new NumericWheelAdapter(PersonalInfoActivity.this, 1, 29, getString(R.string.format_day)));
							wv_day.setCurrentItem(28);
						} else {
							wv_day.setAdapter(new NumericWheelAdapter(PersonalInfoActivity.this, 1, 29, getString(R.string.format_day)));
						}
					} else {
						if (wv_day.getCurrentItem() == wv_day.getAdapter().getItemsCount() - 1) {
							wv_day.setAdapter(new NumericWheelAdapter(PersonalInfoActivity.this, 1, 28, getString(R.string.format_day)));
							wv_day.setCurrentItem(27);
						} else {
							wv_day.setAdapter(new NumericWheelAdapter(PersonalInfoActivity.this, 1, 28, getString(R.string.format_day)));
						}
					}
				}

				mCalendar.set(Calendar.MONTH, month_num);
			}
		};
		// Records the picked day in mCalendar; day_num is the 1-based day, so index 0 is day 1.
		OnWheelChangedListener wheelListener_day = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				int day_num = newValue + 1;
				if (day_num == 1)
					wv_day.setCurrentItem(newValue);
				mCalendar.set(Calendar.DAY_OF_MONTH, day_num);
			}
		};
		// No listener is registered yet while the initial items above are set, so those setup
		// selections never reach the listeners.
		wv_year.addChangingListener(wheelListener_year);
		wv_month.addChangingListener(wheelListener_month);
		wv_day.addChangingListener(wheelListener_day);

		// The picker is laid over the bottom of info_root at full width and starts invisible until
		// showWheelDate slides it in.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		((RelativeLayout) findViewById(R.id.info_root)).addView(mWheelDate, lp);
		mWheelDate.setVisibility(View.INVISIBLE);
	}

	private WheelView wv_state, wv_city;

	private LinearLayout mWheelLocation;

	/**
	 * Reads the raw plist with PlistHandler. The root array holds maps with a "State" name and a
	 * "Cities" list of maps keyed "city". Parser and IO exceptions are printed and the picker is
	 * still built from whatever was read.
	 */
	private void setWheelLocation() {

		try {
			SAXParserFactory factorys = SAXParserFactory.newInstance();
			SAXParser saxparser = factorys.newSAXParser();
			PlistHandler plistHandler = new PlistHandler();
			InputStream stream = getResources().openRawResource(R.raw.provincesandcities);
			InputSource is = new InputSource(stream);
			saxparser.parse(is, plistHandler);
			stream.close();
			ArrayList<Object> rootArray = (ArrayList<Object>) plistHandler.getArrayResult();
			for (int index = 0; index < rootArray.size(); index++) {
				HashMap<String, Object> h = (HashMap<String, Object>) rootArray.get(index);
				String p = (String) h.get("State");
				mStates.add(p);
				ArrayList<String> city = new ArrayList<String>();
				ArrayList<Object> c = (ArrayList<Object>) h.get("Cities");
				for (int i = 0; i < c.size(); i++) {
					HashMap<String, Object> s = (HashMap<String, Object>) c.get(i);
					city.add((String) s.get("city"));
				}
				mCities.add(city);
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mWheelLocation = (LinearLayout) inflater.inflate(R.layout.wheel_location, null);
		mWheelLocation.setClickable(true);

		wv_state = (WheelView) mWheelLocation.findViewById(R.id.wheel_state);
		// The state wheel does not wrap and starts on the first state, and the city wheel starts
		// with that state's cities, so both indexes agree from the start.
		wv_state.setAdapter(new ArrayWheelAdapter(PersonalInfoActivity.this, mStates));
		wv_state.setCyclic(false);
		wv_state.setCurrentItem(0);
		wv_city = (WheelView) mWheelLocation.findViewById(R.id.wheel_city);
		wv_city.setAdapter(new ArrayWheelAdapter(PersonalInfoActivity.this, mCities.get(0)));
		wv_city.setCyclic(false);
		wv_city.setCurrentItem(0);

		Button confirm = (Button) mWheelLocation.findViewById(R.id.wheel_confirm);
		Button cancel = (Button) mWheelLocation.findViewById(R.id.wheel_cancel);
		confirm.setOnClickListener(mWheelLocationConfirmListener);
		cancel.setOnClickListener(mWheelLocationCancelListener);

		// A new state swaps in its city list and resets the city to the first entry, which keeps
		// the city index valid for mCities.get(state) in the confirm listener.
		OnWheelChangedListener wheelListener_state = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				wv_city.setAdapter(new ArrayWheelAdapter(PersonalInfoActivity.this, mCities.get(newValue)));
				wv_city.setCurrentItem(0);
			}
		};
		wv_state.addChangingListener(wheelListener_state);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		((RelativeLayout) findViewById(R.id.info_root)).addView(mWheelLocation, lp);
		mWheelLocation.setVisibility(View.INVISIBLE);
	}

	/**
	 * Visibility flags let each picker hide the other before it opens, and let onStop close
	 * whichever is open.
	 */
	private boolean mIsWheelDateShown = false;
	private boolean mIsWheelLocationShown = false;

	/**
	 * Preselects the cached birthday. The text before the first space is split on "-", for example
	 * "1985-7-20 00:00:00" gives year index 65, month index 6 and day index 19. Without exactly
	 * three parts, the wheels keep their previous positions.
	 */
	private void showWheelDate() {
		mIsWheelDateShown = true;
		if (mIsWheelLocationShown) {
			hideWheelLocation();
		}

		Config config = Config.getInstance();
		UserInfo info = config.getUserInfo();
		String[] data = null;
		if (info.mBirthday != null && !info.mBirthday.equals("")) {
			String[] birth = info.mBirthday.split(" ");
			data = birth[0].split("\\-");
		} else {
			data = DEFAULT_BIRTHDAY.split("\\-");
		}
		if (data.length == 3) {
			wv_year.setCurrentItem(Integer.parseInt(data[0]) - START_YEAR);
			wv_month.setCurrentItem(Integer.parseInt(data[1]) - 1);
			wv_day.setCurrentItem(Integer.parseInt(data[2]) - 1);
		}

		mWheelDate.setVisibility(View.VISIBLE);
		// Slides the panel up from one of its own heights below its place to rest, over 200 ms.
		TranslateAnimation mShowAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0.0f);
		mShowAnimation.setDuration(200);
		mWheelDate.startAnimation(mShowAnimation);
	}

	/**
	 * Hiding uses GONE with no animation, and it happens before any update request is sent.
	 */
	private void hideWheelDate() {
		mIsWheelDateShown = false;
		mWheelDate.setVisibility(View.GONE);
	}

	/**
	 * Preselects the cached state and city only when both are non-empty and both are found in the
	 * plist lists; otherwise the wheels keep their last positions. The state is set before the
	 * city so the city index refers to the chosen state's list.
	 */
	private void showWheelLocation() {
		mIsWheelLocationShown = true;
		if (mIsWheelDateShown)
			hideWheelDate();

		Config config = Config.getInstance();
		UserInfo info = config.getUserInfo();
		if (info.mState != null && !info.mState.equals("") && info.mCity != null && !info.mCity.equals("")) {
			int stateIndex = mStates.indexOf(info.mState);
			if (stateIndex > -1) {
				int cityIndex = mCities.get(stateIndex).indexOf(info.mCity);
				if (cityIndex > -1) {
					wv_state.setCurrentItem(stateIndex);
					wv_city.setCurrentItem(cityIndex);
				}
			}
		}

		mWheelLocation.setVisibility(View.VISIBLE);
		TranslateAnimation mShowAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0.0f);
		mShowAnimation.setDuration(200);
		mWheelLocation.startAnimation(mShowAnimation);
	}

	private void hideWheelLocation() {
		mIsWheelLocationShown = false;
		mWheelLocation.setVisibility(View.GONE);
	}

	/**
	 * Closes any open picker when the activity stops, so it is not still open when the user
	 * returns.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (mIsWheelLocationShown)
			hideWheelLocation();
		if (mIsWheelDateShown)
			hideWheelDate();
	}

	/**
	 * Results of ErrorCode.CANCEL are dropped entirely. The profile and get-info branches post
	 * their work to the UI thread, while the device-token branch runs on the thread that delivered
	 * the callback.
	 */
	@Override
	public void onRequest(final int result, final int requestCode, int requestId, final Object obj) {
		if (result != ErrorCode.CANCEL) {
			switch (requestCode) {
			case RequestCode.UPDATE_USER_PROFILE:
				runOnUiThread(new Runnable() {
					public void run() {
						// After a successful update the dialog stays up while loadFromServer
						// fetches the new profile. On failure it is dismissed, and an error is
						// shown only for network errors or timeouts.
						if (result == ErrorCode.REQUEST_SUCCESS) {
							loadFromServer();
							Utils.showTipInfo(PersonalInfoActivity.this, getString(R.string.info_update_success));
						} else {
							if(dialog.isShowing()) {
								dialog.dismiss();
							}
							if (result == ErrorCode.NETWORK_ERROR || result == ErrorCode.NETWORK_TIMEOUT) {
								Utils.showError(PersonalInfoActivity.this, result);
							}
						}
					}
				});
				break;
			case RequestCode.GET_USER_INFO_BY_ID:
				runOnUiThread(new Runnable() {
					public void run() {
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
						if (result == ErrorCode.REQUEST_SUCCESS) {
							GetUserInfoByIdRes res = (GetUserInfoByIdRes) obj;
							Config config = Config.getInstance();
							UserInfo info = config.getUserInfo();
							// A missing cache entry is replaced by a new UserInfo. The access
							// token and region are not taken from this reply, so an existing entry
							// keeps its cached values for them.
							if (info == null) {
								info = new UserInfo();
							}
							info.mUserID = Integer.parseInt(res.getUserid());
							info.mEmail = res.getEmail();
							info.mUserName = res.getUsername();
							info.mSex = res.getSex();
							info.mCountry = res.getCountry();
							info.mState = res.getState();
							info.mCity = res.getCity();
							info.mAddress = res.getAddress();
							info.mZipcode = res.getZipcode();
							info.mMoblie = res.getMobile();
							info.mBirthday = res.getBirthday();
							info.mQQ = res.getQQ();
							Config.getInstance().setUserInfo(info);
							loadFromLocal();
						} else {
							Utils.showError(PersonalInfoActivity.this, result);
						}
					}
				});
				break;
			case RequestCode.UPDATE_DEVICE_TOKEN:
			{
				if(dialog.isShowing()) {
					dialog.dismiss();
				}
				// Only ErrorCode.OK clears the cached user and returns RESULT_LOGOUT to the
				// caller. Any other result leaves the screen open with the dialog closed.
				if(result == ErrorCode.OK) {
					Config.getInstance().removeUserInfo();
					setResult(SettingActivity.RESULT_LOGOUT);
					finish();
				}
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * The parameter hides the dialog field. Cancelling the dialog also cancels the newest request,
	 * and any reply reported as ErrorCode.CANCEL is ignored by onRequest.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		dialog.dismiss();
		RPCClient.getInstance().cancel(mRequestId);
	}
}
