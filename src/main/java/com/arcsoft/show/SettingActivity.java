/*
 * Shows the settings screen: each row opens another screen, the header shows the account name or a
 * sign-in prompt from the shared Config, and a checkbox writes the auto-save flag back to Config.
 * A CacheCleaner works out the cache size as soon as the screen is created and clears the cache on
 * request. Its state callbacks are posted to the UI thread, where they update the size label and
 * the clear button. The header is refreshed in onResume and after the sign-in or personal-info
 * screen returns. An update badge is shown from stored preferences, and the cleaner is cancelled
 * on finish and on destroy.
 */
package com.arcsoft.show;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.arcsoft.show.server.ErrorCode;
import com.arcsoft.show.server.data.UserInfo;
import com.arcsoft.show.utils.CacheCleaner;
import com.arcsoft.show.utils.CacheCleaner7;
import com.flurry.android.FlurryAgent;

/*
 * 功能：设置界面Activity
 */
@SuppressLint("NewApi") public class SettingActivity extends BaseActivity{
	
	private static final String TAG = "SettingActivity";
			
	private TextView mInfoTitle;
	private TextView mUserName;
	
	private RelativeLayout mLogin;
	private RelativeLayout mSnsBind;
	private RelativeLayout mFeedback;
	private RelativeLayout mWeibo;
	private RelativeLayout mWeixin;
	private RelativeLayout mAbout;
	private CheckBox chkAutoSave;

	private Config mConfig;
	
	/**
	 * Request codes passed to startActivityForResult; onActivityResult checks them to know which
	 * screen returned.
	 */
	private static final int ACT_LOG_IN = 1;
	private static final int ACT_INFO = 2;
	
	/**
	 * onActivityResult treats this result code, coming back from the ACT_INFO request, as a logout
	 * and resets the header.
	 */
	public static final int RESULT_LOGOUT = 10;
	
