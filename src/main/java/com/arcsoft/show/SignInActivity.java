/*
 * Runs social-network sign-in for Sina Weibo and QQ and reports the outcome to the calling
 * activity through setResult. A login button starts OAuth through the shared Share object. On
 * success it sends the matching login RPC. onReply then handles each server reply in a chain: it
 * stores the user in Config and registers the device, optionally fetches the photo count (share
 * flow), and finally fetches the full profile before finishing. mRequestId holds the one request
 * whose reply is still expected, and any reply with a different id is ignored.
 */
package com.arcsoft.show;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.arcsoft.show.server.ErrorCode;
import com.arcsoft.show.server.RPCClient;
import com.arcsoft.show.server.RequestCode;
import com.arcsoft.show.server.data.GetMyPhotoParam;
import com.arcsoft.show.server.data.GetMyPhotoRes;
import com.arcsoft.show.server.data.GetUserInfoByIdParam;
import com.arcsoft.show.server.data.GetUserInfoByIdRes;
import com.arcsoft.show.server.data.QQLoginParam;
import com.arcsoft.show.server.data.RenrenLoginParam;
import com.arcsoft.show.server.data.SinaLoginParam;
import com.arcsoft.show.server.data.SnsLoginRes;
import com.arcsoft.show.server.data.UpdateDeviceTokenParam;
import com.arcsoft.show.server.data.UserInfo;
import com.arcsoft.show.sns.Share;
import com.arcsoft.show.sns.ShareOauthListener;
import com.arcsoft.show.sns.api.Util;
import com.flurry.android.FlurryAgent;

public class SignInActivity extends BaseActivity  implements RPCClient.OnRequestListener {
	/**
	 * Negative id for the cancelable loading dialog shown for the whole RPC chain; it is removed
	 * on any failure or when the chain ends.
	 */
	private static final int DIALOG_LOADING = -100;
	private Share mShare;
	private ImageView mSigninWithSina;
	private ImageView mSigninWithQQ;	
	private ShareOauthListener mBindListener;
	private Handler uiHandler = new Handler();
	private int mRequestId;
	/**
	 * Set from the launching intent; when true, a photo-count and blacklist request is inserted
	 * between login and the profile fetch.
	 */
	private boolean isShareToLogin = false;
	private boolean isFragmentWeeklyToLogin = false;
	/**
	 * Starts at 1 so the plain sign-in flow, which never fetches a count, always ends with
	 * RESULT_OK; only a server count of 0 changes the result.
	 */
	private int mLast_photo_num = 1;
	
