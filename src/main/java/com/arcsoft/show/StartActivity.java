/*
 * Runs the app's home screen: a two-page pager of feature buttons that open the camera, photo
 * picker, show, feedback and settings screens, plus a rotating server-driven ad button and a
 * product-ad banner button. onCreate wires views and listeners, restores the cached ad list,
 * starts the intro animation, registers broadcast receivers, schedules repeating service alarms
 * and sends push-product and product-ad requests whose replies arrive in onRequest. When the last
 * intro button animation ends, the cover is removed, update info is checked and the dynamic ad
 * list is fetched; a background thread caches each ad image under an MD5-of-URL file name, and the
 * ad button appears once an image is on disk. The ad list, its index and show count are shared by
 * the UI thread, the request callback and the downloader thread, and onRestart advances the ad
 * according to its weight. Update details, ad ids and throttle times persist in the default shared
 * preferences.
 */
package com.arcsoft.show;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.arcsoft.camera365.ArcCamera;
import com.arcsoft.show.anims.StartPageBgSwitcher;
import com.arcsoft.show.anims.StartPageButtonsFadeOuter;
import com.arcsoft.show.anims.StartPageButtonsJumpOut;
import com.arcsoft.show.anims.StartPageLogoMoveUpper;
import com.arcsoft.show.display.SelfshowActivity;
import com.arcsoft.show.display.VoteActivity;
import com.arcsoft.show.photopicker.PhotoPickerActivity;
import com.arcsoft.show.server.ErrorCode;
import com.arcsoft.show.server.RPCClient;
import com.arcsoft.show.server.RPCClient.OnRequestListener;
import com.arcsoft.show.server.RequestCode;
import com.arcsoft.show.server.data.DynamicAdParam;
import com.arcsoft.show.server.data.DynamicAdRes;
import com.arcsoft.show.server.data.DynamicAdRes.AdPush;
import com.arcsoft.show.server.data.ProductAd2Param;
import com.arcsoft.show.server.data.ProductAd2Res;
import com.arcsoft.show.server.data.PushProductInfo;
import com.arcsoft.show.server.data.PushProductParam;
import com.arcsoft.show.server.data.PushProductRes;
import com.arcsoft.show.server.data.StatusBarInfo;
import com.arcsoft.show.server.data.UserInfo;
import com.arcsoft.show.utils.MD5Utils;
import com.arcsoft.show.utils.UnitUtil;
import com.flurry.android.FlurryAgent;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.apache.http.util.EncodingUtils;

/**
 * Passes itself to the RPC client as the listener for the push-product and product-ad requests;
 * every button gets its own anonymous click listener rather than the activity-level onClick.
 */
public class StartActivity extends BaseActivity implements OnRequestListener, OnClickListener {
	private static final String TAG = "StartActivity";
	
	// Activity Request Code
	private static final int INTENT_REQUEST_CODE_SIGNIN = 16;
	private static final int INTENT_REQUEST_CODE_INFO = 32;
	private static final int INTENT_REQUEST_CODE_SETTING = 48;
	/**
	 * Only REQUEST_CAPTURE_PHOTO leads onActivityResult on to a face-beautify launch, which is
	 * started with REQUEST_FACE_BEAUTIFY as its code.
	 */
	private static final int REQUEST_CAPTURE_PHOTO = 102;
	private static final int REQUEST_FACE_BEAUTIFY = 103;

	// 动画
	private ImageView ibtnFeedback;
	private ImageView ibtnSettings;
	private ImageView ivLogo;
	private ImageView ivShine1;
	private ImageView ivShine2;
	/**
	 * Created in setStartPageAnimation and again in onRestart, stopped and set to null in onStop,
	 * so one switcher runs per visible period.
	 */
	private StartPageBgSwitcher mShineAnimation;
	/**
	 * Hides the page content until the intro animation ends; onAnimationEnd sets it to GONE.
	 */
	private View vCover;

	// 主题选择按钮
	private View mViewPage1;
	/**
	 * Both pages are inflated by MyViewPagerAdapter's constructor, so their buttons can only be
	 * looked up after the adapter has been created.
	 */
	private View mViewPage2;
	private ViewPager mViewPager;
	private ImageView ivGoLeft;
	private ImageView ivGoRight;
	private ImageView ibtnPhotoMakeup;

	// Shared Name
	public static final String RECEIVER_MESSAGE_ACTION = "com.arcsoft.show.message.receiver";
	public static final String RECEIVER_PRODUCTAD_ACTION = "com.arcsoft.show.productad.receiver";
	public static final String SHARED_KEY_LAST_READ_MSG_DB_ID = "last_msg_db_id";
	public static final String SHARED_KEY_NOT_READ_MSG = "not_read_msg";
	/**
	 * The four update keys are read together by isHasUpdateMessage and showUpdateDialog; an update
	 * counts only when all four exist and the count equals the number of '&'-separated entries in
	 * the list.
	 */
	public static final String SHARED_KEY_UPDATE_NEW_VERSION = "update_new_version";
	public static final String SHARED_KEY_UPDATE_APK_URL = "update_apk_url";
	public static final String SHARED_KEY_UPDATE_FUN_CONT = "update_fun_cont";
	public static final String SHARED_KEY_UPDATE_FUN_LIST = "update_fun_list";
	/**
	 * Wall-clock millis of the last time the update dialog was shown; showUpdateDialog uses it to
	 * show the dialog at most once per 24 hours.
	 */
	public static final String SHARED_KEY_CHECK_UPDATE_SHOW_DIALOG_TIME = "check_update_time";
	/**
	 * Holds the md5 of the last push product answered, so onRequest prompts for each product only
	 * once.
	 */
	public static final String SHARED_KEY_PUSH_RPODUCT_MD5 = "push_md5";
	public static final String SHARED_KEY_PUSH_RPODUCT_TITLE = "push_title";
	public static final String SHARED_KEY_PUSH_RPODUCT_DESC = "push_desc";
	public static final String SHARED_KEY_PUSH_RPODUCT_URL = "push_url";
	
	// 首次弹出消息栏
	private static final int UI_HANDLE_MESSAGE_CHECK_UPDATE_FOR_FIRST_TIME = 1 << 13;
	/**
	 * Delay before the first update check posted by LaunchAlarmClockForCheckUpdate, measured from
	 * onCreate.
	 */
	public static final long DISPLAY_UPDATE_MESSAGE_FOR_THE_FIRST_TIME = 8000L;
	
	// 启动获取更新信息的后台任务
	public static final long ALARM_FIRST_MILLIS_FOR_MESSAGE = 5000L;
	public static final long ALARM_FIRST_MILLIS_FOR_CHECK_UPDATE = 2000L;
	/**
	 * 1000 * 60 = 60,000 ms, so the analytics service first fires one minute after onCreate.
	 */
	public static final long ALARM_FIRST_MILLIS_FOR_ANALYTICS = 1000 * 60;
	public static final long ALARM_FIRST_MILLIS_FOR_PROD_AD = 1000L;
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, computed in int arithmetic and widened to long; it
	 * stays below Integer.MAX_VALUE, so there is no overflow.
	 */
	public static final long ALARM_INTERVAL_MILLIS_FOR_MESSAGE = 1000 * 60 * 60 * 24;	// 间隔一天
	public static final long ALARM_INTERVAL_MILLIS_FOR_CHECK_UPDATE = 1000 * 60 * 60 *24;
	/**
	 * 1000 * 60 * 60 * 2 = 7,200,000 ms, i.e. the analytics service repeats every two hours.
	 */
	public static final long ALARM_INTERVAL_MILLIS_FOR_ANALYTICS = 1000 * 60 * 60 *2;
	public static final long ALARM_INTERVAL_MILLIS_FOR_PROD_AD = 1000 * 60 * 60 * 24;
	
	// 上次按钮点击的时间点，用于防止快速连续点击导致Activity连续启动
	private long mLastClickTimePoint = 0;	
	
	// Handle
	private MyHandler mUIHandler = new MyHandler(this);
	
	// Preferences
	private SharedPreferences mPrefs;
	
