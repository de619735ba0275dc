package com.arcsoft.show.sns;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.arcsoft.show.utils.LogUtils;

import java.io.IOException;

import stub.sns.SnsService;

/**
 * Binding to and posting on the social networks "sina", "tencent", "qzone" and "renren". Each
 * network's token, id (uid or openid), user name and expiry are kept in the "sns" preferences, so
 * a binding survives restarts. Sign-in and posting go through the networks' services (here the
 * stand-in stub.sns.SnsService), and every answer reaches its listener on the main thread.
 */
public class Share {
	private static final String LOG_TAG = Share.class.getSimpleName();
	private static final String PREFERENCE_FILE = "sns";
	private static final String KEY_TOKEN = "_token";
	private static final String KEY_UID = "_uid";
	private static final String KEY_USER = "_user";
	private static final String KEY_EXPIRES = "_expires";
	/**
	 * The loading dialog that every activity calling snsBind defines. It is shown while the
	 * sign-in finishes and removed before the listener is called.
	 */
	private static final int DIALOG_LOADING = 17;

	private static Share sInstance;
	private Context mContext;
	private SharedPreferences mPreferences;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	private Share(Context appContext) {
		mContext = appContext;
		mPreferences = appContext.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
	}

	public static synchronized Share getInstance(Context appContext) {
		// Another application context means a new start of the app, which reads its bindings anew.
		if (sInstance == null || sInstance.mContext != appContext) {
			sInstance = new Share(appContext);
		}
		return sInstance;
	}

	/** True while the network holds a token that has not expired. */
	public boolean isSnsBind(String tag) {
		String token = getToken(tag);
		long expires = mPreferences.getLong(tag + KEY_EXPIRES, 0);
		return token != null && token.length() > 0
				&& (expires == 0 || System.currentTimeMillis() < expires);
	}

	public void snsBind(final Activity activity, final String tag, final ShareOauthListener listener) {
		activity.showDialog(DIALOG_LOADING);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				SnsService.Grant grant;
				try {
					grant = SnsService.authorize(tag);
				} catch (Exception e) {
					LogUtils.e(LOG_TAG, "bind " + tag + ": " + e);
					activity.removeDialog(DIALOG_LOADING);
					listener.onOauthError(tag, String.valueOf(e.getMessage()));
					return;
				}
				// Stored before the listener runs, because callers read the token and id at once.
				mPreferences.edit()
						.putString(tag + KEY_TOKEN, grant.token)
						.putString(tag + KEY_UID, grant.uid)
						.putString(tag + KEY_USER, grant.user)
						.putLong(tag + KEY_EXPIRES, System.currentTimeMillis() + grant.expiresIn * 1000)
						.commit();
				activity.removeDialog(DIALOG_LOADING);
				Bundle values = new Bundle();
				values.putString("user", grant.user);
				values.putString("uid", grant.uid);
				values.putString("access_token", grant.token);
				listener.onOauthComplete(tag, values);
			}
		});
	}

	public void snsUnBind(String tag) {
		mPreferences.edit()
				.remove(tag + KEY_TOKEN)
				.remove(tag + KEY_UID)
				.remove(tag + KEY_USER)
				.remove(tag + KEY_EXPIRES)
				.commit();
	}

	public String getSnsUser(String tag) {
		return mPreferences.getString(tag + KEY_USER, "");
	}

	public String getToken(String tag) {
		return mPreferences.getString(tag + KEY_TOKEN, null);
	}

	/** The account id of sina. */
	public String getUid(String tag) {
		return mPreferences.getString(tag + KEY_UID, null);
	}

	/** The account id of qzone, which QQ calls the openid. */
	public String getOpenid(String tag) {
		return mPreferences.getString(tag + KEY_UID, null);
	}

	/**
	 * Posts values "content" with the picture at "coverpath". An unbound or expired network is
	 * answered with an error whose message says "without user authorization".
	 */
	public void snsShare(Activity activity, final String tag, Bundle values, final ShareRequestListener listener) {
		final String content = values.getString("content");
		final String coverPath = values.getString("coverpath");
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!isSnsBind(tag)) {
					listener.onRequestError(tag, new Exception(tag + " share without user authorization"));
					return;
				}
				String response;
				try {
					response = SnsService.post(tag, getToken(tag), content, coverPath);
				} catch (IOException e) {
					listener.onIOException(tag, e);
					return;
				} catch (Exception e) {
					listener.onRequestError(tag, e.getMessage() != null ? e : new Exception(e.toString()));
					return;
				}
				listener.onRequestComplete(tag, response);
			}
		});
	}

	/** Activity results of a sign-in that runs through an activity go back to the service. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		SnsService.authorizeCallback(requestCode, resultCode, data);
	}

	/**
	 * Qzone's sign-in listened through broadcast receivers. None is registered here, so this
	 * only has to be safe to call at any time.
	 */
	public void unregisterKongJianReceivers() {
	}
}