	private static final String DATABASE_NAME = "email_history.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_NAME = "address";
	private static final String ADDRESS = "address";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_in);
		mShare = Share.getInstance(getApplicationContext());
		TextView title = (TextView)findViewById(R.id.title);
		title.setText(getString(R.string.signin));
		title.setTextColor(getResources().getColor(R.color.text_main));
		TextView back = (TextView)findViewById(R.id.btn_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();				
			}
		});	
		
		// Both extras default to false, so a plain launch goes straight from login to profile
		// fetch.
		isShareToLogin = getIntent().getBooleanExtra("is_share_to_login", false);	
		isFragmentWeeklyToLogin = getIntent().getBooleanExtra("is_from_fragmentWeekly", false);
		initViews();
	}
	
	@Override
	public void onDestroy() {
		// Receivers are unregistered before super.onDestroy so the Share singleton does not keep
		// calling back into a destroyed activity.
		if (mShare != null) {
            mShare.unregisterKongJianReceivers();
        }
		super.onDestroy();
	}

	private void initViews() {
		// OAuth callbacks may arrive off the UI thread, so each one posts to uiHandler before
		// touching views or starting requests.
		mBindListener = new ShareOauthListener() {

            @Override
            public void onOauthError(final String mTag, String mError) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                    	// Every OAuth error is shown as the time-out message, whatever mError
                    	// says.
                    	Utils.showTipInfo(SignInActivity.this, getString(R.string.err_time_out));
                    }
                    
                });
                
            }

            @Override
            public void onOauthComplete(final String mTag, Bundle mValues) {
            	
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                    	// mTag is the network tag passed to snsBind ("sina" or "qzone"), which
                    	// selects the login RPC.
                    	onSnsLogin(mTag);
                    }
                    
                });
                
            }

            // A cancelled authorisation does nothing; no dialog is shown yet at this point.
            @Override
            public void onOauthCancel(String mTag, Bundle mValues) {
            }

        };		
		
		mSigninWithSina = (ImageView)findViewById(R.id.signin_with_sina);
		mSigninWithQQ = (ImageView)findViewById(R.id.signin_with_qq);
		mSigninWithSina.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				onSnsOAuth("sina");
			}
		});
		
		mSigninWithQQ.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
			    onSnsOAuth("qzone");
			}
		});
	}
	private void onSnsOAuth(String tag) {
		// Checked before binding, so no OAuth screen opens while offline; the user sees the
		// network error instead.
		if(!Utils.isNetworkConnect(this)) {
			Utils.showError(this, ErrorCode.NETWORK_ERROR);
			return;
		}			
		if(mShare != null) {
			// Tags other than these three fall through without starting any binding.
			if(tag.equals("sina")) {
				mShare.snsBind(this,"sina",mBindListener);
			} else if(tag.equals("qzone")) {
				mShare.snsBind(this,"qzone",mBindListener);
			} else if(tag.equals("renren")) {
				mShare.snsBind(this,"renren",mBindListener);
			}
		} 
	}	
	
	private void onSnsLogin(String tag) {
		// The dialog is shown before the RPC so it covers every later step; it is removed only by
		// onReply or by the user cancelling.
		showDialog(DIALOG_LOADING);
		if(tag.equals("sina")) {
			onSinaLogin();
		} else if(tag.equals("qzone")) {
			onQQLogin();
		} else if(tag.equals("renren")) {
			onRenrenLogin();
		}
	}
	
	private void onSinaLogin() {
		SinaLoginParam param = new SinaLoginParam();
		// Uid and token come from the Share state saved by the OAuth step that just completed, so
		// this must run only after onOauthComplete.
		param.setUid(mShare.getUid("sina"));
		param.setSNSAccessToekn(mShare.getToken("sina"));
		// Storing the id here lets onReply ignore any stale reply from an earlier or cancelled
		// request.
		mRequestId = RPCClient.getInstance().sinaLogin(param, this);
	}
	
	private void onQQLogin() {
		QQLoginParam param = new QQLoginParam();
		param.setOpenid(mShare.getOpenid("qzone"));
		param.setSNSAccessToekn(mShare.getToken("qzone"));
		mRequestId = RPCClient.getInstance().QQLogin(param, this);
	}
	
	private void onRenrenLogin() {
		RenrenLoginParam param = new RenrenLoginParam();
		param.setSNSAccessToekn(mShare.getToken("renren"));
		mRequestId = RPCClient.getInstance().RenrenLogin(param, this);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		final ProgressDialog dialog;
		switch (id) {
		case DIALOG_LOADING:
			dialog = new ProgressDialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setMessage(getString(R.string.loading));
			dialog.setIndeterminate(true);
			// Cancelable with the back key but not by touching outside, so a stray tap cannot
			// abort the sign-in.
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					try {
						dismissDialog(DIALOG_LOADING);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					// Cancelling the dialog also cancels the pending RPC and resets mRequestId, so
					// a late reply for it is dropped by onReply.
					cancel();
				}
			});
			return dialog;
		// Same loading dialog as above, but cancelling it only hides it and leaves any request
		// running.
		case 17:
			dialog = new ProgressDialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setMessage(getString(R.string.loading));
			dialog.setIndeterminate(true);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					hideWaitDialog();
				}
			});
			return dialog;
		}
		return super.onCreateDialog(id);
	}
	
	private void cancel() {
		// After cancel, mRequestId is -1, which no later reply id compared in onReply is expected
		// to match.
		RPCClient.getInstance().cancel(mRequestId);
		mRequestId = -1;
	}

	void hideWaitDialog() {
		try {
			// dismissDialog throws if dialog 17 was never shown; the exception is swallowed so
			// this can be called at any time.
			dismissDialog(17);
		} catch (Exception e) {
		}
	}	
	
	@Override
	public void onRequest(final int result, final int requestCode, final int requestId, final Object obj) {
		// mRequestId is set on the UI thread once the call that queued the request returns, and a
		// fast reply can come before that: the reply is compared on the UI thread, after it.
		runOnUiThread(new Runnable() {
			public void run() {
				onReply(result, requestCode, requestId, obj);
			}
		});
	}

	private void onReply(final int result, final int requestCode, int requestId, final Object obj) {
		// Cancelled replies and replies for any id other than the current one are dropped, so only
		// the newest step in the chain advances.
		if (result != ErrorCode.CANCEL && mRequestId == requestId) {
			// Reset before handling, because each success branch sends the next request and
			// overwrites mRequestId again.
			mRequestId = -1;
			
			runOnUiThread(new Runnable() {
				public void run() {
					switch (requestCode) {
					case RequestCode.SINA_LOGIN:{
							if(result == ErrorCode.REQUEST_SUCCESS) {
								
								FlurryAgent.logEvent("SignIn_Sina_V2.0");
								
								SnsLoginRes res = (SnsLoginRes)obj;
								UserInfo info = new UserInfo();
								// userid must be a decimal string; Integer.parseInt throws
								// NumberFormatException otherwise.
								info.mUserID = Integer.parseInt(res.getUserid());
								info.mAccessToken = res.getAccess_token();
								info.mUserName = res.getNickname();
								info.mSex = res.getSex();
								info.mProfileImageUrl = res.getProfileImage();
								info.mSnsAccount = "1";
								// The partial user is saved now; the later profile fetch reads it
								// back from Config and fills in the rest.
								Config.getInstance().setUserInfo(info);
								// This sets mRequestId, but the getNumber or setUserInfoData call
								// right after overwrites it, so the device-token reply fails the
								// id check and is ignored.
								updateDeviceToken(info.mUserID, info.mAccessToken);
								
								// Example: isShareToLogin true sends GET_MYPHOTO next, and that
								// reply in turn calls setUserInfoData; false goes straight to the
								// profile fetch.
								if (isShareToLogin) {
									getNumber(info);
								}
								else {
									setUserInfoData(info);
								}
							} else {
								removeDialog(DIALOG_LOADING);
								Utils.showError(SignInActivity.this, result);
							}
						}
						break;
					case RequestCode.QQ_LOGIN:{
							if(result == ErrorCode.REQUEST_SUCCESS) {
								FlurryAgent.logEvent("SignIn_QQ_V2.0");
								SnsLoginRes res = (SnsLoginRes)obj;
								UserInfo info = new UserInfo();
								info.mUserID = Integer.parseInt(res.getUserid());
								info.mAccessToken = res.getAccess_token();
								info.mUserName = res.getNickname();
								info.mSex = res.getSex();
								info.mProfileImageUrl = res.getProfileImage();
								info.mSnsAccount = "1";
								Config.getInstance().setUserInfo(info);
								updateDeviceToken(info.mUserID, info.mAccessToken);
								
								if (isShareToLogin) {
									getNumber(info);
								}
								else {
									setUserInfoData(info);
								}							
							} else {
								removeDialog(DIALOG_LOADING);
								Utils.showError(SignInActivity.this, result);
							}
						}
						break;
					case RequestCode.RENREN_LOGIN:{
							if(result == ErrorCode.REQUEST_SUCCESS) {
								// Same handling as the Sina and QQ branches, without the analytics
								// event.
								SnsLoginRes res = (SnsLoginRes)obj;
								UserInfo info = new UserInfo();
								info.mUserID = Integer.parseInt(res.getUserid());
								info.mAccessToken = res.getAccess_token();
								info.mUserName = res.getNickname();
								info.mSex = res.getSex();
								info.mProfileImageUrl = res.getProfileImage();
								info.mSnsAccount = "1";
								Config.getInstance().setUserInfo(info);
								updateDeviceToken(info.mUserID, info.mAccessToken);
								
								if (isShareToLogin) {
									getNumber(info);
								}
								else {
									setUserInfoData(info);
								}
							} else {
								removeDialog(DIALOG_LOADING);
								Utils.showError(SignInActivity.this, result);
							}
						}
						break;	
					case RequestCode.GET_USER_INFO_BY_ID:
			        	
			        	SignInActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								
								// Any failure removes the loading dialog and shows its error.
								if(result == ErrorCode.REQUEST_SUCCESS){
									
									GetUserInfoByIdRes res = (GetUserInfoByIdRes)obj;
									
									Config config = Config.getInstance();
									UserInfo info = config.getUserInfo();
									
									// Config may hold no user if it was cleared meanwhile, so a
									// fresh UserInfo is filled; then the token and avatar from the
									// login step are lost.
									if(info == null){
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
									
									removeDialog(DIALOG_LOADING);
									
									// Example: share flow, server count 0, not launched from the
									// weekly fragment ends with Common.MAX_NUMBER_PHOTO; a count
									// of 3, or the weekly launch, ends with RESULT_OK.
									if ((mLast_photo_num == 0) && !isFragmentWeeklyToLogin) {
										SignInActivity.this.setResult(Common.MAX_NUMBER_PHOTO);
									}
									else {
										SignInActivity.this.setResult(RESULT_OK);
									}
									
									finish();				
								} else {
									removeDialog(DIALOG_LOADING);
									Utils.showError(SignInActivity.this, result);
								}
							}
						});
			        	break;
					case RequestCode.GET_MYPHOTO:
						// Removed before the check. On the non-blacklisted path, the next request
						// runs without a visible dialog until the profile reply arrives.
						removeDialog(DIALOG_LOADING);
		        		if(result == ErrorCode.REQUEST_SUCCESS) {
		        			GetMyPhotoRes info = (GetMyPhotoRes) obj;
		        			// Server flag "1" ends sign-in at once with IS_BLACK_LIST; the profile
		        			// is not fetched, though the login data stays saved in Config.
		        			if(info.getIsblack().equals("1")){//判断黑名单
		        				setResult(Common.IS_BLACK_LIST);
		        				finish();
		        			}
		        			else {
		        				// Saved for the result choice made when the profile reply arrives.
		        				mLast_photo_num = info.getNum();
		        				setUserInfoData(Config.getInstance().getUserInfo());
		        			}	
		        		} else {
		        			Utils.showError(SignInActivity.this, result);
		        		}
		        		break;		
					default:
						break;
					}
				}
			});
		}
	}	
	

	private void setUserInfoData(UserInfo mInfo) {		
		GetUserInfoByIdParam param = new GetUserInfoByIdParam();
		param.setAccessToken(mInfo.mAccessToken);
		param.setUserid(mInfo.mUserID);
		// The last request in the chain; its GET_USER_INFO_BY_ID reply sets the activity result
		// and finishes.
		mRequestId = RPCClient.getInstance().getUserInfoByID(param, this);
	}	
	
	
	private void updateDeviceToken(int mUserID,String mAccessToken) {
		// The device identifier from Util.getImei is sent as the device token, paired with the app
		// version name.
		String imei = Util.getImei(this);
		UpdateDeviceTokenParam param = new UpdateDeviceTokenParam();
		
		// Falls back to an empty version if the package lookup fails, so the request is still
		// sent.
		String version = "";
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		param.setVersion(version);
		
		param.setAccess_token(mAccessToken);
		param.setUserid(mUserID);
		// Flag 1 is sent as given; its meaning is defined by the server.
		param.setFlag(1);
		param.setDevicetoken(imei);
		mRequestId = RPCClient.getInstance().updateDeviceToken(param, this);
	}	
	     
	 private void getNumber(UserInfo mInfo) {
		 GetMyPhotoParam param = new GetMyPhotoParam();
		 param.setAccess_token(mInfo.mAccessToken);
		 param.setUserid(mInfo.mUserID);
		 try {
				// Unlike updateDeviceToken, the version is left unset on lookup failure instead of
				// being set to an empty string.
				PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
				String mVersion = pi.versionName;
				param.setVersion(mVersion);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		 // Its reply is handled under GET_MYPHOTO, which checks the blacklist flag before any
		 // profile fetch.
		 mRequestId = RPCClient.getInstance().getMyPhoto(param, this);
	 }	 
	 
	 /**
	  * Opens email_history.db at version 1. onCreate builds a single-column table whose primary
	  * key makes each stored address unique.
	  */
	 private class DatabaseHelper extends SQLiteOpenHelper {
	     DatabaseHelper(Context context) {
	         super(context, DATABASE_NAME, null, DATABASE_VERSION);
	     }

	     @Override
	     public void onCreate(SQLiteDatabase db) {
	     	// IF NOT EXISTS keeps this from failing if the table is already present when onCreate
	     	// runs.
	     	String sqlString = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + ADDRESS + " text primary key);";
	     	db.execSQL(sqlString);
	     }

	     @Override
	     public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	     }
	 }
	
}
