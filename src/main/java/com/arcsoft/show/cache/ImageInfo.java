package com.arcsoft.show.cache;

import android.graphics.Bitmap;

/**
 * One image request for RemoteImageCache: the cache id (file name and memory key), the URL to
 * download, the listener, and how a sampled download is scaled and stored again.
 */
public class ImageInfo {
	private String mId;
	private String mImageUrl;
	private ImageCacheListener mListener;
	private boolean mSample;
	private int mWidth;
	private int mHeight;
	private Bitmap.CompressFormat mFormat = Bitmap.CompressFormat.JPEG;
	private int mQuality = 80;

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getImageUrl() {
		return mImageUrl;
	}

	public void setImageUrl(String imageUrl) {
		mImageUrl = imageUrl;
	}

	public ImageCacheListener getListener() {
		return mListener;
	}

	public void setListener(ImageCacheListener listener) {
		mListener = listener;
	}

	public boolean isSample() {
		return mSample;
	}

	public void setSample(boolean sample) {
		mSample = sample;
	}

	public int getWidth() {
		return mWidth;
	}

	public void setWidth(int width) {
		mWidth = width;
	}

	public int getHeight() {
		return mHeight;
	}

	public void setHeight(int height) {
		mHeight = height;
	}

	public Bitmap.CompressFormat getFormat() {
		return mFormat;
	}

	public void setFormat(Bitmap.CompressFormat format) {
		mFormat = format;
	}

	public int getQuality() {
		return mQuality;
	}

	public void setQuality(int quality) {
		mQuality = quality;
	}
}
