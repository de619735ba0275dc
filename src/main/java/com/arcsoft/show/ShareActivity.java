/*
 * Shows a finished photo and offers saving, makeup, upload and social sharing for it. The bitmap
 * comes from the application's temp cache in onCreate; a delayed message can save it to the album
 * on a worker thread, and face detection on another thread enables the makeup action. Every share
 * path first calls canShare, which writes the bitmap once to a fixed temp JPEG whose path then
 * goes to ShareTo, the Weixin request builder or the chooser. Upload through UploadActivity
 * depends on login and on the photo-count reply that getPhotoNum requests and onRequest handles.
 * Results from child activities are handled in onActivityResult, forwarded to Share, and back
 * codes are passed up by finishing with the same code.
 */
package com.arcsoft.show;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.arcsoft.show.display.UploadActivity;
import com.arcsoft.show.engine.Engine;
import com.arcsoft.show.server.ErrorCode;
import com.arcsoft.show.server.RPCClient;
import com.arcsoft.show.server.RequestCode;
import com.arcsoft.show.server.data.GetMyPhotoParam;
import com.arcsoft.show.server.data.GetMyPhotoRes;
import com.arcsoft.show.server.data.UserInfo;
import com.arcsoft.show.sns.Share;
import com.arcsoft.show.sns.ShareOauthListener;
import com.arcsoft.show.utils.BitmapUtils;
import com.arcsoft.show.utils.LogUtils;
import com.arcsoft.show.utils.PxDpTransformer;
import com.flurry.android.FlurryAgent;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Implements ShareOauthListener to continue a share once an account binding finishes, and
 * RPCClient.OnRequestListener to receive the photo-count reply requested in getPhotoNum.
 */
public class ShareActivity extends BaseActivity implements ShareOauthListener, RPCClient.OnRequestListener {
	private final static String LOG_TAG = ShareActivity.class.getSimpleName();

	private Share mShare;

	/**
	 * The image being shown and shared; taken from the application temp cache in onCreate and put
	 * back into that cache just before UploadActivity is started.
	 */
	private Bitmap mBitmap;
	/**
	 * Null until canShare runs; after that it always holds Common.SRC_CACHE_SHARE_TEMP, the path
	 * passed as coverpath to ShareTo and decoded by shareWeixin.
	 */
	private String mTempFileName;
	private boolean mIsFromSelfshow = false;

	/**
	 * Face feature points from the 'points' extra, passed on unchanged to UploadActivity.
	 */
	private int[] mFeaturePoint;

	private ImageView mImageAutoSave;
	private TextView mMsgAutoSave;
	private ImageView mBtnMakeup;
	/**
	 * Set false in initViews and back to true only when detection reports a face; while false a
	 * tap on the makeup button only shows a tip.
	 */
	private boolean mIsBtnMakeupEnable = true;
	private ImageView mBtnTakePhoto;
	private ImageButton mBtnTips;
	private LinearLayout mActionGroup;
	private View hideView;

	private Button shareto_show;
	private ImageButton btn_shareto_tips;
	private TextView shareto_show_text;
	/**
	 * False while the share-to-show button is disabled: during the photo-count request started in
	 * onResume, after btn_disable, or when the server reply leaves no upload.
	 */
	private boolean mIsSharetoShowEnable = true;
	/**
	 * Becomes true once a photo-count answer is known, from the server or from a login result;
	 * only then does a tap on the disabled button explain why.
	 */
	private boolean mIsGetNumber = false;
	/**
	 * Chooses between the black-list message and the photo-limit message for taps on the disabled
	 * button.
	 */
	private boolean mIsBlackList = false;

	/**
	 * Id returned by RPCClient for the last getMyPhoto call.
	 */
	private int mRequestId;

	/**
	 * Request codes for startActivityForResult; any other code, such as Common.REQUEST_MAKEUP,
	 * falls to the default branch in onActivityResult but still reaches mShare.
	 */
	private static final int ACT_LOG_IN = 1;
	private static final int ACT_UP_LOAD = 2;