	/**
	 * Built with the activity instance, so the listener exists before onCreate starts a size
	 * computation. Each state change is handed to runOnUiThread because the views it touches may
	 * only be changed on the UI thread.
	 */
	private CacheCleaner mCacheCleaner = new CacheCleaner(new CacheCleaner.OnStateChangeListener() {

		@Override
		public void OnStateChange(final CacheCleaner.CacheCleanerState newState) {
			
			SettingActivity.this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
					switch (newState) {
						
						case Cheaning:
							((TextView) findViewById(R.id.txt_cache_size)).setText(R.string.cleaning);
							break;
							
						case ComputingSize:
							((TextView) findViewById(R.id.txt_cache_size)).setText(R.string.computing);
							break;
							
						// Label is the settings_cache string plus the size to one decimal and
						// "M)", so a size of 12.345 gives "... (12.3M)". The clear button,
						// disabled at BeginClean, is enabled again here.
						case EndComputeSize:
							String text = getString(R.string.settings_cache);

							text += " (";

							float size = mCacheCleaner.getCacheSize();
							
							text += String.format("%.1f", size);
							
							text += "M)";
							
							((TextView) findViewById(R.id.txt_cache_size)).setText(text);
							((TextView) findViewById(R.id.btn_clear_cache)).setEnabled(true);
							break;
							
						case BeginClean:
							((TextView) findViewById(R.id.btn_clear_cache)).setEnabled(false);
							break;
							
						// After a clean the label shows a fixed zero size instead of recomputing
						// it, and the button keeps the disabled state set at BeginClean.
						case CheanEnd:
							String text2 = getString(R.string.settings_cache);
							text2 += " (0.0M)";
							((TextView) findViewById(R.id.txt_cache_size)).setText(text2);
							break;

						default:
							break;
					}
				}
					
			});
			
		}
	
	});

	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle) */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);

		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getString(R.string.setting));
		title.setTextColor(getResources().getColor(R.color.text_main));
		
		TextView back = (TextView) findViewById(R.id.btn_back);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				finish();
			}
		});

		// A CacheCleaner7 clean that is still running is cancelled before this screen starts its
		// own size computation.
		if (CacheCleaner7.isCleaning()) {
			
			CacheCleaner7.cancle();
		}
		
		// Returns at once; progress and the final size arrive through the listener above.
		mCacheCleaner.beginComputeSize();
		
		findViewById(R.id.btn_clear_cache).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				mCacheCleaner.beginClean();
			}
		});
		
		initViews();
		
		checkUpdateTag();
	}
	
	private void initViews() {
		
		mInfoTitle = (TextView) findViewById(R.id.setting_user_info);
		mUserName = (TextView) findViewById(R.id.setting_user_name);
		// Config is a shared singleton; login state, user info and the auto-save flag are all read
		// from it.
		mConfig = Config.getInstance();
		if (mConfig.isLogin()) {

			mInfoTitle.setText(R.string.info);

			UserInfo ui = mConfig.getUserInfo();
			mUserName.setText(ui.mUserName);
			mUserName.setVisibility(View.VISIBLE);
		} 
		else {
			
			mInfoTitle.setText(R.string.setting_login);
			mUserName.setVisibility(View.INVISIBLE);
		}
		
		mSnsBind = (RelativeLayout) findViewById(R.id.setting_sns_bind);
		mSnsBind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingActivity.this, SnsSettingActivity.class);
				SettingActivity.this.startActivity(intent);
			}
		});
		mLogin = (RelativeLayout) findViewById(R.id.setting_login);
		mLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Login state is read at click time, so the row opens personal info or sign-in by
				// the current state. The request code tells onActivityResult how to update the
				// header.
				if (mConfig.isLogin()) {

					FlurryAgent.logEvent("PersonalInformation_V2.0");

					Intent intent = new Intent(SettingActivity.this, PersonalInfoActivity.class);
					startActivityForResult(intent, ACT_INFO);
				}
				else {

					FlurryAgent.logEvent("SignIn_V2.0");

					Intent intent = new Intent(SettingActivity.this, SignInActivity.class);
					startActivityForResult(intent, ACT_LOG_IN);
				}

			}
		});
		
		RelativeLayout cameraFix = (RelativeLayout) findViewById(R.id.setting_camera_fix);
		// Without a front camera the row and its divider are hidden, but the listener below is
		// still attached.
		if (!Utils.hasFrontCamera()) {
			cameraFix.setVisibility(View.GONE);
			findViewById(R.id.setting_camera_fix_divider).setVisibility(View.GONE);
		}
		
		cameraFix.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(SettingActivity.this, CameraFixActivity.class);
				SettingActivity.this.startActivity(intent);
			}
		});

		mFeedback = (RelativeLayout) findViewById(R.id.setting_feedback);
		mFeedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				FlurryAgent.logEvent("Feedback_V2.0");

				Intent intent = new Intent(SettingActivity.this, FeedbackActivity.class);
				SettingActivity.this.startActivity(intent);
			}
		});

		mWeibo = (RelativeLayout) findViewById(R.id.setting_offical_weibo);
		mWeibo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no network an error is shown and no page is opened.
				if (!Utils.isNetworkConnect(SettingActivity.this)) {

					Utils.showError(SettingActivity.this, ErrorCode.NETWORK_ERROR);
				}
				else {
					Intent intent = new Intent(SettingActivity.this, WebActivity.class);
					intent.putExtra("URL", "http://social.example/official");
					intent.putExtra("TITLE", getString(R.string.weibo));
					SettingActivity.this.startActivity(intent);
				}
			}
		});
		
		mWeixin = (RelativeLayout) findViewById(R.id.setting_offical_weixin);
		mWeixin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				FlurryAgent.logEvent("WeiXin_v3.0");
				
				if (!Utils.isNetworkConnect(SettingActivity.this)) {

					Utils.showError(SettingActivity.this, ErrorCode.NETWORK_ERROR);
				}
				else {
					Intent it = new Intent(SettingActivity.this, ConcernWeixinActivity.class);
					SettingActivity.this.startActivity(it);
				}
			}
		});

		mAbout = (RelativeLayout) findViewById(R.id.setting_about);
		mAbout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				FlurryAgent.logEvent("About_V2.0");
				
				Intent intent = new Intent(SettingActivity.this, AboutActivity.class);
				SettingActivity.this.startActivity(intent);
			}
		});
		
		chkAutoSave = (CheckBox)findViewById(R.id.chkSettingAutoSave);
		// The box is set from Config before the listener is attached, so this first setChecked
		// does not write the value back.
		chkAutoSave.setChecked(mConfig.isAutoSave());
		chkAutoSave.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mConfig.setAutoSave(isChecked);
			}
		});
	}
	
	/**
	 * Hides the new-version badge, then shows it only when the version, URL and feature list are
	 * all stored, the count is positive, and the count equals the number of '&'-separated entries.
	 * For example, count 3 with list "a&b&c" shows it, while "a&b" leaves it hidden.
	 */
	private void checkUpdateTag(){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String strVersion = pref.getString("update_new_version", null);
		String strURL = pref.getString("update_apk_url",null);	
		int nFunCont = pref.getInt("update_fun_cont",0);
		String strFunList = pref.getString("update_fun_list",null);	
		
		ImageView ivNew = (ImageView)findViewById(R.id.ivSettingNew);
		ivNew.setVisibility(View.INVISIBLE);
		if(strVersion==null || strURL==null || nFunCont<=0 || strFunList==null)
			return;
		
		String[] strFuns = strFunList.split("&");
		if(nFunCont==strFuns.length)
			ivNew.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		switch (requestCode) {

			case ACT_LOG_IN:
				// Only a RESULT_OK sign-in switches the header to the user's name; any other
				// result leaves it as the sign-in prompt.
				if (resultCode == RESULT_OK) {

					mInfoTitle.setText(R.string.info);

					UserInfo ui = mConfig.getUserInfo();
					mUserName.setText(ui.mUserName);
					mUserName.setVisibility(View.VISIBLE);
				}
				break;
				
			case ACT_INFO:
				// Any other result from personal info leaves the header unchanged.
				if (resultCode == RESULT_LOGOUT) {
					mInfoTitle.setText(R.string.setting_login);

					mUserName.setText("");
					mUserName.setVisibility(View.INVISIBLE);
				}
				break;

			default:
				break;
		}
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		
		// onActivityResult runs before onResume, so this refresh repeats its header change and
		// also catches login changes made on screens opened without a request code.
		if (mConfig.isLogin()) {

			mInfoTitle.setText(R.string.info);

			UserInfo ui = mConfig.getUserInfo();
			mUserName.setText(ui.mUserName);
			mUserName.setVisibility(View.VISIBLE);
		}
		else {
			
			mInfoTitle.setText(R.string.setting_login);
			mUserName.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void finish() {
		
		// The cleaner is cancelled after the activity is marked finishing, so later callbacks no
		// longer reach these views.
		super.finish();
		
		mCacheCleaner.cancle();
	}
	
	@Override
	public void onDestroy() {
		// Also when it is destroyed without finish, so the cleaner no longer reports to it.
		mCacheCleaner.cancle();
		super.onDestroy();
	}
	
}
