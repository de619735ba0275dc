/*
 * Hosts a screen with two tabs, weekly and hot, shown as fragments in a ViewPager driven by
 * TabPagerAdapter, plus a back button and a weekly-champion entry with a red dot. onCreate builds
 * the views and then requests the top-show list from RPCClient. onRequest moves the reply onto the
 * UI thread and shows the red dot when the first top-show id differs from the one stored in
 * Config. A tap on the champion entry stores that id and opens ChampionActivity. On first use,
 * initView builds a vote-rules popup that onWindowFocusChanged shows once the window has focus,
 * and activity results are passed on to the tab fragments.
 */
package com.arcsoft.show.display;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.arcsoft.show.BaseActivity;
import com.arcsoft.show.Config;
import com.arcsoft.show.R;
import com.arcsoft.show.server.ErrorCode;
import com.arcsoft.show.server.RPCClient;
import com.arcsoft.show.server.RequestCode;
import com.arcsoft.show.server.data.GetTopShowParam;
import com.arcsoft.show.server.data.GetTopShowRes;
import com.arcsoft.show.server.data.TopShowInfo;
import com.arcsoft.show.widget.TabPagerAdapter;
import com.flurry.android.FlurryAgent;

import java.util.List;

public class SelfshowActivity extends BaseActivity implements
		RPCClient.OnRequestListener {

	private ViewPager mViewPager;
	private TabPagerAdapter mPagerAdapter;

	/**
	 * Blocks a second ChampionActivity launch from repeated taps; onResume clears it, so the entry
	 * works again after returning.
	 */
	private boolean mChampionClicked = false;
	/**
	 * 0 means no top show has been received yet; the champion tap then skips saving an id.
	 */
	private int mTopShowId = 0;
	private PopupWindow pop;
	/**
	 * Preference key; true, which is also the default, means the rules popup has not been
	 * dismissed with its button yet.
	 */
	private final String VOTE_RULE = "vote_rule";
	/**
	 * Ensures the popup is shown on the first focus gain only.
	 */
	private boolean mIsFirstIn=true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selfshow);

		initView();

		GetTopShowParam param = new GetTopShowParam();
		param.setAll("0");
		RPCClient.getInstance().getTopShow(param, this);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		mChampionClicked = false;
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}
	
	@Override
	public void onBackPressed() {
	
	    super.onBackPressed();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Each fragment receives the result once: the current page first, then the rest in index
		// order, skipping the current one.
		if (this.mViewPager != null) {
			int index = mViewPager.getCurrentItem();

			// current page first, then the others
			if (index >= 0 && index < mPagerAdapter.getCount()) {
				Fragment fragment = mPagerAdapter.getFragment(index);
				if (fragment != null) {
					fragment.onActivityResult(requestCode, resultCode, data);
				}
			}
			for (int i = 0; i < mPagerAdapter.getCount(); i++) {
				
				if (index != i) {
					Fragment fragment = mPagerAdapter.getFragment(i);
					if (fragment != null) {
						fragment.onActivityResult(requestCode, resultCode, data);
					}
				}
			}
		}
	}

	private void initView() {

		TextView titleView = (TextView) findViewById(R.id.title);
		if (titleView != null) {
			titleView.setText(R.string.self_show);
		}

		TextView backView = (TextView) findViewById(R.id.btn_back);
		if (backView != null) {
			backView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
					overridePendingTransition(R.anim.slide_in_left,
							R.anim.slide_out_right);
				}
			});
		}

		TextView championView = (TextView) findViewById(R.id.champion_weekly);
		if (championView != null) {
			championView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!mChampionClicked) {
						mChampionClicked = true;
						FlurryAgent.logEvent("ShowWeeks_V3.0");
						findViewById(R.id.red_dot).setVisibility(View.INVISIBLE);
						// Saving the id marks it as seen, so the next onRequest comparison finds
						// it equal and keeps the dot hidden.
						if (mTopShowId != 0) {
							Config.getInstance().setLastTopShow(mTopShowId);
						}
						
						Intent intent = new Intent(SelfshowActivity.this, ChampionActivity.class);
						startActivity(intent);
					}
				}
			});
		}

		final LayoutInflater inflater = LayoutInflater.from(this);
		final TabHost tabHost = (TabHost) findViewById(R.id.tab_host);
		tabHost.setup();

		mViewPager = (ViewPager) findViewById(R.id.pager);
		// One page on each side stays alive, so with two tabs both fragments are kept.
		mViewPager.setOffscreenPageLimit(1);
		mPagerAdapter = new TabPagerAdapter(this, tabHost, mViewPager);

		mPagerAdapter.addTab(
				tabHost.newTabSpec("weekly").setIndicator(
						createTabIndicator(inflater, R.string.weekly_photos)),
				FragmentWeekly.class, null);
		mPagerAdapter.addTab(
				tabHost.newTabSpec("hot").setIndicator(
						createTabIndicator(inflater, R.string.hot_photos)),
				FragmentHot.class, null);

		tabHost.setCurrentTab(0);
		
		// show the vote rules popup until the user dismisses it once
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Missing key reads as true, so a fresh install shows the rules.
		boolean isFirstIn = pref.getBoolean(VOTE_RULE, true);
		if(isFirstIn)
		{	
			View layout=inflater.inflate(R.layout.page_help, null);
			
			// The popup is only built here; showing it needs an attached window, so showAtLocation
			// waits for onWindowFocusChanged.
			pop = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,false);
			pop.setAnimationStyle(R.style.Popup_rule_Animation);
			pop.setOutsideTouchable(false);
			pop.setFocusable(true);
			pop.update();
			
			layout.setFocusable(true);
			layout.setFocusableInTouchMode(true);
			layout.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Back closes the popup without saving the flag, so the rules come back next
					// time; returning false lets the key event go on.
					if (keyCode == KeyEvent.KEYCODE_BACK && pop.isShowing()) {

						pop.dismiss();

					}
					return false;
				}
			});
			
			TextView show_rule = (TextView) layout.findViewById(R.id.show_rule);
			show_rule.setMovementMethod(ScrollingMovementMethod.getInstance());
			Button pop_share_cancle = (Button) layout.findViewById(R.id.pop_share_cancle);
			pop_share_cancle.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					pop.dismiss();
					
					// Only this button stores false, ending the popup for later visits; commit
					// writes the preference before returning.
					pref.edit().putBoolean(VOTE_RULE, false).commit();
				}
			});
		}
		
	}

	private View createTabIndicator(LayoutInflater inflater, int id) {

		LinearLayout indicator = (LinearLayout) inflater.inflate(
				R.layout.selfshow_tab_indicator, null, false);
		((TextView) indicator.findViewById(R.id.title)).setText(id);

		// The weekly tab hides its divider line and icon, and the hot tab shows its icon; any
		// other id keeps the layout's defaults.
		switch (id) {
		case R.string.weekly_photos:
			indicator.findViewById(R.id.line).setVisibility(View.GONE);
			indicator.findViewById(R.id.icon).setVisibility(View.GONE);
			break;
		case R.string.hot_photos:
			indicator.findViewById(R.id.icon).setVisibility(View.VISIBLE);
			break;
		}

		return indicator;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// When pop is null, mIsFirstIn stays true, but nothing is shown on any later focus change
		// either.
		if(hasFocus&&mIsFirstIn)
		{
			if(pop!=null)
			{
				pop.showAtLocation((View) findViewById(R.id.title), Gravity.CENTER, 0, 0);
				mIsFirstIn=false;
			}
			
		}
	}

	@Override
	public void onRequest(final int result, final int requestCode,
			int requestId, final Object obj) {
		
		// Failed requests are ignored, so the dot and mTopShowId stay as they were.
		if (result == ErrorCode.REQUEST_SUCCESS) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					
					switch (requestCode) {
					case RequestCode.GET_TOPSHOW: // top show request
						GetTopShowRes tRes = (GetTopShowRes)obj;
						tRes.URLDecode();
						
						List<TopShowInfo> tsInfoList = tRes.getList();
						// A null or empty list leaves mTopShowId at its old value and the dot
						// untouched.
						if(tsInfoList == null || tsInfoList.size() == 0){
							break;
						}

						int last = Config.getInstance().getLastTopShow();
						mTopShowId = tsInfoList.get(0).getId();
						
						// Example: a stored 12 and a first received id of 13 show the red dot; a
						// stored 13 leaves the dot as it is.
						if (last != mTopShowId) {
							findViewById(R.id.red_dot).setVisibility(View.VISIBLE);
						}
						
						break;
					}
				}

			});
		}
	}
}