	/**
	 * Message codes for mHandler; MSG_AUTO_SAVE is sent DELAY_AUTO_SAVE milliseconds after
	 * onCreate.
	 */
	private static final int MSG_AUTO_SAVE = 1;
	private static final int MSG_SAVE_FINISHED = 2;
	private static final int MSG_DETECT_SUCCESSED = 3;
	private static final int MSG_DETECT_FAILED = 4;
	private static final int DELAY_AUTO_SAVE = 500;

	private static final int DIALOG_SUBMIT = -101;
	private static final int DIALOG_PROGRESS = 17;

	/**
	 * Created on the main thread while the activity is constructed, so its messages and posted
	 * runnables run there; worker threads use it to reach the views.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_AUTO_SAVE:
				// The JPEG write is moved off the main thread; saveFile posts its own UI update
				// back.
				new Thread() {
					@Override
					public void run() {
						saveFile();
					}
				}.start();
				break;
			// A face was found: enable the makeup button and hide its tip.
			case MSG_DETECT_SUCCESSED:
				if (mBtnMakeup != null) {
					mBtnMakeup.setImageDrawable(getResources().getDrawable(R.drawable.ic_makeup));
					mIsBtnMakeupEnable = true;
				}
				if (mBtnTips != null) {
					mBtnTips.setVisibility(View.GONE);
				}
				break;
			case MSG_DETECT_FAILED:
				FlurryAgent.logEvent("UnMakeup_V2.0");
				break;
			}
		}
	};

	/**
	 * Guards saveTempFile so the temp JPEG is written at most once per activity instance, on the
	 * first successful share attempt.
	 */
	private boolean isSaveTemp = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Takes the bitmap before the cache may be cleared; with show_actions the cache keeps its
		// reference, otherwise it is emptied.
		mBitmap = ((MyApplication) getApplication()).getTempCache();
		if (!getIntent().getBooleanExtra("show_actions", false)) {
			((MyApplication) getApplication()).setTempCache(null);
		}
		mFeaturePoint = getIntent().getIntArrayExtra("points");
		mShare = Share.getInstance(getApplicationContext());

		/**
		 * 将该app注册到微信
		 */
		mIWXAPI = WXAPIFactory.createWXAPI(this, "WEIXIN_APP_ID", false);
		mIWXAPI.registerApp("WEIXIN_APP_ID");

		setContentView(R.layout.sava_share);

		initViews();

