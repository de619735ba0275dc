/*
 * Serves the sample pictures from the app's drawables. The constructor resolves each name of
 * R.array.samples to a resource id once, so the count and the items are ready without openCursor,
 * and close has nothing to release. Thumbnails decode straight from the resource, while
 * getDataPath copies the bytes to a cache file when a path is needed.
 */
package com.arcsoft.show.photopicker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.arcsoft.show.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The sample pictures: the drawables that R.array.samples names, in its order. A sample's id is
 * its drawable resource id.
 */
public class SampleImageList implements IImageList {
	private final Context mContext;
	private final int[] mIds;
	private final String[] mNames;

	public SampleImageList(Context context) {
		mContext = context;
		Resources res = context.getResources();
		String pack = res.getResourcePackageName(R.array.samples);
		mNames = res.getStringArray(R.array.samples);
		mIds = new int[mNames.length];
		for (int i = 0; i < mNames.length; i++) {
			// getIdentifier gives 0 for a name with no drawable; that entry stays in the list and
			// isValid reports it as false.
			mIds[i] = res.getIdentifier(mNames[i], "drawable", pack);
		}
	}

	@Override
	public void openCursor() {
	}

	@Override
	public int getCount() {
		return mIds.length;
	}

	@Override
	public IImage getImageAt(int i) {
		// i must be below getCount; no bounds check is made here.
		return new SampleImage(mIds[i], mNames[i]);
	}

	@Override
	public void close() {
	}

	private class SampleImage implements IImage {
		private final int mId;
		private final String mName;

		SampleImage(int id, String name) {
			mId = id;
			mName = name;
		}

		@Override
		public long getId() {
			return mId;
		}

		/**
		 * The drawable's bytes, copied once into the app's cache dir so that the picture can be
		 * opened by path like any other; null when the copy fails.
		 */
		@Override
		public String getDataPath() {
			File file = new File(mContext.getCacheDir(), "sample_" + mName);
			// A non-empty file counts as an earlier finished copy; a failed copy is deleted below,
			// so the next call tries again.
			if (file.length() > 0) {
				return file.getPath();
			}
			InputStream in = null;
			OutputStream out = null;
			try {
				in = mContext.getResources().openRawResource(mId);
				out = new FileOutputStream(file);
				byte[] buf = new byte[8192];
				int n;
				// read returns -1 at the end of the resource, which ends the loop.
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
			} catch (IOException e) {
				e.printStackTrace();
				file.delete();
				return null;
			} finally {
				try {
					if (in != null) {
						in.close();
					}
					if (out != null) {
						out.close();
					}
				} catch (IOException e) {
				}
			}
			return file.getPath();
		}

		@Override
		public boolean isValid() {
			return mId != 0;
		}

		@Override
		public Bitmap miniThumbBitmap() {
			return isValid() ? ImageManager.decodeThumbnail(null, mContext.getResources(), mId, ImageManager.THUMBNAIL_SIZE) : null;
		}
	}
}
