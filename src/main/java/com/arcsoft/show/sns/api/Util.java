package com.arcsoft.show.sns.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.arcsoft.show.Common;
import com.arcsoft.show.utils.BitmapUtils;
import com.arcsoft.show.utils.LogUtils;

public class Util {
	private static final String LOG_TAG = Util.class.getSimpleName();

	/**
	 * The device id sent as the device token. Without the phone permission, or where the system
	 * no longer hands out the IMEI, the stable Android id is used, and failing that Common's id.
	 */
	public static String getImei(Context context) {
		String imei = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				imei = tm.getDeviceId();
			}
		} catch (Exception e) {
			LogUtils.e(LOG_TAG, e.getMessage());
		}
		if (imei == null || imei.length() == 0) {
			imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		if (imei == null || imei.length() == 0) {
			imei = Common.getDeviceId(context);
		}
		return imei;
	}

	public static byte[] bmpToByteArray(Bitmap bmp, Bitmap.CompressFormat format, int quality, boolean needRecycle) {
		return BitmapUtils.bmpToByteArray(bmp, format, quality, needRecycle);
	}
}
