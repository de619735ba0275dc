package com.arcsoft.show;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

/**
 * Decodes a photo file on a worker thread into an ARGB_8888 bitmap no larger than
 * Common.MAX_PHOTO_WIDTH x MAX_PHOTO_HEIGHT, and hands it to the listener on the main thread;
 * null when the file can't be decoded.
 */
public class ImageLoader {

	public interface ImageLoaderListener {
		void onImageLoader(Bitmap bitmap);
	}

	private final Handler mHandler;

	public ImageLoader(Context context) {
		mHandler = new Handler(context.getMainLooper());
	}

	public void load(final String filename, final ImageLoaderListener listener) {
		new Thread() {
			@Override
			public void run() {
				final Bitmap bitmap = decode(filename);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onImageLoader(bitmap);
					}
				});
			}
		}.start();
	}

	private static Bitmap decode(String filename) {
		if (filename == null) {
			return null;
		}
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filename, opts);
			if (opts.outWidth <= 0 || opts.outHeight <= 0) {
				return null;
			}
			// The power-of-two sample size first, then an exact scale down to the limit.
			int sample = 1;
			while (opts.outWidth / (sample * 2) >= Common.MAX_PHOTO_WIDTH
					|| opts.outHeight / (sample * 2) >= Common.MAX_PHOTO_HEIGHT) {
				sample *= 2;
			}
			opts = new BitmapFactory.Options();
			opts.inSampleSize = sample;
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap bitmap = BitmapFactory.decodeFile(filename, opts);
			if (bitmap == null) {
				return null;
			}
			float scale = Math.min(Common.MAX_PHOTO_WIDTH * 1.f / bitmap.getWidth(),
					Common.MAX_PHOTO_HEIGHT * 1.f / bitmap.getHeight());
			if (scale < 1) {
				Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
						Math.max(1, (int) (bitmap.getHeight() * scale)), true);
				if (scaled != bitmap) {
					bitmap.recycle();
				}
				bitmap = scaled;
			}
			return bitmap;
		} catch (OutOfMemoryError e) {
			return null;
		}
	}
}
