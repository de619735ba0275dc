/*
 * Stateless static helpers: network and Wi-Fi state, external storage, camera lookup by facing,
 * short toasts (optionally placed by screen fraction), a toast for each known error code, and
 * format checks for QQ and mobile numbers.
 */
package com.arcsoft.show;

import android.content.Context;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.Gravity;
import android.widget.Toast;

import com.arcsoft.show.server.ErrorCode;

public class Utils {

	public static boolean isNetworkConnect(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No connectivity service or no active network both count as disconnected.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// A connected mobile network gives false here though isNetworkConnect gives true.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isSDCardAvailable() {
		// Only the read-write mounted state counts; a read-only or removed card gives false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean hasFrontCamera() {
		return findCamera(Camera.CameraInfo.CAMERA_FACING_FRONT) >= 0;
	}

	/**
	 * The id of the first camera facing that way, or -1.
	 */
	public static int findCamera(int facing) {
		// One CameraInfo is refilled for each id, so the lowest matching id wins.
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) {
				return i;
			}
		}
		return -1;
	}

	public static void showTipInfo(Context context, String tip) {
		Toast.makeText(context, tip, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shows the tip at the given height, as a fraction of the screen height from the top.
	 */
	public static void showTipInfo(Context context, String tip, float verticalPosition) {
		Toast toast = Toast.makeText(context, tip, Toast.LENGTH_SHORT);
		int height = context.getResources().getDisplayMetrics().heightPixels;
		// Example: heightPixels 1280 with verticalPosition 0.25 puts the toast 320 px below the
		// top, centred horizontally.
		toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, (int) (height * verticalPosition));
		toast.show();
	}

	/**
	 * Shows the message of a client code (10 to 14) or of a server reply code.
	 */
	public static void showError(Context context, int code) {
		int resId;
		switch (code) {
		case ErrorCode.NETWORK_ERROR:
			resId = R.string.err_network;
			break;
		case ErrorCode.NETWORK_TIMEOUT:
			resId = R.string.err_time_out;
			break;
		case ErrorCode.ERROR_ACCOUNT_OR_PASSWORD:
			resId = R.string.err_account_or_password;
			break;
		case ErrorCode.ACCOUNT_NOT_EXSIT:
			resId = R.string.err_account_no_exist;
			break;
		case ErrorCode.EMAIL_ADDRESS_ALREADY_EXIST:
			resId = R.string.err_account_already_exist;
			break;
		case ErrorCode.INVALID_EMAIL_ADDRESS:
			resId = R.string.register_invalid_email;
			break;
		case ErrorCode.INVALID_APPKEY:
		// The four token and app-key failures share one message.
		case ErrorCode.INVALID_TOKEN:
		case ErrorCode.EXPIRE_TOKEN:
		case ErrorCode.EMPTY_TOKEN:
			resId = R.string.access_token_error;
			break;
		case ErrorCode.MAX_UPLOAD_NUM:
			resId = R.string.max_upload_num;
			break;
		// Any code not listed, including unknown server codes, falls back to the generic network
		// message.
		default:
			resId = R.string.network_error;
			break;
		}
		showTipInfo(context, context.getString(resId));
	}

	/** A QQ number: 5 to 11 digits, not starting with 0. */
	public static boolean isValidQQ(String qq) {
		// String.matches must cover the whole string: "12345" passes, while "01234", a 12-digit
		// number or one with spaces fails.
		return qq != null && qq.matches("[1-9][0-9]{4,10}");
	}

	/** A mobile number: 11 digits starting with 1. */
	public static boolean isValidMobile(String mobile) {
		// The whole string must be a 1 followed by exactly ten digits; a country prefix or
		// separators make it fail.
		return mobile != null && mobile.matches("1[0-9]{10}");
	}
}
