package com.arcsoft.show;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.arcsoft.show.server.ErrorCode;
import com.arcsoft.show.server.RPCClient;
import com.arcsoft.show.server.RPCClient.OnRequestListener;
import com.arcsoft.show.server.data.UpdateParam;
import com.arcsoft.show.server.data.UpdateRes;

import java.io.InputStream;
import java.util.Locale;

import org.apache.http.util.EncodingUtils;

/**
 * Started by StartActivity's daily alarm: asks the server for the latest version and keeps what a
 * newer one brings in the default preferences, where StartActivity, SettingActivity and
 * AboutActivity read it (version, apk url, and the features joined by '&' with their count).
 */
public class UpdateService extends Service implements OnRequestListener {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		UpdateParam param = new UpdateParam();
		try {
			param.setVersion(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		try {
			InputStream in = getResources().openRawResource(R.raw.gmid);
			byte[] buffer = new byte[in.available()];
			in.read(buffer);
			in.close();
			param.setGmid(EncodingUtils.getString(buffer, "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Taiwan locale is reported to the server as "ch", as AboutActivity does
		String strLan = Locale.getDefault().getLanguage();
		if (Locale.getDefault().getCountry().equals("TW")) {
			strLan = "ch";
		}
		param.setLan(strLan);
		RPCClient.getInstance().checkUpdate(param, this);
		return START_NOT_STICKY;
	}

	@Override
	public void onRequest(int result, int requestCode, int requestId, Object obj) {
		if (result == ErrorCode.REQUEST_SUCCESS && obj != null) {
			UpdateRes res = (UpdateRes) obj;
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
			StringBuilder funList = new StringBuilder();
			int funCount = 0;
			if (res.getLists() != null) {
				for (UpdateRes.FunListItem item : res.getLists()) {
					if (item == null || item.getFun() == null) {
						continue;
					}
					for (String fun : item.getFun().split(";")) {
						if (fun.trim().length() > 0) {
							funList.append(funCount++ == 0 ? "" : "&").append(fun.trim());
						}
					}
				}
			}
			if ("yes".equalsIgnoreCase(res.getIsnew()) && res.getVersion() != null && res.getUpdateurl() != null && funCount > 0) {
				editor.putString(StartActivity.SHARED_KEY_UPDATE_NEW_VERSION, res.getVersion());
				editor.putString(StartActivity.SHARED_KEY_UPDATE_APK_URL, res.getUpdateurl());
				editor.putInt(StartActivity.SHARED_KEY_UPDATE_FUN_CONT, funCount);
				editor.putString(StartActivity.SHARED_KEY_UPDATE_FUN_LIST, funList.toString());
			} else {
				// This version is the newest: no badge and no prompt
				editor.remove(StartActivity.SHARED_KEY_UPDATE_NEW_VERSION);
				editor.remove(StartActivity.SHARED_KEY_UPDATE_APK_URL);
				editor.remove(StartActivity.SHARED_KEY_UPDATE_FUN_CONT);
				editor.remove(StartActivity.SHARED_KEY_UPDATE_FUN_LIST);
			}
			editor.commit();
		}
		stopSelf();
	}
}
