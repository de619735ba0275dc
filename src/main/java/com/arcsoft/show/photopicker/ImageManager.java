package com.arcsoft.show.photopicker;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import java.io.File;

/**
 * The picture lists of the media store's external images, all of them or one bucket (album).
 */
public class ImageManager {
	/** inclusion bits */
	public static final int INCLUDE_IMAGES = 1;
	/** sort codes */
	public static final int SORT_ASCENDING = 1;

	/** the longer side of a grid thumbnail, in pixels */
	static final int THUMBNAIL_SIZE = 160;

	public enum DataLocation {
		EXTERNAL, PERSON, EVENT
	}

	public static class ImageListParam {
		public int mInclusion;
		public int mSort;
		public String mBucketId;
		public boolean mIsEmptyImageList;
	}

	/**
	 * inclusion: bit 1 images (2 DRM and 4 videos are not listed); sort: 1 oldest first, 2 newest
	 * first; bucketId: one album, or null for all. PERSON and EVENT list the same images as
	 * EXTERNAL.
	 */
	public static ImageListParam getImageListParam(DataLocation location, int inclusion, int sort, String bucketId) {
		ImageListParam param = new ImageListParam();
		param.mInclusion = inclusion;
		param.mSort = sort;
		param.mBucketId = bucketId;
		return param;
	}

	/**
	 * For when storage can't be read: the list stays empty.
	 */
	public static ImageListParam getEmptyImageListParam() {
		ImageListParam param = new ImageListParam();
		param.mIsEmptyImageList = true;
		return param;
	}

	public static IImageList makeImageList(ContentResolver cr, ImageListParam param) {
		return new ImageList(cr, param);
	}

	/**
	 * True while the media scanner works on external storage.
	 */
	public static boolean isMediaScannerScanning(ContentResolver cr) {
		boolean result = false;
		Cursor cursor = cr.query(MediaStore.getMediaScannerUri(), new String[] { MediaStore.MEDIA_SCANNER_VOLUME },
				null, null, null);
		if (cursor != null) {
			if (cursor.getCount() == 1) {
				cursor.moveToFirst();
				result = "external".equals(cursor.getString(0));
			}
			cursor.close();
		}
		return result;
	}

	/**
	 * Decodes path, or the given resource when path is null, to a bitmap whose longer side is at
	 * most about maxSide.
	 */
	static Bitmap decodeThumbnail(String path, Resources res, int resId, int maxSide) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		if (path != null) {
			BitmapFactory.decodeFile(path, opts);
		} else {
			BitmapFactory.decodeResource(res, resId, opts);
		}
		int sample = 1;
		while (Math.max(opts.outWidth, opts.outHeight) / (sample * 2) >= maxSide) {
			sample *= 2;
		}
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		return path != null ? BitmapFactory.decodeFile(path, opts) : BitmapFactory.decodeResource(res, resId, opts);
	}

	private static class ImageList implements IImageList {
		private final ContentResolver mContentResolver;
		private final ImageListParam mParam;
		private Cursor mCursor;

		ImageList(ContentResolver cr, ImageListParam param) {
			mContentResolver = cr;
			mParam = param;
		}

		@Override
		public void openCursor() {
			if (mParam.mIsEmptyImageList || (mParam.mInclusion & INCLUDE_IMAGES) == 0) {
				return;
			}
			String order = mParam.mSort == SORT_ASCENDING ? " ASC" : " DESC";
			String where = mParam.mBucketId == null ? null : MediaStore.Images.Media.BUCKET_ID + " = ?";
			String[] args = mParam.mBucketId == null ? null : new String[] { mParam.mBucketId };
			mCursor = mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA }, where, args,
					MediaStore.Images.Media.DATE_TAKEN + order + ", " + MediaStore.Images.Media._ID + order);
		}

		@Override
		public int getCount() {
			return mCursor == null ? 0 : mCursor.getCount();
		}

		@Override
		public IImage getImageAt(int i) {
			if (mCursor == null || !mCursor.moveToPosition(i)) {
				return null;
			}
			return new Image(mCursor.getLong(0), mCursor.getString(1));
		}

		@Override
		public void close() {
			if (mCursor != null) {
				mCursor.close();
				mCursor = null;
			}
		}
	}

	private static class Image implements IImage {
		private final long mId;
		private final String mPath;

		Image(long id, String path) {
			mId = id;
			mPath = path;
		}

		@Override
		public long getId() {
			return mId;
		}

		@Override
		public String getDataPath() {
			return mPath;
		}

		@Override
		public boolean isValid() {
			return mPath != null && new File(mPath).length() > 0;
		}

		@Override
		public Bitmap miniThumbBitmap() {
			return isValid() ? decodeThumbnail(mPath, null, 0, THUMBNAIL_SIZE) : null;
		}
	}
}
