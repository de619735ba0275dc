package com.arcsoft.show;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.fakes.FakeMediaProvider;

/**
 * Pictures for the photo-picking and makeup tests: files, and pictures in Robolectric's media
 * store put there as a camera app would; and waiting for work that ends on the main looper.
 */
public class TestPictures {

	/** Writes a w x h PNG of one colour to file. */
	public static String writePicture(File file, int w, int h) throws Exception {
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			picture(w, h).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getPath();
	}

	private static Bitmap picture(int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.rgb(230, 190, 170));
		return b;
	}

	/**
	 * Adds a 200 x 200 picture to the media store under relativePath (such as "DCIM/Camera/"), with
	 * the bucket id the media store gives its folder, and returns its file path.
	 */
	public static String putPicture(Context context, String relativePath, String name) throws Exception {
		ContentResolver cr = mediaStore(context);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		values.put(MediaStore.Images.Media.RELATIVE_PATH, relativePath);
		File dir = new File(Environment.getExternalStorageDirectory(), relativePath);
		values.put(MediaStore.Images.Media.BUCKET_ID, String.valueOf(dir.getPath().toLowerCase().hashCode()));
		Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		try (Cursor c = cr.query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null)) {
			c.moveToFirst();
			return writePicture(new File(c.getString(0)), 200, 200);
		}
	}

	/** The device's media store (see MediaProvider), empty at first in each test. */
	public static ContentResolver mediaStore(Context context) {
		ContentResolver cr = context.getContentResolver();
		try (ContentProviderClient client = cr.acquireContentProviderClient(MediaStore.AUTHORITY)) {
			if (!(client.getLocalContentProvider() instanceof MediaProvider)) {
				Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
			}
		}
		return cr;
	}

	/** Runs the main looper until done holds; fails after 30 seconds. */
	public static void idleUntil(Callable<Boolean> done) throws Exception {
		long end = System.nanoTime() + 30_000_000_000L;
		while (!done.call() && System.nanoTime() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		Assert.assertTrue("still waiting after 30 s", done.call());
	}

	/**
	 * Robolectric's FakeMediaProvider, which does not know the media scanner's uri: that one
	 * answers, as on a device that is not scanning, with no volume.
	 */
	public static class MediaProvider extends ContentProvider {
		private final FakeMediaProvider mStore = new FakeMediaProvider();

		@Override
		public boolean onCreate() {
			mStore.attachInfo(getContext(), null);
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			if (uri.equals(MediaStore.getMediaScannerUri())) {
				return new MatrixCursor(projection);
			}
			return mStore.query(uri, projection, selection, args, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return mStore.insert(uri, values);
		}

		@Override
		public String getType(Uri uri) {
			return mStore.getType(uri);
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return mStore.delete(uri, selection, args);
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return mStore.update(uri, values, selection, args);
		}
	}
}
