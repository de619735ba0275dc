package com.arcsoft.show.cache;

import android.graphics.Bitmap;

/**
 * Callbacks for asynchronous image loading; override the ones needed.
 */
public class ImageCacheListener {
	public void onStart(ImageInfo imageInfo){}
	public void onProgress(ImageInfo imageInfo, int progress){}
	public void onSuccess(ImageInfo imageInfo, Bitmap bitmap){}
	/**
	 * Unlike the other callbacks, the throwable comes first and imageInfo second.
	 */
	public void onFailure(Throwable throwable, ImageInfo imageInfo){}
};
