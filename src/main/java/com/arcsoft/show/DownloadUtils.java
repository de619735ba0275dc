/*
 * Starts a download of the file at a URL. When DownloadManager exists it saves the file under the
 * public Downloads folder with a completion notification. Otherwise, or if queuing fails, it hands
 * the URL to any app that can view it.
 */
package com.arcsoft.show;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

public class DownloadUtils {
	@SuppressLint("NewApi")
	public static void download(Context context, String url) {
		// Without external storage there is nowhere to save, so show a tip and stop.
		if (!Utils.isSDCardAvailable()) {
			Utils.showTipInfo(context, context.getString(R.string.err_no_sdcard));
			return;
		}

		Uri uri = Uri.parse(url);
		// The last path segment becomes both the title and the saved file name, e.g.
		// ".../files/app.apk" gives "app.apk".
		String apkName = uri.getLastPathSegment();

		Utils.showTipInfo(context, context.getString(R.string.start_download) + apkName);
		// DownloadManager needs API 9; older systems go straight to the view intent.
		if (Build.VERSION.SDK_INT >= 9) {
			// Create the Downloads folder first so the destination below exists.
			Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
			DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			DownloadManager.Request request = new DownloadManager.Request(uri);
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
			request.setAllowedOverRoaming(false);
			request.setTitle(apkName);
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, apkName);
			// Notification visibility settings need API 11.
			if (Build.VERSION.SDK_INT >= 11) {
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			}

			try {
				downloadManager.enqueue(request);
			} catch (Exception e) {
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				context.startActivity(intent);
			}
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			context.startActivity(intent);
		}
	}
}