	// 接收来自Service发送的广播
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only the product-ad action is unpacked here: its six string extras are copied
			// unparsed into a PopPushItem, logged, and posted to the UI handler as the message
			// object.
			if (action.equals(RECEIVER_PRODUCTAD_ACTION)) {
				String strID = intent.getStringExtra("id");
				String strTitle = intent.getStringExtra("title");
				String strStartDate = intent.getStringExtra("startdate");
				String strExpireDate = intent.getStringExtra("expiredate");
				String strURL = intent.getStringExtra("url");
				String strLinkURL = intent.getStringExtra("linkurl");
				Log.i("StartActivity", "[Receiver] - ProdAd : id = " + strID + ", title = " + strTitle + ", startdate = "
						+ strStartDate + ", expiredate = " + strExpireDate + ", url = " + strURL + ", linkurl = " + strLinkURL);
				PopPushItem item = new PopPushItem();
				item.setId(strID);
				item.setTitle(strTitle);
				item.setStartdate(strStartDate);
				item.setExpiredate(strExpireDate);
				item.setUrl(strURL);
				item.setLinkurl(strLinkURL);
				Message msg = Message.obtain();
				msg.what = UI_HANDLE_MESSAGE_SHOW_PRODAD;
				msg.obj = item;
				mUIHandler.sendMessage(msg);
			}
		}
		
	};
	
	// MyHandler
	private static final int UI_HANDLE_MESSAGE_SHOW_PRODAD = 1 << 14;
	/**
	 * Static, with a weak reference to the activity, so a delayed message such as the 8-second
	 * update check does not keep a finished activity from being collected.
	 */
	private static class MyHandler extends Handler {
		private WeakReference<StartActivity> mActivity;
		
		public MyHandler(StartActivity activity) {
			mActivity = new WeakReference<StartActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			// If the activity has already been collected, the message is dropped silently.
			StartActivity theActivity = mActivity.get();
			if (theActivity != null) {
				switch (msg.what) {
				case UI_HANDLE_MESSAGE_CHECK_UPDATE_FOR_FIRST_TIME:
					// The 24-hour throttle inside showUpdateDialog still applies, so this
					// first-time check shows the dialog only when enough time has passed.
					theActivity.showUpdateDialog();
					break;
				default:
					break;
				}
			}
		}
		
	}
	
	/**
	 * Plain holder for the product-ad broadcast extras; the dates stay as strings and are not
	 * parsed.
	 */
	private static class PopPushItem {
		private String id;
		private String title;
		private String startdate;
		private String expiredate;
		private String url;
		private String linkurl;
		public PopPushItem() {
		}
		public String getId() {
			return id;
		}
		public void setId(String id) {
			this.id = id;
		}
		public String getTitle() {
			return title;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		public String getStartdate() {
			return startdate;
		}
		public void setStartdate(String startdate) {
			this.startdate = startdate;
		}
		public String getExpiredate() {
			return expiredate;
		}
		public void setExpiredate(String expiredate) {
			this.expiredate = expiredate;
		}
		public String getUrl() {
			return url;
		}
		public void setUrl(String url) {
			this.url = url;
		}
		public void setLinkurl(String linkurl) {
			this.linkurl = linkurl;
		}
		public String getLinkurl() {
			return linkurl;
		}
	}
	
	/**
	 * Built once by showUpdateDialog and reused later, so a second check re-shows the same dialog
	 * instead of stacking a new one.
	 */
	private AlertDialog alertDialog = null;

	// message
	private ImageView ivNew;
	/**
	 * Only created and registered on API 9 and above, where DownloadManager exists.
	 */
	private DownloadReceiver mDownloadReceiver;
	// message广告条
	private ImageView ibtnMainAd;
	/**
	 * Current product ad from the last PRODUCT_AD2 reply; while it is null the main-ad button
	 * opens a default web page.
	 */
	private StatusBarInfo mPOPAd;

	// 按钮动态广告推送
	private ImageView ibtnSelfSnap;
	private ImageView ibtnMyShow;
	private ImageView ibtnGotoAiGou;
	private ImageView ibtnAdsShow;
	/**
	 * Read by the image-downloader thread as well as the UI thread; volatile makes a newly
	 * assigned list visible to both.
	 */
	private volatile List<AdPush> mDynamicAds;
	private int mAdShowIndex = -1; // 当前推送在mDynamicAds中的下标
	private int mAdShowCount = 0; // 当前推送显示次数计数，onRestart时+1，当mAdShowCount >= 推送weight时显示下一个推送
	/**
	 * Downloads every ad image not yet cached; it reads mDynamicAds when it runs, so it has to be
	 * started after that list has been assigned.
	 */
	private Thread mImageDownloader = new Thread() {
		@Override
		public void run() {
			if (mDynamicAds == null || mDynamicAds.size() == 0) {
				return;
			}
			for (AdPush push : mDynamicAds) {
				// The cache file is named by the MD5 of the image URL, the same name canShowAdPush
				// and showNextDynamicAd compute, so the three agree on which file belongs to which
				// ad.
				String cacheFileName = MD5Utils.getMD5(push.url.getBytes());
				File cacheFile = new File(Common.SERVER_CACHE_DIR + "/" + cacheFileName);
				if (!cacheFile.exists()) { // 图片缓存还不存在，下载图片到sd
					InputStream myFileInputStream = null;
					FileOutputStream myFileOutputStream = null;
					try {
						URL myFileURL = new URL(push.url);
						HttpURLConnection conn = (HttpURLConnection) myFileURL.openConnection();
						conn.connect();
						myFileInputStream = conn.getInputStream();
						myFileOutputStream = new FileOutputStream(cacheFile);
						// Copies in 8 KB chunks; read returns -1 at end of stream, and the loop
						// stops on any non-positive count.
						byte[] tmpBuf = new byte[1024 * 8];
						int length = 0;
						do {
							length = myFileInputStream.read(tmpBuf);
							if (length > 0) {
								myFileOutputStream.write(tmpBuf, 0, length);
							}
						} while (length > 0);
						myFileInputStream.close();
						myFileOutputStream.close();
						// Once an image has been saved, if no ad button exists yet, for example
						// because showFirstDynamicAd found no cached image, it tries again on the
						// UI thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (ibtnAdsShow == null) {
									showNextDynamicAd();
								}
							}
						});
					} catch (Exception e) {
						// Each close is in its own try, so a stream that is still null only throws
						// a swallowed exception; the partial file is deleted so canShowAdPush
						// never treats a half-written image as ready.
						try {
							myFileInputStream.close();
						} catch (Exception e1) {
						}
						try {
							myFileOutputStream.close();
						} catch (Exception e1) {
						}
						cacheFile.delete();
					}
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start_activity);

		// findStartPageViews must run first: it creates the adapter that inflates both pages,
		// which the listener, ad and animation setup below all reach into.
		findStartPageViews();
		setOnClickListeners();
		setAdPushView();
		setStartPageAnimation();
		logEvent();
		
		// Receivers are registered here and unregistered in onDestroy, keeping the two calls
		// paired over the activity's lifetime.
		initReceiver();
		LaunchAlarmClockForMessage();
		LaunchAlarmClockForCheckUpdate();
		LaunchAlarmClockForAnalytics();
		LaunchAlarmClockForProdAd();
		SetHttpRequestForPushProduct();
		// Assigned after the alarms and requests above; the readers of mPrefs shown here are the
		// delayed update message, the animation-end listener and the request callbacks.
		mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		// 设置分辨率
		DisplayMetrics displaysMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaysMetrics);
		// Stored as width*height in pixels, e.g. "720*1280"; the density stored next is what
		// onRequest later reads back as "dpi".
		mPrefs.edit().putString("resolution",
				"" + displaysMetrics.widthPixels + "*" + displaysMetrics.heightPixels).commit();
		// 设置DPI
		mPrefs.edit().putInt("dpi", displaysMetrics.densityDpi).commit();
		
		// 接收推送广播
		int photoid = getIntent().getIntExtra("photo_id", 0);
		// An id of 0 means the extra is absent; a non-zero id opens the vote screen straight away,
		// as onNewIntent also does.
		if (photoid != 0) {
			Intent intent = new Intent(StartActivity.this, VoteActivity.class);
			intent.putExtra("photo_id", photoid);
			startActivity(intent);
		}
	}
	
	/**
	 * Logs one connectivity event per launch; on wifi the event name carries the hour of day 0-23,
	 * e.g. at 14:30 it is "Wifi_14_V3.0".
	 */
	private void logEvent() {
		if (Utils.isNetworkConnect(this)) {
			// 有网络连接，检测是wifi还是非wifi
			if (Utils.isWifiConnected(this)) {
				int time = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
				FlurryAgent.logEvent("Wifi_" + time + "_V3.0");
			} else {
				FlurryAgent.logEvent("UnWifi_V3.0");
			}
		} else {
			FlurryAgent.logEvent("NoNetwork_V3.0");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume and onPause report the session start and end to the analytics library.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Gives each home button a fixed 120 x 140 dip size with 5 dip on the left and on the right,
	 * converted to pixels for the current screen.
	 */
	private void setLayoutParams(View view) {
		int width = (int) UnitUtil.dipToPx(this, 120);
		int height= (int) UnitUtil.dipToPx(this, 140);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
		
		int topMargin = (int) UnitUtil.dipToPx(this, 5);
		lp.leftMargin = topMargin;
		lp.rightMargin = topMargin;
		view.setLayoutParams(lp);
	}

	/**
	 * Returns the first of the four rows (two on each page) holding fewer than two children, so
	 * buttons fill the rows two at a time in order; it returns null once all eight slots are
	 * taken.
	 */
	private LinearLayout getAvliableLinearLayout() {
		LinearLayout home_buttons_row_1 = (LinearLayout) mViewPage1.findViewById(R.id.home_buttons_row_1);
		LinearLayout home_buttons_row_2 = (LinearLayout) mViewPage1.findViewById(R.id.home_buttons_row_2);
		LinearLayout home_buttons_row_3 = (LinearLayout) mViewPage2.findViewById(R.id.home_buttons_row_3);
		LinearLayout home_buttons_row_4 = (LinearLayout) mViewPage2.findViewById(R.id.home_buttons_row_4);
		LinearLayout homeButtons[] = {home_buttons_row_1, home_buttons_row_2, home_buttons_row_3, home_buttons_row_4};
		for (int i = 0; i < homeButtons.length; i++) {
			if (homeButtons[i].getChildCount() < 2) {
				return homeButtons[i];
			}
		}
		return null;
	}
	
	// 清空所有LinearLayout中的按钮
	private void clearAllLinearLayouts() {
		LinearLayout home_buttons_row_1 = (LinearLayout) mViewPage1.findViewById(R.id.home_buttons_row_1);
		LinearLayout home_buttons_row_2 = (LinearLayout) mViewPage1.findViewById(R.id.home_buttons_row_2);
		LinearLayout home_buttons_row_3 = (LinearLayout) mViewPage2.findViewById(R.id.home_buttons_row_3);
		LinearLayout home_buttons_row_4 = (LinearLayout) mViewPage2.findViewById(R.id.home_buttons_row_4);
		home_buttons_row_1.removeAllViews();
		home_buttons_row_2.removeAllViews();
		home_buttons_row_3.removeAllViews();
		home_buttons_row_4.removeAllViews();
	}
	
	/**
	 * Rebuilds the rows in a fixed order, skipping null views. With an ad button: row 1 holds
	 * self-snap and makeup, row 2 my-show and the ad, row 3 AiGou and the main ad. Without one,
	 * row 2 holds my-show and AiGou, and row 3 holds the main ad.
	 */
	private void resetHomeButtons() {
		View[] thisObj = { ibtnSelfSnap, ibtnPhotoMakeup, ibtnMyShow, ibtnAdsShow, ibtnGotoAiGou, ibtnMainAd };
		
		clearAllLinearLayouts();
		
		for (View view : thisObj) {
			if (view != null) {
				setLayoutParams(view);
				LinearLayout ll = getAvliableLinearLayout();
				ll.addView(view);
			}
		}
	}

	// 读取mDynamicAds
	@SuppressWarnings("unchecked")
	private void loadmDynamicAds() {
		// Restores the ad list serialized by savemDynamicAds, so a cached ad can be shown right at
		// startup, before the server replies.
		File cache = new File(Common.CACHE_DIR + "/mDynamicAds");
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try {
			fis = new FileInputStream(cache);
			ois = new ObjectInputStream(fis);
			mDynamicAds = (List<AdPush>) ois.readObject();
		} catch (Exception e) {
			// A missing file, a stream error or an incompatible class all leave the list null,
			// which the display code treats as no ads.
			mDynamicAds = null;
		} finally {
			try {
				fis.close();
			} catch (Exception e) {
			}
			try {
				ois.close();
			} catch (Exception e) {
			}
		}
	}

	// 保存mDynamicAds
	private void savemDynamicAds() {
		// Writes the current list, possibly null, to the same file loadmDynamicAds reads; it is
		// called whenever beginGetDynamicAd replaces the list.
		File cache = new File(Common.CACHE_DIR + "/mDynamicAds");
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			fos = new FileOutputStream(cache);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(mDynamicAds);
		} catch (Exception e) {
			// On failure the file is removed so that a partly written list is not read back on the
			// next start.
			cache.delete();
		} finally {
			try {
				fos.close();
			} catch (Exception e) {
			}
			try {
				oos.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Creates the ad button on first use and returns false in that case, which tells the caller
	 * the view is not yet in any row and resetHomeButtons must run; it returns true when only the
	 * image changed.
	 */
	private boolean setBitmapToibtnAdsShow(Bitmap bmp) {
		boolean isAlreadyAdded = true;
		if (ibtnAdsShow == null) {
			ibtnAdsShow = new ImageView(this);
			ibtnAdsShow.setScaleType(ScaleType.CENTER_CROP);
			ibtnAdsShow.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					FlurryAgent.logEvent("recommend_V3.3");
					// The index is read when the button is clicked, so the click always opens the
					// ad that is currently displayed.
					AdPush push = mDynamicAds.get(mAdShowIndex);
					Intent intent = new Intent(StartActivity.this, WebActivity.class);
					intent.putExtra("URL", push.wapurl);
					intent.putExtra("TITLE", push.title);
					startActivity(intent);
				}
			});
			isAlreadyAdded = false;
		}
		ibtnAdsShow.setImageBitmap(bmp);
		return isAlreadyAdded;
	}

	// 判断index值的演示图片是否已经下载到sd卡
	private boolean canShowAdPush(int index) {
		// True only for an index inside the list whose cached image file exists and is readable
		// and writable.
		if (mDynamicAds == null) {
			return false;
		}
		if (index >= mDynamicAds.size() || index < 0) {
			return false;
		}
		String cacheFileName = MD5Utils.getMD5(mDynamicAds.get(index).url.getBytes());
		File cacheFile = new File(Common.SERVER_CACHE_DIR + "/" + cacheFileName);

		if (cacheFile.exists() && cacheFile.canRead() && cacheFile.canWrite()) {
			return true;
		}
		return false;
	}

	// 找到接着start_index的下一个有图片（图片完整下载）的广告，如果没有则循环到start_index
	private int findNextCanShowAdPush(int start_index) {
		// Scans forward from start_index + 1 and then wraps around from 0; e.g. with 3 ads and
		// start 1 it checks 2, then 0, and returns 1 unchanged if neither is cached. With start -1
		// it checks every index and returns -1 when none is cached.
		int i = start_index + 1;
		for (; i < mDynamicAds.size(); i++) {
			if (canShowAdPush(i)) {
				return i;
			}
		}
		for (i = 0; i < start_index; i++) {
			if (canShowAdPush(i)) {
				return i;
			}
		}
		return start_index;
	}

	/**
	 * Advances to the next ad whose image is cached; an empty or null list removes the ad button
	 * and relays out the rows.
	 */
	private void showNextDynamicAd() {
		if (mDynamicAds == null || mDynamicAds.size() == 0) {
			mAdShowIndex = -1;
			mAdShowCount = 0;
			ibtnAdsShow = null;
			resetHomeButtons();
			return;
		}
		int newIndex = findNextCanShowAdPush(mAdShowIndex);
		if (newIndex != mAdShowIndex) {
			String cacheFileName = MD5Utils.getMD5(mDynamicAds.get(newIndex).url.getBytes());
			Bitmap bmp = BitmapFactory.decodeFile(Common.SERVER_CACHE_DIR + "/" + cacheFileName);
			// If the file cannot be decoded, the index is left as it was, so the same ad stays and
			// a later call tries again.
			if (bmp != null) {
				boolean isAlreadyAdded = setBitmapToibtnAdsShow(bmp);
				if (isAlreadyAdded==false){
					resetHomeButtons();
				}
				mAdShowIndex = newIndex;
			}
		}
	}

	// 第一次显示广告
	private void showFirstDynamicAd() {
		// Posted to the UI thread because it is called from the request callback; starting from -1
		// picks the lowest index with a cached image.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int newIndex = findNextCanShowAdPush(-1);
				// -1 means no image is cached yet; the button is removed until the downloader
				// posts its retry.
				if (newIndex < 0) {
					mAdShowIndex = -1;
					mAdShowCount = 0;
					ibtnAdsShow = null;
					resetHomeButtons();
					return;
				}
				String cacheFileName = MD5Utils.getMD5(mDynamicAds.get(newIndex).url.getBytes());
				Bitmap bmp = BitmapFactory.decodeFile(Common.SERVER_CACHE_DIR + "/" + cacheFileName);
				if (bmp != null) {
					boolean isAlreadyAdded = setBitmapToibtnAdsShow(bmp);
					if (isAlreadyAdded==false){
						resetHomeButtons();
					}
					mAdShowIndex = newIndex;
					// The count starts at 1 so that this first display counts toward the ad's
					// weight in onRestart.
					mAdShowCount = 1;
				}
			}
		});
	}

	/**
	 * Fetches the ad list for this device, keeps the resolution tier that fits, drops ads for apps
	 * already installed, sorts by sort number, and replaces the cached list only when it differs
	 * from the current one.
	 */
	private void beginGetDynamicAd() {
		DynamicAdParam request = new DynamicAdParam();
		request.setGmid(getGmidFromRaw());
		RPCClient.getInstance().daynamicAd(request, new OnRequestListener() {
			@Override
			public void onRequest(int result, int rid, int errno, Object data) {
				// On failure or empty data the current list and display are left untouched.
				if (result != ErrorCode.REQUEST_SUCCESS || data == null) {
					return;
				}

				DynamicAdRes adResult = (DynamicAdRes) data;
				List<AdPush> adpushs = null;

				// 获取的adpushs按照当前手机的分辨率筛选
				DisplayMetrics dm = getResources().getDisplayMetrics();
				// 未列出的分辨率也归入一档: <=160低, >=320高, 其余中 (与ProductAd相同)
				int dpi = dm.densityDpi <= DisplayMetrics.DENSITY_MEDIUM ? DisplayMetrics.DENSITY_MEDIUM
						: dm.densityDpi >= DisplayMetrics.DENSITY_XHIGH ? DisplayMetrics.DENSITY_XHIGH : DisplayMetrics.DENSITY_HIGH;
				// Tier fallthrough: an XHIGH device takes the high list, and if that is null falls
				// to mid, then low; HIGH tries mid, then low; MEDIUM goes straight to low. E.g.
				// densityDpi 240 maps to HIGH.
				switch (dpi) {
				case DisplayMetrics.DENSITY_XHIGH:
				case DisplayMetrics.DENSITY_XXHIGH:
					adpushs = adResult.getAdPushHigh();
					if (adpushs != null) {
						break;
					}
				case DisplayMetrics.DENSITY_TV:
				case DisplayMetrics.DENSITY_HIGH:
					adpushs = adResult.getAdPushMid();
					if (adpushs != null) {
						break;
					}
				case DisplayMetrics.DENSITY_LOW:
				case DisplayMetrics.DENSITY_MEDIUM:
					adpushs = adResult.getAdPushLow();
					break;
				default:
					break;
				}

				// 删除已安装的AD
				if (adpushs != null) {
					// An ad whose package name has a launch intent is treated as installed and
					// removed.
					PackageManager pm = getPackageManager();
					for (int i = 0; i < adpushs.size(); i++) {
						AdPush adPush = adpushs.get(i);
						if (adPush.appinstallinfo != null && adPush.appinstallinfo.length() > 0) {
							if (pm.getLaunchIntentForPackage(adPush.appinstallinfo) != null) {
								adpushs.remove(i);
								// Stepping i back after a removal keeps the element that shifted
								// into slot i from being skipped.
								i--;
							}
						}
					}
				}

				// 按照sortnum排序
				if (adpushs != null) {
					// Swap sort, ascending by numeric sort number; e.g. [3,1,2] becomes [1,3,2]
					// after i=0 and [1,2,3] after i=1.
					for (int i = 0; i < adpushs.size() - 1; ++i) {
						for (int j = i + 1; j < adpushs.size(); ++j) {
							AdPush adi = adpushs.get(i);
							AdPush adj = adpushs.get(j);
							if (adi.getSortNumAsInt() > adj.getSortNumAsInt()) {
								adpushs.set(i, adj);
								adpushs.set(j, adi);
							}
						}
					}
				}

				// No ads left: the null list is persisted too, so the next start also shows no ad
				// button.
				if (adpushs == null || adpushs.size() == 0) {
					mDynamicAds = null;
					savemDynamicAds();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mAdShowIndex = -1;
							mAdShowCount = 0;
							ibtnAdsShow = null;
							resetHomeButtons();
						}
					});
					return;
				}

				// 和原来的mDynamicAds比较 是否有变化
				boolean isChanged = false;
				// A change is either a different size or any position whose ads are not equal;
				// order matters because the list was sorted above.
				if (mDynamicAds == null || adpushs.size() != mDynamicAds.size()) {
					isChanged = true;
				}
				if (isChanged == false) {
					for (int i = 0; i < adpushs.size(); ++i) {
						AdPush newAP = adpushs.get(i);
						AdPush oldAP = mDynamicAds.get(i);
						if (!newAP.equals(oldAP)) {
							isChanged = true;
							break;
						}
					}
				}

				// The image downloader reads mDynamicAds, so it starts once that holds the new list
				if (isChanged == false) {
					// Unchanged list: the current ad and count are kept, and only missing images
					// are fetched.
					mImageDownloader.start();
					return;
				}

				// 记录新的mDynamicAds
				mDynamicAds = adpushs;
				// Saved before the images download, so the next start restores the list even if
				// some images never arrive.
				savemDynamicAds();
				mImageDownloader.start();

				// 第一次显示动态推送
				showFirstDynamicAd();
			}
		});
	}

	/**
	 * The adapter must be set before the page lookups, since its constructor is what inflates
	 * mViewPage1 and mViewPage2.
	 */
	private void findStartPageViews() {
		ivShine1 = (ImageView) findViewById(R.id.ivShine1);
		ivShine2 = (ImageView) findViewById(R.id.ivShine2);
		ivLogo = (ImageView) findViewById(R.id.ivLogo);
		ivGoLeft = (ImageView) findViewById(R.id.ivGoLeft);
		ivGoRight = (ImageView) findViewById(R.id.ivGoRight);
		mViewPager = (ViewPager) findViewById(R.id.theme_pager);
		mViewPager.setAdapter(new MyViewPagerAdapter());
		mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());

		// mViewPage1
		ibtnSelfSnap = (ImageView) mViewPage1.findViewById(R.id.ibtnSelfsnap);
		ibtnPhotoMakeup = (ImageView) mViewPage1.findViewById(R.id.ibtnPhotoMakeup);
		ibtnMyShow = (ImageView) mViewPage1.findViewById(R.id.ibtnMyShow);
		ibtnGotoAiGou = (ImageView) mViewPage1.findViewById(R.id.ibtnGotoAiGou);

		// The main-ad button comes from the second page's layout under this id.
		ibtnMainAd = (ImageView) mViewPage2.findViewById(R.id.ibtnNoMakeupSummer);

		ibtnFeedback = (ImageView) findViewById(R.id.ibtnFeedback);
		ibtnSettings = (ImageView) findViewById(R.id.ibtnSetting);
		ivNew = (ImageView) findViewById(R.id.ivNew);
		vCover = findViewById(R.id.vCover);

	}

	private void setOnClickListeners() {
		// The arrows jump straight to page 0 or 1; MyOnPageChangeListener then hides the arrow
		// pointing at the current page.
		ivGoLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mViewPager.setCurrentItem(0);
			}
		});

		ivGoRight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mViewPager.setCurrentItem(1);
			}
		});

		ibtnSelfSnap.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shared debounce: mLastClickTimePoint is common to all buttons, so any tap within
				// 750 ms of the last accepted one is ignored, e.g. taps at 1000 and 1500 ms drop
				// the second even on a different button.
				long mCurrentClickTimePoint = Calendar.getInstance().getTimeInMillis();
				if (mCurrentClickTimePoint - mLastClickTimePoint < 750) {
					return;
				}
				mLastClickTimePoint = mCurrentClickTimePoint;

				FlurryAgent.logEvent("Camera_V2.0");

				// A missing SD card only shows a tip; the camera is still launched.
				if (!Utils.isSDCardAvailable()) {
					Utils.showTipInfo(StartActivity.this, getString(R.string.err_no_sdcard));
				}

				// On the first camera use, if a front camera exists, the calibration screen opens
				// first; its result in onActivityResult clears the first-camera flag and then
				// starts the camera.
				if (Config.getInstance().isFirstCamera() && Utils.hasFrontCamera()) {
					Intent intent = new Intent(StartActivity.this, CameraFixActivity.class);
					startActivityForResult(intent, Common.REQUEST_CAMERA_FIX);
				} else {
					Intent it = new Intent(StartActivity.this, ArcCamera.class);
					it.putExtra("need_auto_save", Config.getInstance().isAutoSave());
					it.putExtra("preview_fix", Config.getInstance().getPreviewFix());
					it.putExtra("capture_fix", Config.getInstance().getCaptureFix());
					startActivity(it);
				}
			}
		});

		ibtnPhotoMakeup.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				long mCurrentClickTimePoint = Calendar.getInstance().getTimeInMillis();
				if (mCurrentClickTimePoint - mLastClickTimePoint < 750) {
					return;
				}
				mLastClickTimePoint = mCurrentClickTimePoint;

				FlurryAgent.logEvent("Makeup_V2.0");
				
				if (!Utils.isSDCardAvailable()) {
					Utils.showTipInfo(StartActivity.this, getString(R.string.err_no_sdcard));
				}
				Intent intent = new Intent(StartActivity.this, PhotoPickerActivity.class);
				startActivity(intent);
			}
		});

		ibtnMyShow.setContentDescription("ibtnMyShow");
		ibtnMyShow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				long mCurrentClickTimePoint = Calendar.getInstance().getTimeInMillis();
				if (mCurrentClickTimePoint - mLastClickTimePoint < 750) {
					return;
				}
				mLastClickTimePoint = mCurrentClickTimePoint;

				FlurryAgent.logEvent("Show_V3.0");
				
				if (!Utils.isSDCardAvailable()) {
					Utils.showTipInfo(StartActivity.this, getString(R.string.err_no_sdcard));
				}

				// This screen needs the network; without it an error is shown and nothing is
				// launched.
				if (!Utils.isNetworkConnect(StartActivity.this)) {
					Utils.showError(StartActivity.this, ErrorCode.NETWORK_ERROR);
				} else {
					Intent intent = new Intent(StartActivity.this, SelfshowActivity.class);
					startActivity(intent);
				}
			}
		});

		ibtnGotoAiGou.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				long mCurrentClickTimePoint = Calendar.getInstance().getTimeInMillis();
				if (mCurrentClickTimePoint - mLastClickTimePoint < 750) {
					return;
				}
				mLastClickTimePoint = mCurrentClickTimePoint;

				FlurryAgent.logEvent("Aigo_V3.0");
				
				if (!Utils.isSDCardAvailable()) {
					Utils.showTipInfo(StartActivity.this, getString(R.string.err_no_sdcard));
				}
				if (!Utils.isNetworkConnect(StartActivity.this)) {
					Utils.showError(StartActivity.this, ErrorCode.NETWORK_ERROR);
				} else {
					// Launches the companion app if it is installed; otherwise it asks whether to
					// download its APK through DownloadUtils.
					final Intent intent = getPackageManager().getLaunchIntentForPackage("com.arcsoft.beautyshow");
					if (intent == null) {
						AlertDialog.Builder builder = new AlertDialog.Builder(StartActivity.this);
						builder.setTitle(R.string.want_to_download_bs);
						builder.setMessage(R.string.download_message);
						builder.setPositiveButton(R.string.download_now, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								FlurryAgent.logEvent("UpdateNow_V2.0");
								final String strURL = "https://cdn.showapp.example/android/beautyshow.apk";
								DownloadUtils.download(StartActivity.this, strURL);
							}
						});
						builder.setNegativeButton(R.string.cancel, null);
						builder.create().show();

					} else {
						startActivity(intent);
					}
				}
				
			}
		});
		
		ibtnMainAd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				long mCurrentClickTimePoint = Calendar.getInstance().getTimeInMillis();
				if (mCurrentClickTimePoint - mLastClickTimePoint < 750) {
					return;
				}
				mLastClickTimePoint = mCurrentClickTimePoint;

				FlurryAgent.logEvent("Activity_V2.0");
				
				// Until a product ad has arrived, the button opens a fixed default page titled
				// with the app name.
				if (mPOPAd == null) {
					// 未获取到推送，显示默认页面
					Intent intent = new Intent(StartActivity.this, WebActivity.class);
					intent.putExtra("URL", "http://www.showapp.example/ad/index.html");
					intent.putExtra("TITLE", getString(R.string.app_name));
					startActivity(intent);
				} else {
					// 获取到推送，以WebView方式显示，有子推送就取前两个子推送，没有就取推送本身
					Intent intent = new Intent(StartActivity.this, WebActivity.class);
					// With two or more sub-ads the web screen gets two URL/title pairs taken from
					// the first two subs; with zero or one, the ad's own link and title.
					if (mPOPAd.getSub() != null && mPOPAd.getSub().size() >= 2) {
						// 有两个及两个以上子推送
						intent.putExtra("URL", mPOPAd.getSub().get(0).getLinkurl());
						intent.putExtra("TITLE", mPOPAd.getSub().get(0).getTitle());
						intent.putExtra("URL2", mPOPAd.getSub().get(1).getLinkurl());
						intent.putExtra("TITLE2", mPOPAd.getSub().get(1).getTitle());
					} else {
						intent.putExtra("URL", mPOPAd.getLinkurl());
						intent.putExtra("TITLE", mPOPAd.getTitle());
					}
					startActivity(intent);
				}
			}
		});

		ibtnFeedback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				long mCurrentClickTimePoint = Calendar.getInstance().getTimeInMillis();
				if (mCurrentClickTimePoint - mLastClickTimePoint < 750) {
					return;
				}
				mLastClickTimePoint = mCurrentClickTimePoint;

				FlurryAgent.logEvent("Feedback_V2.0");
				
				Intent intent = new Intent(StartActivity.this, FeedbackActivity.class);
				startActivity(intent);
			}
		});

		ibtnSettings.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				long mCurrentClickTimePoint = Calendar.getInstance().getTimeInMillis();
				if (mCurrentClickTimePoint - mLastClickTimePoint < 750) {
					return;
				}
				mLastClickTimePoint = mCurrentClickTimePoint;

				FlurryAgent.logEvent("Setting_V2.0");
				
				Intent intent = new Intent(StartActivity.this, SettingActivity.class);
				// Started for a result, but onActivityResult returns immediately for this code.
				startActivityForResult(intent, INTENT_REQUEST_CODE_SETTING);
			}
		});
	}

	/**
	 * Shows a cached ad at startup from the list saved by a previous run; the server list is
	 * fetched only after the intro animation.
	 */
	private void setAdPushView() {
		loadmDynamicAds();
		showNextDynamicAd();
	}

	/**
	 * Starts the logo, button and fade animations and the shine switcher; the end of the button
	 * animation triggers the data loading.
	 */
	private void setStartPageAnimation() {
		StartPageLogoMoveUpper.moveUp(ivLogo);

		LinearLayout home_buttons_row_1 = (LinearLayout) mViewPage1.findViewById(R.id.home_buttons_row_1);
		LinearLayout home_buttons_row_2 = (LinearLayout) mViewPage1.findViewById(R.id.home_buttons_row_2);
		View ll1 = home_buttons_row_1.getChildAt(0);
		View ll2 = home_buttons_row_1.getChildAt(1);
		View ll3 = home_buttons_row_2.getChildAt(0);
		View ll4 = home_buttons_row_2.getChildAt(1);
		View[] arrayViews = { ll1, ll2, ll3, ll4 };
		StartPageButtonsJumpOut.jumpOut(arrayViews);

		StartPageButtonsFadeOuter.fadeOut(ibtnFeedback, ibtnSettings, ivGoRight);

		mShineAnimation = new StartPageBgSwitcher(ivShine1, ivShine2);
		mShineAnimation.start();

		// Relies on jumpOut having attached an animation to this view; the listener hangs on
		// whichever view sits in row 2, slot 1 at this point, which setAdPushView may already have
		// rearranged.
		home_buttons_row_2.getChildAt(1).getAnimation().setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// 动画显示完毕，清除前景，显示各项数据
				vCover.setVisibility(View.GONE);
				// The return value is not used here; the call only sets the new-version dot.
				isHasUpdateMessage();
				showUpdateDialog();
				// The dynamic ad request is started only after the intro, so the button rows are
				// not rebuilt while they animate.
				beginGetDynamicAd();
			}
		});
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stopping the switcher while hidden; onRestart creates a fresh one.
		if (mShineAnimation != null) {
			mShineAnimation.stopAndClearImage();
			mShineAnimation = null;
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Each return to this screen counts one more display of the current ad and rotates once
		// its weight is reached.
		mShineAnimation = new StartPageBgSwitcher(ivShine1, ivShine2);
		mShineAnimation.start();
		if (mDynamicAds == null || mDynamicAds.size() == 0) {
			mAdShowCount = 0;
		} else {
			// 刷新ibtnAdsShow （第一次显示动态推送时已经刷新）
			if (ibtnAdsShow == null) {
				showNextDynamicAd();
			} else {
				// E.g. weight 3 after showFirstDynamicAd: count 1, two restarts reach 3 and the
				// next ad is shown, then the count resets to 0, so that ad needs three restarts.
				++mAdShowCount;
				if (mAdShowCount >= mDynamicAds.get(mAdShowIndex).getWeightAsInt()) {
					showNextDynamicAd();
					mAdShowCount = 0;
				}
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Paired with initReceiver in onCreate.
		uninitReceiver();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results from sign-in, info and settings need no handling; the camera-fix case launches
		// the camera with the current config and then continues to the result check below.
		switch (requestCode) {
		case INTENT_REQUEST_CODE_SIGNIN:
		case INTENT_REQUEST_CODE_INFO:
		case INTENT_REQUEST_CODE_SETTING:
			return;
		case Common.REQUEST_CAMERA_FIX: // 摄像头参数调整页面返回
			// Cleared first so the next self-snap tap goes straight to the camera instead of the
			// calibration screen.
			Config.getInstance().setFirstCamera(false);
			Intent it = new Intent(StartActivity.this, ArcCamera.class);
			it.putExtra("need_auto_save", Config.getInstance().isAutoSave());
			it.putExtra("preview_fix", Config.getInstance().getPreviewFix());
			it.putExtra("capture_fix", Config.getInstance().getCaptureFix());
			startActivity(it);
			break;
		}

		// 接收拍照页面或选择图片页面返回的数据，跳转到美化页面
		if (resultCode == Activity.RESULT_OK) {
			boolean isFromGallery = false;
			String filename = null;
			boolean isSample = false;
			int sampleId = -1;
			switch (requestCode) {
			// Only a captured photo continues; every other code returns here, even with RESULT_OK.
			case REQUEST_CAPTURE_PHOTO:
				filename = data.getStringExtra("filename");
				isFromGallery = false;
				break;
			default:
				return;
			}

			if (isSample) {
				Common.clearStylesCache();
				Intent intent = new Intent(StartActivity.this, MainActivity.class);
				intent.putExtra("is_sample", true);
				intent.putExtra("sample_id", sampleId);
				startActivity(intent);
			} else {
				Intent intent = new Intent(StartActivity.this, FaceBeautifyActivity.class);
				intent.putExtra("filename", filename);
				intent.putExtra("is_from_gallery", isFromGallery);
				startActivityForResult(intent, REQUEST_FACE_BEAUTIFY);
			}
		}
	}

	/**
	 * Repeats daily, starting 5 s from now; the user id and token are attached only when a
	 * signed-in user with a positive id and a token exists.
	 */
	private void LaunchAlarmClockForMessage() {
		long firstTime = SystemClock.elapsedRealtime();
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		Intent intent = new Intent(this, MessageService.class);
		UserInfo ui = Config.getInstance().getUserInfo();
		if (ui != null && ui.mUserID > 0 && ui.mAccessToken != null) {
			intent.putExtra("MsgParamsUserID", ui.mUserID);
			intent.putExtra("MsgParamsUserToken", ui.mAccessToken);
		}
		// FLAG_UPDATE_CURRENT keeps the existing PendingIntent but refreshes its extras, so the
		// latest user credentials reach the service.
		PendingIntent pi = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// ELAPSED_REALTIME counts from boot and does not wake the device; registering the same
		// PendingIntent again replaces the earlier alarm instead of adding a second one.
		am.setRepeating(AlarmManager.ELAPSED_REALTIME, firstTime + ALARM_FIRST_MILLIS_FOR_MESSAGE,
				ALARM_INTERVAL_MILLIS_FOR_MESSAGE, pi);
	}

	private void LaunchAlarmClockForCheckUpdate() {
		long firstTime = SystemClock.elapsedRealtime();
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		Intent intent = new Intent(this, UpdateService.class);
		// The PendingIntents share request code 0 but target different services, so each alarm
		// stays distinct; FLAG_CANCEL_CURRENT replaces any previous one.
		PendingIntent pi = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		am.setRepeating(AlarmManager.ELAPSED_REALTIME, firstTime + ALARM_FIRST_MILLIS_FOR_CHECK_UPDATE,
				ALARM_INTERVAL_MILLIS_FOR_CHECK_UPDATE, pi);
		
		// 延时检查并显示更新弹窗
		mUIHandler.removeMessages(UI_HANDLE_MESSAGE_CHECK_UPDATE_FOR_FIRST_TIME);
		// Removing first means at most one first-time update check is ever queued on this handler.
		mUIHandler.sendEmptyMessageDelayed(UI_HANDLE_MESSAGE_CHECK_UPDATE_FOR_FIRST_TIME, DISPLAY_UPDATE_MESSAGE_FOR_THE_FIRST_TIME);
	}
	
	private void LaunchAlarmClockForAnalytics() {
		long firstTime = SystemClock.elapsedRealtime();
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		Intent intent = new Intent(this, AnalyticsService.class);
		PendingIntent pi = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		am.setRepeating(AlarmManager.ELAPSED_REALTIME, firstTime + ALARM_FIRST_MILLIS_FOR_ANALYTICS,
				ALARM_INTERVAL_MILLIS_FOR_ANALYTICS, pi);
	}
	
	/**
	 * No alarm is set here; it issues one product-ad request, answered in onRequest.
	 */
	private void LaunchAlarmClockForProdAd() {
		SetHttpRequestForProductAd();
	}

	private void initReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(RECEIVER_MESSAGE_ACTION);
		intentFilter.addAction(RECEIVER_PRODUCTAD_ACTION);
		registerReceiver(mBroadcastReceiver, intentFilter);
		// The download-complete receiver needs DownloadManager, which exists only from API 9.
		if (Build.VERSION.SDK_INT >= 9) {
			mDownloadReceiver = new DownloadReceiver();
			registerReceiver(mDownloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		}
	}

	private void uninitReceiver() {
		unregisterReceiver(mBroadcastReceiver);
		// Same API check as in initReceiver, so only a receiver that was registered is
		// unregistered.
		if (Build.VERSION.SDK_INT >= 9) {
			unregisterReceiver(mDownloadReceiver);
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Handles intents delivered to an already running instance; a non-zero photo_id opens the
		// vote screen, just as in onCreate.
		if(intent!=null){
			ArrayList<String> lastMsgs = intent.getStringArrayListExtra("NewMessage");
			if (lastMsgs != null && lastMsgs.size()>0){
				
			}
			// 系统消息推送，进入投票页面
			int photoid = intent.getIntExtra("photo_id", 0);
			if (photoid != 0) {
				Intent intent1 = new Intent(StartActivity.this, VoteActivity.class);
				intent1.putExtra("photo_id", photoid);
				startActivity(intent1);
			}
		}
		super.onNewIntent(intent);
		
	}

	/**
	 * Shows the new-version dot when the stored update info is complete and consistent; it returns
	 * whether the dot was made visible.
	 */
	private boolean isHasUpdateMessage() {
		boolean bVisible = false;
		String strVersion = mPrefs.getString(SHARED_KEY_UPDATE_NEW_VERSION, null);
		String strURL = mPrefs.getString(SHARED_KEY_UPDATE_APK_URL, null);
		int nFunCont = mPrefs.getInt(SHARED_KEY_UPDATE_FUN_CONT, 0);
		String strFunList = mPrefs.getString(SHARED_KEY_UPDATE_FUN_LIST, null);
		if (strVersion != null && strURL != null && nFunCont > 0 && strFunList != null) {
			// e.g. "a&b&c" with a count of 3 shows the dot, while a count of 2 does not; split
			// drops trailing empty items, so "a&b&" gives 2.
			String strFuns[] = strFunList.split("&");
			if (nFunCont == strFuns.length) {
				ivNew.setVisibility(View.VISIBLE);
				bVisible = true;
			}
		}
		return bVisible;
	}

	/**
	 * Shows the stored update dialog at most once per 24 hours; the time is recorded only when the
	 * dialog is actually shown.
	 */
	private void showUpdateDialog() {
		long lLastCheckUpdateTime = mPrefs.getLong(SHARED_KEY_CHECK_UPDATE_SHOW_DIALOG_TIME, -1);	// 最后一次检查更新的时间
		long lCurrentCheckUpdateTime = System.currentTimeMillis();	// 当前检查更新的时间
		// With no stored time the default of -1 always passes; otherwise, e.g., 20 hours after the
		// last display the difference is below 86,400,000 and the method returns.
		if (lCurrentCheckUpdateTime - lLastCheckUpdateTime < ALARM_INTERVAL_MILLIS_FOR_CHECK_UPDATE) {
			
			// If the clock has moved back before the stored time, the stored time is reset to now
			// so the throttle counts from the new clock.
			if (lCurrentCheckUpdateTime < lLastCheckUpdateTime) {
				mPrefs.edit().putLong(SHARED_KEY_CHECK_UPDATE_SHOW_DIALOG_TIME,lCurrentCheckUpdateTime).commit();
			}
			return;
		}
		String strVersion = mPrefs.getString(SHARED_KEY_UPDATE_NEW_VERSION, null);
		String strURL = mPrefs.getString(SHARED_KEY_UPDATE_APK_URL, null);
		int nFunCont = mPrefs.getInt(SHARED_KEY_UPDATE_FUN_CONT, 0);
		String strFunList = mPrefs.getString(SHARED_KEY_UPDATE_FUN_LIST, null);
		if (strVersion == null || strURL == null || nFunCont <= 0 || strFunList == null) {
			return;
		}
		String strFuns[] = strFunList.split("&");
		if (nFunCont !=  strFuns.length) {
			return;
		}
		
		// main页面设置红点
		if (ivNew != null) {
			ivNew.setVisibility(View.VISIBLE);
		}
		
		if (alertDialog == null) {
			// 弹出更新对话框
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.update_title));
			// Message is the version followed by numbered lines, e.g. "v2.1\n1.foo\n2.bar" for the
			// list "foo&bar".
			String strMessage = "v" + strVersion + "\n";
			for (int i = 0; i < strFuns.length; ++i) {
				strMessage += ("" + (i + 1) + ".");
				strMessage += strFuns[i];
				if (i != strFuns.length - 1) {
					strMessage += "\n";
				}
			}
			builder.setMessage(strMessage);
			builder.setPositiveButton(R.string.update_btn_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					FlurryAgent.logEvent("Update_V3.0");
					DownloadUtils.download(StartActivity.this, strURL);
				}
			});
			builder.setNegativeButton(R.string.update_btn_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					FlurryAgent.logEvent("NotNow_V3.0");
				}
			});
			alertDialog = builder.create();
			alertDialog.show();
		} else {
			if (alertDialog.isShowing() == false) {
				alertDialog.show();
			}
		}
		
		// Recorded after the dialog is shown, so a run that returns early leaves the throttle
		// window where it was.
		mPrefs.edit().putLong(SHARED_KEY_CHECK_UPDATE_SHOW_DIALOG_TIME,lCurrentCheckUpdateTime).commit();	// 记录显示更新时间
	}
	
	private long waitTime = 2000;
	private long touchTime = 0;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Double-back exit: the first press shows a toast, and a second press within 2000 ms
		// finishes; e.g. presses at t and t+1500 exit, but at t+2500 the toast is shown again.
		// Auto-repeat events from a held key are ignored.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0){
			long currentTime = System.currentTimeMillis();
			if((currentTime-touchTime)>=waitTime){
				Toast.makeText(this, R.string.start_page_back_confirm, Toast.LENGTH_SHORT).show();
				touchTime = currentTime;
			}else{
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void finish() {
		super.finish();
	}
	
	/**
	 * Sends app version, gmid and language for the push-product request; the reply arrives in
	 * onRequest with the PUSH_PRODUCT code.
	 */
	private  void SetHttpRequestForPushProduct() {
		PushProductParam params = new PushProductParam();
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			params.setVersion(packageInfo.versionName);
		} catch (NameNotFoundException e1) {
			e1.printStackTrace();
		}
		String strGmid = getGmidFromRaw();
		if (strGmid != null) {
			params.setGmid(strGmid);
		}
		String strCountry = Locale.getDefault().getCountry();
		String strLan = Locale.getDefault().getLanguage();
		// Devices in the TW country are reported with the language code "ch" regardless of their
		// actual language.
		if (strCountry.equals("TW")) {
			strLan = "ch";
		}
		params.setLan(strLan);
		RPCClient.getInstance().pushProduct(params, this);
	}

	/**
	 * Reads the bundled raw resource and decodes it as UTF-8; any exception yields null, and the
	 * callers then leave gmid unset.
	 */
	private String getGmidFromRaw() {
		String result = null;
		try {
			InputStream in = getResources().openRawResource(R.raw.gmid);
			byte[] buffer = new byte[in.available()];
			in.read(buffer);
			in.close();
			result = EncodingUtils.getString(buffer, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
	
	/**
	 * Handles the ad chosen by onRequest; the stored "ad_id" decides between re-showing the cached
	 * image and replacing it.
	 */
	private void showProdAdPOP(StatusBarInfo POPAd){
		// Assigned before the id check, so even an ad without an id becomes the main-ad button's
		// click target.
		mPOPAd = POPAd;
		if (mPOPAd.getId() == null) {
			Log.e(TAG, "[showProdAdPOP] - Null Ad ID");
			return;
		}
		// 获取旧的mPOPAd ID，如果和新的一样，说明不需要重新下载图片，就只需要按时间更换图片
		String strOldAdID = mPrefs.getString("ad_id", "-1");
		// The default "-1" for the stored id makes the first ad ever received take the new-ad
		// branch.
		if (mPOPAd.getId().compareTo(strOldAdID) == 0) {
			// 没有发现新的广告，检测是否过期
			if (mPrefs.contains("ad_start") == false) {
				// 说明是第一次赋值广告拉取的开始时间
				mPrefs.edit().putString("ad_start", mPOPAd.getStartdate()).commit();
			}
			if (mPrefs.contains("ad_expire") == false) {
				// 说明是第一次赋值广告拉取的结束时间
				mPrefs.edit().putString("ad_expire", mPOPAd.getExpiredate()).commit();
			}
			long time = System.currentTimeMillis();
			Date curDate = new Date(time);
			// The expiry string is parsed as yyyy-MM-dd at midnight in the default time zone, so
			// the ad counts as expired from the very start of its expiry day.
			SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd");
			Date expireDate = null;
			try {
				expireDate = simpleDate.parse(mPOPAd.getExpiredate());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			if (expireDate != null) {
				// An expired ad is only logged; the button keeps whatever image it already had.
				if (curDate.after(expireDate)) {
					// 过期
					Log.w(TAG, "[showProdAdPOP] - Old Ad with ID = " + mPOPAd.getId()
							+ " is Expired");
				} else {
					// 没有过期
					// 检测缓存的图片文件是否存在
					File fileAd = getAdCacheFilePath();
					// A cache path of null means external storage is not mounted, and then neither
					// branch runs.
					if (fileAd != null && fileAd.exists() == false) {
						Log.w(TAG, "[showProdAdPOP] - Cache Ad file is not exist, then try download it");
						new ImageAsynTask().execute();
					} else if (fileAd != null && fileAd.exists() == true) {
						// 重新显示缓存所在路径下的Ad图片
						Bitmap bitmap = BitmapFactory.decodeFile(fileAd.toString());
						ibtnMainAd.setImageBitmap(bitmap);
					}
				}
			} else {
				Log.e(TAG, "[showProdAdPOP] - Error Expire Date data");
			}
		} else {
			// 发现新的广告
			// 1、刷新Shared中的数据
			mPrefs.edit().putString("ad_id", mPOPAd.getId()).commit();
			mPrefs.edit().putString("ad_start", mPOPAd.getStartdate()).commit();
			mPrefs.edit().putString("ad_expire", mPOPAd.getExpiredate()).commit();
			// 2、删除已经缓存的旧Ad图片文件
			File fileAd = getAdCacheFilePath();
			// Download happens when the old file was deleted, was absent, or there is no storage
			// path (the downloader then gets no file and returns null); only a failed delete skips
			// it.
			if (fileAd != null && fileAd.exists() == true && fileAd.delete() == false) {
				Log.e(TAG, "[showProdAdPOP] - Delete old cache Ad file FAILED");
			} else {
				// 3、缓存地址的文件不存在，那么就下载
				new ImageAsynTask().execute();
			}
		}
	}

	/**
	 * Downloads the ad image off the main thread and sets it on the main-ad button afterwards; a
	 * null result leaves the button unchanged.
	 */
	private class ImageAsynTask extends AsyncTask<Void, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(Void... params) {
			return downloadAdBitmap();
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			if (result != null) {
				ibtnMainAd.setImageBitmap(result);
				ibtnMainAd.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

	}

	/**
	 * Streams mPOPAd's image URL into the single cache file and decodes the bitmap from that file;
	 * it returns null when there is no storage path or on any IOException, a malformed URL
	 * included.
	 */
	private Bitmap downloadAdBitmap() {
		Bitmap bitmap = null;
		String imageUri = mPOPAd.getUrl();
		// 从网络下载图片
		InputStream is = null;
		BufferedOutputStream bos = null;
		try {
			URL myFileUrl = new URL(imageUri);
			HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
			conn.setDoInput(true);
			conn.connect();
			is = conn.getInputStream();
			File cacheFile = getAdCacheFilePath();
			if (cacheFile != null) {
				bos = new BufferedOutputStream(new FileOutputStream(cacheFile));
				byte[] buf = new byte[1024];
				int len = 0;
				while ((len = is.read(buf)) > 0) {
					bos.write(buf, 0, len);
				}
				is.close();
				bos.close();
				bitmap = BitmapFactory.decodeFile(cacheFile.getCanonicalPath());
			} else {
				is.close();
			}
		} catch (IOException e) {
			// closeQuietly tolerates null, so this is correct whichever stream was opened before
			// the failure.
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(bos);
			e.printStackTrace();
		}
		
		return bitmap;
	}
	
	/**
	 * One fixed file, .Ad in the .show_ad folder under external storage, so only one ad image is
	 * cached at a time; it returns null when storage is not mounted and creates the folder if it
	 * is missing.
	 */
	private File getAdCacheFilePath() {
		File cacheFile = null;
		try {
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				File sdCardDir = Environment.getExternalStorageDirectory();
				File dir = new File(sdCardDir.getCanonicalPath() + File.separator + ".show_ad");
				if (!dir.exists()) {
					dir.mkdirs();
				}
				cacheFile = new File(dir, ".Ad");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return cacheFile;
	}

	@Override
	public void onClick(View v) {
		
	}

	/**
	 * Serves the same two pre-inflated pages; the constructor assigns the activity's page fields
	 * as a side effect.
	 */
	class MyViewPagerAdapter extends PagerAdapter {

		public MyViewPagerAdapter() {
			mViewPage1 = getLayoutInflater().inflate(R.layout.page_buttons_1, null);
			mViewPage2 = getLayoutInflater().inflate(R.layout.page_buttons_2, null);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Only detaches the view; the page object itself lives on in the field and is added
			// again by instantiateItem.
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Position 0 is the first button page and 1 the second; getCount limits positions to
			// these two.
			View view = null;
			switch (position) {
			case 0:
				container.addView(mViewPage1);
				view = mViewPage1;
				break;
			case 1:
				container.addView(mViewPage2);
				view = mViewPage2;
				break;
			}
			return view;
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Pages are returned as their own key objects, so identity comparison is enough.
			return arg0 == arg1;
		}

	}

	class MyOnPageChangeListener implements OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int arg0) {
			// The arrow pointing toward the current page is hidden and the other one shown.
			switch (arg0) {
			case 0:
				ivGoLeft.setVisibility(View.INVISIBLE);
				ivGoRight.setVisibility(View.VISIBLE);
				break;
			case 1:
				ivGoLeft.setVisibility(View.VISIBLE);
				ivGoRight.setVisibility(View.INVISIBLE);
				break;
			}
		}

	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.arcsoft.show.server.RPCClient.OnRequestListener#onRequest(int, int, int,
	 * java.lang.Object)
	 */
	@Override
	public void onRequest(int result, int requestCode, int requestId, final Object obj) {
		// Cancelled requests are ignored; everything else runs on the UI thread, since it updates
		// views and shows dialogs.
		if (result == ErrorCode.CANCEL) {
			return;
		}
		runOnUiThread(new Runnable() {
			public void run() {
				if (result == ErrorCode.REQUEST_SUCCESS && requestCode == RequestCode.PRODUCT_AD2) {
					synchronized (this) 
					{
						ProductAd2Res adResult = (ProductAd2Res) obj;
						adResult.URLDecode();
						//获取到分辨率，显示使用
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(StartActivity.this.getApplicationContext());
						int dpi = DisplayMetrics.DENSITY_MEDIUM;
						if(prefs!=null){
							// A stored density of -1, meaning none recorded yet, is treated as
							// medium density.
							dpi = prefs.getInt("dpi",-1);//-1 位没有设置
							if(dpi==-1)
								dpi = DisplayMetrics.DENSITY_MEDIUM;
						}
						
						// Same tiers as the dynamic ads: <=160 low, >=320 high, otherwise mid;
						// e.g. a stored 240 picks the mid list.
						if(dpi<=DisplayMetrics.DENSITY_MEDIUM){//按低分辨率传入
							List<StatusBarInfo> list_ad_push_low= adResult.getAd_push_low();
							if (list_ad_push_low != null && list_ad_push_low.size() != 0) {
								// Only the first ad of the chosen list is used.
								StatusBarInfo popAd = list_ad_push_low.get(0);
								if (popAd != null) {
									showProdAdPOP(popAd);
								}
							}
						}
						else if(dpi>=DisplayMetrics.DENSITY_XHIGH){//按高分辨率传入
							List<StatusBarInfo> list_ad_push_high= adResult.getAd_push_high();
							if (list_ad_push_high != null && list_ad_push_high.size() != 0) {
								StatusBarInfo popAd = list_ad_push_high.get(0);
								if (popAd != null) {
									showProdAdPOP(popAd);
								}
							}
						}
						else {//按中分辨率传入
							List<StatusBarInfo> list_ad_push_mid= adResult.getAd_push_mid();
							if (list_ad_push_mid != null && list_ad_push_mid.size() != 0) {
								StatusBarInfo popAd = list_ad_push_mid.get(0);
								if (popAd != null) {
									showProdAdPOP(popAd);
								}
							}
						}
						
						
					}	// synchronized
				}
				if (result == ErrorCode.REQUEST_SUCCESS && requestCode == RequestCode.PUSH_PRODUCT) {
					synchronized (this) 
					{
						PushProductRes msgResult = (PushProductRes) obj;
						msgResult.URLDecode();
						if (msgResult.getList() == null || msgResult.getList().isEmpty()) {
							return;
						}
						PushProductInfo info = msgResult.getList().get(0);
						String md5 = info.getMd5();
						String title = info.getTitle();
						String desc = info.getAppdesc();
						final String downloadURL = info.getAppdownloadurl();
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(StartActivity.this
								.getApplicationContext());
						String lastMd5 = prefs.getString(SHARED_KEY_PUSH_RPODUCT_MD5, null);
						// The new md5 is stored before the fields are checked, so a product with
						// missing title, description or URL is marked as seen and never prompts
						// later.
						if (md5 != null && !md5.equals(lastMd5)) {
							prefs.edit().putString(SHARED_KEY_PUSH_RPODUCT_MD5, md5).commit();
							// 更新对话框
							if(title != null && desc != null && downloadURL != null){
								AlertDialog.Builder builder = new AlertDialog.Builder(StartActivity.this);
								builder.setTitle(title);
								builder.setMessage(desc);
								builder.setPositiveButton(R.string.update_btn_ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										DownloadUtils.download(StartActivity.this, downloadURL);
									}
								});
								builder.setNegativeButton(R.string.update_btn_cancel,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
											}
										});
								AlertDialog dialog = builder.create();
								dialog.show();
							}
						}
					}	// synchronized
				}
			}
		});
	}
	
	/**
	 * Sends gmid and app version for the product-ad request; a null gmid is logged and the request
	 * is still sent without it.
	 */
	private void SetHttpRequestForProductAd() {
		ProductAd2Param params = new ProductAd2Param();
		String strGmid = getGmidFromRaw();
		if (strGmid != null) {
			params.setGmid(strGmid);
		} else {
			Log.e(TAG, "[SetHttpRequestForProductAd] - GMID is NULL");
		}
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			params.setVersion(packageInfo.versionName);
		} catch (NameNotFoundException e1) {
			e1.printStackTrace();
		}
		RPCClient.getInstance().productAd2(params, this);
	}
}
