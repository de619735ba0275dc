/*
 * Fetches the current top show from the server, then downloads its picture through
 * RemoteImageCache. Once that image loads, the image's id and the show's name are stored in
 * Config. A failed request or an empty list ends the process silently. Only the first list entry
 * is used.
 */
package com.arcsoft.show.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.arcsoft.show.Common;
import com.arcsoft.show.Config;
import com.arcsoft.show.cache.ImageCacheListener;
import com.arcsoft.show.cache.ImageInfo;
import com.arcsoft.show.cache.RemoteImageCache;
import com.arcsoft.show.server.ErrorCode;
import com.arcsoft.show.server.RPCClient;
import com.arcsoft.show.server.data.GetTopShowParam;
import com.arcsoft.show.server.data.GetTopShowRes;

public class TopShowGetter {
	public static void beginGet(final Context context) {
		GetTopShowParam param = new GetTopShowParam();
		
		param.setAll("0");
		RPCClient.getInstance().getTopShow(param, new RPCClient.OnRequestListener() {
			@Override
			public void onRequest(int status, int requestCode, int requestId, Object data) {
				if (status != ErrorCode.REQUEST_SUCCESS) {
					return;
				}
								
				GetTopShowRes res = (GetTopShowRes)data;
				if (res.getList() == null || res.getList().size() <= 0) {
					return;
				}
				
				String url = res.getList().get(0).getPicdetail();
				final String name = res.getList().get(0).getName();
				// Both the cache and imgInfo are built inside the callback, so each successful
				// response starts a new download attempt.
				RemoteImageCache imgCache = new RemoteImageCache(context, 1, Common.SERVER_CACHE_DIR, 0);
				
				ImageInfo imgInfo = new ImageInfo();
				// The id is the MD5 of the URL bytes, so the same URL always yields the same id,
				// and that id is what Config stores as the top show MD5.
				String id = MD5Utils.getMD5(url.getBytes());
				imgInfo.setId(id);
				imgInfo.setImageUrl(url);
				imgInfo.setFormat(Bitmap.CompressFormat.JPEG);
				imgInfo.setQuality(80);
				imgInfo.setWidth(1024);
				imgInfo.setHeight(1024);
				imgInfo.setSample(true);
				imgInfo.setListener(new ImageCacheListener() {
					
					@Override
					public void onSuccess(ImageInfo imgInfo, Bitmap bm) {
						// Config is updated only once the image has loaded; a failed download
						// leaves the previous values in place.
						Config.getInstance().setTopShowMD5(imgInfo.getId());
						Config.getInstance().setTopShowName(name);
					}
					
					@Override
					public void onProgress(ImageInfo imgInfo, int progress) {
					}
				});

				imgCache.getImage(imgInfo);
			}
		});
	}
}