		// Auto-save starts 500 ms later through mHandler; without need_auto_save the image counts
		// as already saved and the label says so at once.
		if (getIntent().getBooleanExtra("need_auto_save", false)) {
			mHandler.sendEmptyMessageDelayed(MSG_AUTO_SAVE, DELAY_AUTO_SAVE);
		} else {
			mImageAutoSave.setVisibility(View.VISIBLE);
			mMsgAutoSave.setText(R.string.saved_to_system_album);
		}
		// A missing SD card hides the saved indicator in both cases, even when auto-save was
		// scheduled; saveFile itself does not check the card.
		if (!Utils.isSDCardAvailable()) {
			Utils.showTipInfo(ShareActivity.this, getString(R.string.err_no_sdcard));
			mImageAutoSave.setVisibility(View.GONE);
			mMsgAutoSave.setVisibility(View.GONE);
		}
	}

	/**
	 * Asks the server how many photos this user may still upload; the reply arrives later in
	 * onRequest. onResume calls it only when Config reports a login.
	 */
	private void getPhotoNum() {
		GetMyPhotoParam inputParam = new GetMyPhotoParam();
		UserInfo userInfo = Config.getInstance().getUserInfo();
		inputParam.setAccess_token(userInfo.mAccessToken);
		inputParam.setUserid(userInfo.mUserID);

		PackageInfo pi;
		try {
			// If the package lookup fails the version field is left unset and the request is still
			// sent.
			pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			inputParam.setVersion(pi.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		mRequestId = RPCClient.getInstance().getMyPhoto(inputParam, this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mBitmap = null;

		if (mShare != null) {
			mShare.unregisterKongJianReceivers();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_SUBMIT:
			dialog = new AlertDialog.Builder(this).setTitle(R.string.save_share_back_dialog)
					.setPositiveButton(R.string.msg_dialog_clear_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent mainIntent = new Intent(ShareActivity.this, StartActivity.class);
							mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(mainIntent);
							finish();
						}
					}).setNegativeButton(R.string.msg_dialog_clear_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).create();
			break;

		case DIALOG_PROGRESS:
			/** Progress Dialog */
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progressDialog.setMessage(getString(R.string.loading));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case ACT_LOG_IN: {
			// Login succeeded: continue straight to upload, as the share-to-show tap does for a
			// user who is already logged in.
			if (resultCode == RESULT_OK) {
				Config.getInstance().getUserInfo();
				if (mIsFromSelfshow == true) {
					((MyApplication) getApplication()).setLogin(true);
				}
				((MyApplication) getApplication()).setTempCache(mBitmap);
				Intent intent = new Intent(this, UploadActivity.class);
				intent.putExtra("points", mFeaturePoint);
				intent.putExtra("is_from_selfshow", mIsFromSelfshow);
				startActivityForResult(intent, ACT_UP_LOAD);
			} else if (resultCode == Common.MAX_NUMBER_PHOTO) {
				btn_disable(R.string.share_to_tip);
			} else if (resultCode == Common.IS_BLACK_LIST) {
				btn_disable(R.string.black_list);
				mIsBlackList = true;
			}
		}
			break;
		case ACT_UP_LOAD: {
			// Both a plain success and a request to return to the self-show screen count as a
			// finished upload.
			if (resultCode == Common.RESULT_BACK_TO_SELFSHOW || resultCode == RESULT_OK) {
				Toast.makeText(this, getString(R.string.upload_success), Toast.LENGTH_SHORT).show();
			}

		}
			break;
		default:
			break;
		}
		if (mShare != null) {
			mShare.onActivityResult(requestCode, resultCode, data);
		}
		// These checks run after the switch, so a back code from any child closes this activity
		// too: UploadActivity returning RESULT_BACK_TO_HOME makes this activity return
		// RESULT_BACK_TO_HOME to its caller.
		if (resultCode == Common.RESULT_BACK_TO_HOME) {
			setResult(Common.RESULT_BACK_TO_HOME);
			finish();
		}

		if (resultCode == Common.RESULT_BACK_TO_SELFSHOW) {
			setResult(Common.RESULT_BACK_TO_SELFSHOW);
			finish();
		}

	}

	/**
	 * Shows the reason, greys out the share-to-show button and shows its tip icon; setting
	 * mIsGetNumber lets later taps repeat the reason.
	 */
	private void btn_disable(int string_id) {
		Toast.makeText(ShareActivity.this, string_id, Toast.LENGTH_SHORT).show();
		shareto_show.setBackgroundDrawable(getResources().getDrawable(R.drawable.show_btn_share_to_show_disable));
		mIsSharetoShowEnable = false;
		mIsGetNumber = true;
		btn_shareto_tips.setVisibility(View.VISIBLE);
	}

	private void initViews() {
		TextView tv = (TextView) findViewById(R.id.title);
		tv.setText(getString(R.string.save_share));
		tv.setTextColor(getResources().getColor(R.color.text_main));
		TextView backbtn = (TextView) findViewById(R.id.btn_back);
		backbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			}
		});

		// Read here rather than in onCreate because the back-to-home label and its 100 dp width
		// depend on it.
		if (getIntent() != null) {
			mIsFromSelfshow = getIntent().getBooleanExtra("is_from_selfshow", false);
		}
		TextView textViewBackToHome = (TextView) findViewById(R.id.back_to_home);
		if (mIsFromSelfshow) {
			textViewBackToHome.setText(R.string.self_show);
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) textViewBackToHome.getLayoutParams();
			layoutParams.width = PxDpTransformer.dip2px(this, 100);
			textViewBackToHome.setLayoutParams(layoutParams);
		}
		// Returns a code instead of starting an activity, so the caller decides where home or
		// self-show is.
		textViewBackToHome.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mIsFromSelfshow) {
					setResult(Common.RESULT_BACK_TO_SELFSHOW);
				} else {
					setResult(Common.RESULT_BACK_TO_HOME);
				}
				finish();
			}
		});

		mImageAutoSave = (ImageView) findViewById(R.id.image_auto_save);
		mMsgAutoSave = (TextView) findViewById(R.id.msg_auto_save);

		mBtnMakeup = (ImageView) findViewById(R.id.btn_makeup);
		hideView = findViewById(R.id.hide_view);
		mBtnMakeup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIsBtnMakeupEnable) {
					FlurryAgent.logEvent("ToMakeup_V2.0");

					Intent intent = new Intent(ShareActivity.this, DetectActivity.class);
					intent.putExtra("filename", getIntent().getStringExtra("filename"));
					intent.putExtra("is_from_gallery", false);
					intent.putExtra("source", Common.SOURCE_BEAUTY);
					startActivityForResult(intent, Common.REQUEST_MAKEUP);
				} else {
					Utils.showTipInfo(ShareActivity.this, getString(R.string.detect_error), 0.5f);
				}
			}
		});
		// The makeup button starts disabled and only a successful detectFace run enables it, which
		// happens only when show_actions is set.
		mBtnMakeup.setImageDrawable(getResources().getDrawable(R.drawable.ic_makeup_disable));
		mIsBtnMakeupEnable = false;

		mBtnTakePhoto = (ImageView) findViewById(R.id.btn_take_photo);
		mBtnTakePhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Utils.isSDCardAvailable()) {
					Utils.showTipInfo(ShareActivity.this, getString(R.string.err_no_sdcard));
				} else {
					FlurryAgent.logEvent("AnotherPhoto_V2.0");

					// Returning RESULT_BACK_TO_CAREMA lets the caller reopen the camera.
					setResult(Common.RESULT_BACK_TO_CAREMA);
					finish();
				}
			}
		});

		mBtnTips = (ImageButton) findViewById(R.id.btn_tips);

		mActionGroup = (LinearLayout) findViewById(R.id.action_group);
		// Without show_actions the action row and hide view are removed and no face detection
		// runs.
		if (!getIntent().getBooleanExtra("show_actions", false)) {
			hideView.setVisibility(View.GONE);
			mActionGroup.setVisibility(View.GONE);
		} else {
			mActionGroup.setVisibility(View.VISIBLE);
			detectFace();
		}

		shareto_show = (Button) findViewById(R.id.shareto_show);
		// The listener keeps its own lastClickTime, starting at zero, so the first tap is never
		// ignored.
		shareto_show.setOnClickListener(new View.OnClickListener() {
			private long lastClickTime;

			@Override
			public void onClick(View v) {
				if (mIsSharetoShowEnable) {
					FlurryAgent.logEvent("ShareShow_V3.0");
					// ignore repeated clicks within one second
					if (Calendar.getInstance().getTimeInMillis() - lastClickTime < 1000) {
						return;
					}
					lastClickTime = Calendar.getInstance().getTimeInMillis();
					// canShare also writes the temp file; the branches then check the network,
					// send a user who is not logged in to SignInActivity (continued in
					// onActivityResult), or hand the bitmap to UploadActivity through the
					// application cache.
					if (canShare()) {
						if (!Utils.isNetworkConnect(ShareActivity.this)) {
							Utils.showError(ShareActivity.this, ErrorCode.NETWORK_ERROR);
						} else if (!Config.getInstance().isLogin()) {
							FlurryAgent.logEvent("SignIn_V2.0");
							Intent intent = new Intent(ShareActivity.this, SignInActivity.class);
							intent.putExtra("is_share_to_login", true);
							startActivityForResult(intent, ACT_LOG_IN);
						} else {
							((MyApplication) getApplication()).setTempCache(mBitmap);
							Intent intent = new Intent(ShareActivity.this, UploadActivity.class);
							intent.putExtra("points", mFeaturePoint);
							intent.putExtra("is_from_selfshow", mIsFromSelfshow);
							startActivityForResult(intent, ACT_UP_LOAD);
						}
					}
				} else {
					// A disabled button stays silent until the server or login result is known.
					if (mIsBlackList) {
						if (mIsGetNumber) {
							Toast.makeText(ShareActivity.this, R.string.black_list, Toast.LENGTH_SHORT).show();
						}
					} else {
						if (mIsGetNumber) {
							Toast.makeText(ShareActivity.this, R.string.share_to_tip, Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		});
		btn_shareto_tips = (ImageButton) findViewById(R.id.btn_shareto_tips);
		shareto_show_text = (TextView) findViewById(R.id.shareto_show_text);

		// The four SNS buttons differ only in their tag: an unbound account starts binding through
		// snsBind and onOauthComplete later opens ShareTo; a bound one opens ShareTo now with the
		// tag and the temp file path.
		Button sina = (Button) findViewById(R.id.sina);
		sina.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (canShare()) {
					if (!Utils.isNetworkConnect(ShareActivity.this)) {
						Utils.showError(ShareActivity.this, ErrorCode.NETWORK_ERROR);
					} else if (!mShare.isSnsBind("sina")) {
						mShare.snsBind(ShareActivity.this, "sina", ShareActivity.this);
					} else {
						Intent intent = new Intent(ShareActivity.this, ShareTo.class);
						intent.putExtra("tag", "sina");
						intent.putExtra("coverpath", mTempFileName);
						startActivity(intent);
					}
				}
			}
		});

		Button tencent = (Button) findViewById(R.id.tencent);
		tencent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (canShare()) {
					if (!Utils.isNetworkConnect(ShareActivity.this)) {
						Utils.showError(ShareActivity.this, ErrorCode.NETWORK_ERROR);
					} else if (!mShare.isSnsBind("tencent")) {
						mShare.snsBind(ShareActivity.this, "tencent", ShareActivity.this);
					} else {
						Intent intent = new Intent(ShareActivity.this, ShareTo.class);
						intent.putExtra("tag", "tencent");
						intent.putExtra("coverpath", mTempFileName);
						startActivity(intent);
					}
				}
			}
		});

		Button qzone = (Button) findViewById(R.id.qzone);
		qzone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (canShare()) {
					if (!Utils.isNetworkConnect(ShareActivity.this)) {
						Utils.showError(ShareActivity.this, ErrorCode.NETWORK_ERROR);
					} else if (!mShare.isSnsBind("qzone")) {
						mShare.snsBind(ShareActivity.this, "qzone", ShareActivity.this);
					} else {
						Intent intent = new Intent(ShareActivity.this, ShareTo.class);
						intent.putExtra("tag", "qzone");
						intent.putExtra("coverpath", mTempFileName);
						startActivity(intent);
					}
				}
			}
		});

		Button renren = (Button) findViewById(R.id.renren);
		renren.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (canShare()) {
					if (!Utils.isNetworkConnect(ShareActivity.this)) {
						Utils.showError(ShareActivity.this, ErrorCode.NETWORK_ERROR);
					} else if (!mShare.isSnsBind("renren")) {
						mShare.snsBind(ShareActivity.this, "renren", ShareActivity.this);
					} else {
						Intent intent = new Intent(ShareActivity.this, ShareTo.class);
						intent.putExtra("tag", "renren");
						intent.putExtra("coverpath", mTempFileName);
						startActivity(intent);
					}
				}
			}
		});

		/**
		 * 微信 保存分享
		 * 
		 */
		Button weixin = (Button) findViewById(R.id.weixin);
		// Sends to a chat. Install and API support are checked first; the analytics event is
		// logged whenever canShare succeeds, even if nothing was sent.
		weixin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (canShare()) {
					if (mIWXAPI.isWXAppInstalled() && mIWXAPI.isWXAppSupportAPI()) {
						shareWeixin(SendMessageToWX.Req.WXSceneSession);
					} else {
						if (!mIWXAPI.isWXAppInstalled()) {
							Utils.showTipInfo(ShareActivity.this, getString(R.string.save_share_weixin_install));
						} else if (!mIWXAPI.isWXAppSupportAPI()) {
							Utils.showTipInfo(ShareActivity.this, getString(R.string.save_share_weixin_version));
						}
					}
					FlurryAgent.logEvent("ShareWeiXin_V2.0");
				}
			}
		});

		/**
		 * 微信 保存分享 朋友圈
		 * 
		 */
		Button friends = (Button) findViewById(R.id.friends);
		friends.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (canShare()) {
					if (mIWXAPI.isWXAppInstalled() && mIWXAPI.isWXAppSupportAPI()) {
						// Posting to the timeline needs the installed app's reported API level to
						// be at least TIMELINE_SUPPORTED_VERSION.
						if (mIWXAPI.getWXAppSupportAPI() >= TIMELINE_SUPPORTED_VERSION) {
							shareWeixin(SendMessageToWX.Req.WXSceneTimeline);
						} else {
							Utils.showTipInfo(ShareActivity.this,
									getString(R.string.save_share_weixin_timeline_not_support));
						}
					} else {
						if (!mIWXAPI.isWXAppInstalled()) {
							Utils.showTipInfo(ShareActivity.this, getString(R.string.save_share_weixin_install));
						} else if (!mIWXAPI.isWXAppSupportAPI()) {
							Utils.showTipInfo(ShareActivity.this, getString(R.string.save_share_weixin_version));
						}
					}
					FlurryAgent.logEvent("SharePengYouQuan_V2.0");
				}
			}
		});
	}

	/**
	 * Detection runs on a worker thread and the result comes back to mHandler as
	 * MSG_DETECT_SUCCESSED or MSG_DETECT_FAILED.
	 */
	private void detectFace() {
		new Thread() {
			@Override
			public void run() {
				if (detect()) {
					mHandler.sendEmptyMessage(MSG_DETECT_SUCCESSED);
				} else {
					mHandler.sendEmptyMessage(MSG_DETECT_FAILED);
				}
			}
		}.start();
	}

	/**
	 * Returns false when there is no bitmap; otherwise the engine call gets fresh arrays and only
	 * the face count in facenums[0] is read afterwards, any nonzero count meaning a face.
	 */
	private boolean detect() {
		boolean isFacedetected = false;
		if (mBitmap != null) {
			int[] facenums = new int[1];
			int[] pftThetas = new int[8];
			int[] pfeatures = new int[32];
			Engine.getInstance().loadImage(mBitmap, facenums, pftThetas, pfeatures);
			if (facenums[0] == 0) {
				isFacedetected = false;
			} else {
				isFacedetected = true;
			}
		}
		return isFacedetected;
	}

	@Override
	protected void onResume() {
		// Every resume while logged in disables share-to-show and asks the server again; onRequest
		// re-enables the button if uploads remain.
		if (Config.getInstance().isLogin()) {
			shareto_show.setBackgroundDrawable(getResources().getDrawable(R.drawable.show_btn_share_to_show_disable));
			mIsSharetoShowEnable = false;
			getPhotoNum();
		}
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	/**
	 * Returns false only when no SD card is present, after showing a tip. Otherwise it points
	 * mTempFileName at the fixed temp path and writes the file if it is not written yet; it
	 * returns true even when mBitmap is null and nothing was written.
	 */
	private boolean canShare() {
		boolean ret = true;
		if (!Utils.isSDCardAvailable()) {
			Utils.showTipInfo(ShareActivity.this, getString(R.string.save_share_no_sdcard));
			ret = false;
		} else {
			mTempFileName = Common.SRC_CACHE_SHARE_TEMP;
			saveTempFile();
			ret = true;
		}
		return ret;
	}

	/**
	 * Runs on a worker thread started from MSG_AUTO_SAVE. View updates are therefore posted back
	 * through mHandler. Does nothing when there is no bitmap. It keeps its own reference, as
	 * onDestroy clears mBitmap.
	 */
	private void saveFile() {
		final Bitmap bitmap = mBitmap;
		if (bitmap != null) {
			File file = new File(Common.getSaveDir(ShareActivity.this));
			if (!file.exists()) {
				file.mkdirs();
			}

			// The name is 'SHOW_' plus the current time as yyyyMMdd_HHmmss, then '_' and the style
			// index; without a style_index extra the name ends in '_-1.jpg'.
			long generation = System.currentTimeMillis();
			Date date = new Date(generation);
			SimpleDateFormat sdfSimpleDateFormat = new SimpleDateFormat("'SHOW'_yyyyMMdd_HHmmss");
			String dateString = sdfSimpleDateFormat.format(date);
			int style_index = -1;
			if (getIntent() != null) {
				style_index = getIntent().getIntExtra("style_index", -1);
			}
			final String fileName = Common.getSaveDir(ShareActivity.this) + "/" + dateString + "_" + style_index
					+ ".jpg";
			File fileImage = new File(fileName);
			OutputStream os = null;
			try {
				os = new FileOutputStream(fileImage);
				// JPEG at quality 90; the success UI is posted right after, before the stream is
				// closed in finally.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);

				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mImageAutoSave.setVisibility(View.VISIBLE);
						mMsgAutoSave.setText(R.string.saved_to_system_album);
						Toast.makeText(ShareActivity.this, R.string.save_success, Toast.LENGTH_SHORT).show();
					}
				});

				// Asks the media scanner to index the new file so it appears in the album.
				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
						Uri.parse("file://" + fileName));
				getApplicationContext().sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Deletes any old file at the fixed temp path before writing, so a file from an earlier share
	 * is replaced. isSaveTemp is set only after compress returns, so a failed open leaves it false
	 * and the next canShare tries again.
	 */
	private void saveTempFile() {
		if (mBitmap != null && !isSaveTemp) {
			File file = new File(Common.CACHE_DIR);
			if (!file.exists()) {
				file.mkdirs();
			}

			File fileImage = new File(Common.SRC_CACHE_SHARE_TEMP);
			if (fileImage.exists()) {
				fileImage.delete();
			}
			OutputStream os = null;
			try {
				os = new FileOutputStream(fileImage);
				mBitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
				isSaveTemp = true;
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Builds an ACTION_SEND intent with the temp file as an image stream and lets the user choose
	 * a target; mTempFileName must have been set by canShare first.
	 */
	private void shareMore() {
		final Intent it = new Intent(Intent.ACTION_SEND);
		String text = getString(R.string.save_share_content);
		String theme = getString(R.string.save_share_title);
		String fullPath = mTempFileName;
		it.setType("image/jpg");
		it.putExtra(Intent.EXTRA_SUBJECT, theme);
		it.putExtra(Intent.EXTRA_TEXT, text);
		it.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fullPath)));
		startActivity(Intent.createChooser(it, getString(R.string.save_share_email_chooser)));
	}

	private IWXAPI mIWXAPI;

	/**
	 * Starting edge length in pixels for the Weixin thumbnail.
	 */
	private static final int THUMB_SIZE = 192;

	private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;

	/**
	 * Decodes the temp JPEG that canShare writes, so canShare must run first; if decoding fails
	 * nothing is sent. The scene is set only for the timeline; for a chat the request keeps the
	 * scene it was created with.
	 */
	private void shareWeixin(int nReqSence) {
		Bitmap bitmap = BitmapFactory.decodeFile(mTempFileName);

		if (null != bitmap) {
			WXImageObject imageObject = new WXImageObject(bitmap);
			WXMediaMessage mediaMessage = new WXMediaMessage();
			mediaMessage.mediaObject = imageObject;

			mediaMessage.thumbData = getThumbData(bitmap);
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("img");
			req.message = mediaMessage;
			if (nReqSence == SendMessageToWX.Req.WXSceneTimeline) {
				req.scene = nReqSence;
			}
			mIWXAPI.sendReq(req);
		}
	}

	private static byte[] getThumbData(Bitmap image) {
		return getThumbDataInternal(image, THUMB_SIZE);
	}

	/**
	 * Scales the original to size by size and encodes it as PNG; if the bytes exceed 32768 it
	 * retries from the original at three quarters of the size: 192, 144, 108, 81, 60 and so on. If
	 * encoding throws, null is returned without a retry.
	 */
	private static byte[] getThumbDataInternal(Bitmap image, int size) {
		if (image == null)
			throw new NullPointerException();

		Bitmap thumbBmp = BitmapUtils.scaleImage(image, size, size);
		if (thumbBmp == null)
			throw new NullPointerException();

		byte[] datas = null;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try {
			thumbBmp.compress(Bitmap.CompressFormat.PNG, 100, output);
			datas = output.toByteArray();
		} catch (Exception e) {
			LogUtils.e(LOG_TAG, e.getMessage());
		} finally {
			// The scaled copy is recycled on every path; the caller's image is not.
			thumbBmp.recycle();
			try {
				output.close();
			} catch (Exception e) {
				LogUtils.e(LOG_TAG, e.getMessage());
			}
		}

		// shrink the thumbnail until it fits in 32 KB
		if (datas != null && datas.length > 32768) {
			datas = getThumbDataInternal(image, (int) (0.75 * size));
		}

		return datas;
	}

	/**
	 * Encodes bmp as PNG at quality 100; with needRecycle the bitmap is recycled after encoding,
	 * so the caller must not use it again.
	 */
	public byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}

		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * The type followed by the current milliseconds, for example 'img' and then the time; null
	 * gives just the time.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	@Override
	public void onOauthComplete(final String mTag, Bundle mValues) {
		removeDialog(DIALOG_PROGRESS);
		Intent intent = new Intent(this, ShareTo.class);
		intent.putExtra("tag", mTag);
		intent.putExtra("coverpath", mTempFileName);
		startActivity(intent);
	}

	@Override
	public void onOauthError(String mTag, String mError) {
		// Posted through mHandler so the dialog removal and the tip run on the main thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(DIALOG_PROGRESS);
				Utils.showTipInfo(ShareActivity.this, getString(R.string.err_time_out));
			}
		});
	}

	@Override
	public void onOauthCancel(String mTag, Bundle mValues) {
	}

	@Override
	public void onRequest(final int result, final int requestCode, int requestId, final Object obj) {
		if (result != ErrorCode.CANCEL) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					switch (requestCode) {
					case RequestCode.GET_MYPHOTO: {
						// Set for any reply, success or not, so taps on a button that is still
						// disabled show a reason.
						mIsGetNumber = true;
						if (result == ErrorCode.REQUEST_SUCCESS) {
							int last_photo_num;
							GetMyPhotoRes getMyPhotoRes = (GetMyPhotoRes) obj;
							// A black-listed user keeps the button disabled; otherwise a nonzero
							// remaining count re-enables it, and zero leaves it disabled with the
							// tip shown.
							if (getMyPhotoRes.getIsblack().equals("1")) {
								btn_shareto_tips.setVisibility(View.VISIBLE);
								mIsBlackList = true;
							} else {
								last_photo_num = getMyPhotoRes.getNum();
								if (last_photo_num != 0) {
									shareto_show.setBackgroundDrawable(getResources().getDrawable(
											R.drawable.btn_show_to_show));
									mIsSharetoShowEnable = true;
									btn_shareto_tips.setVisibility(View.GONE);
								} else {
									btn_shareto_tips.setVisibility(View.VISIBLE);
								}
							}
						}
						if (result != ErrorCode.REQUEST_SUCCESS) {
							// An invalid token or app key clears the stored login, so the next
							// onResume skips the request; other errors only show a network
							// message.
							if (result == ErrorCode.INVALID_TOKEN || result == ErrorCode.INVALID_APPKEY) {
								Config.getInstance().removeUserInfo();
								Toast.makeText(ShareActivity.this, R.string.access_token_error, Toast.LENGTH_SHORT)
										.show();
							} else {
								Toast.makeText(ShareActivity.this, R.string.network_error, Toast.LENGTH_SHORT)
										.show();
							}
						}
					}
						break;

					default:
						break;
					}
				}
			});
		}
	}
}
