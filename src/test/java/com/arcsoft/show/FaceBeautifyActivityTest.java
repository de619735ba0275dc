/*
 * Runs FaceBeautifyActivity on generated JPEGs, with DeviceBitmapFactory making a missing file
 * decode to null. start() opens the activity as the selfie flow does after a capture and waits for
 * its dialog to close. level() clicks a strength button and returns the bitmap the face view
 * holds, read by reflection. The tests cover three distinct strengths, the press-to-compare
 * button, the hand-off to ShareActivity and its result, and results cached per photo in the Common
 * cache files. They also cover the no-face path and a file that cannot be read.
 */
package com.arcsoft.show;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.arcsoft.show.engine.SkinSoft;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = DeviceBitmapFactory.class)
public class FaceBeautifyActivityTest {

	/** A size x size JPEG with colour gradients, as a camera or the gallery would hand over. */
	private static String photo(int size) throws Exception {
		Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				// Red rises with x and green with y, and blue is (x*y)%256; at size 200, pixel
				// (100, 50) is rgb(127, 63, 136), since 5000 % 256 = 136. The varied pixels let a
				// beautified result differ from the source.
				b.setPixel(x, y, Color.rgb(x * 255 / size, y * 255 / size, (x * y) % 256));
			}
		}
		return save(b, new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg").getPath());
	}

	private static String save(Bitmap b, String path) throws Exception {
		// The cache paths in Common may lie in a folder that does not exist yet, so the parent
		// folders are created first.
		new File(path).getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(path);
		// A .jpg path is written as JPEG and anything else as PNG, both at quality 100.
		b.compress(path.endsWith(".jpg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return path;
	}

	private static FaceBeautifyActivity start(String filename) throws Exception {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), FaceBeautifyActivity.class);
		it.putExtra("filename", filename);
		it.putExtra("source", Common.SOURCE_CAPTURE);
		it.putExtra("is_from_selfshow", true);
		FaceBeautifyActivity a = Robolectric.buildActivity(FaceBeautifyActivity.class, it).setup().get();
		// Waiting here means callers see the first result already shown.
		settle();
		return a;
	}

	/** Runs the main looper until the loading or processing dialog has gone. */
	private static void settle() throws Exception {
		// Settled means that either no dialog was ever shown or the latest one is hidden.
		TestPictures.idleUntil(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
	}

	private static Bitmap level(FaceBeautifyActivity a, int id) throws Exception {
		a.findViewById(id).performClick();
		settle();
		return shown(a);
	}

	private static Bitmap shown(FaceBeautifyActivity a) {
		// The face view's bitmap is read from its mBitmap field by reflection, since the test uses
		// no getter for it.
		return ReflectionHelpers.getField(a.findViewById(R.id.detect_face_view), "mBitmap");
	}

	@Test
	public void photoIsBeautifiedAtThreeLevelsAndHandedToShare() throws Exception {
		String path = photo(200);
		FaceBeautifyActivity a = start(path);
		assertEquals(View.VISIBLE, a.findViewById(R.id.detect_face_view).getVisibility());
		Bitmap src = BitmapFactory.decodeFile(path);
		// Right after start the view holds the normal level, before either strength button is
		// pressed.
		Bitmap normal = shown(a);
		Bitmap weak = level(a, R.id.fb_adjust_left);
		Bitmap strong = level(a, R.id.fb_adjust_right);
		assertFalse(normal.sameAs(src));
		assertFalse(weak.sameAs(src));
		assertFalse(strong.sameAs(src));
		assertFalse(weak.sameAs(normal));
		assertFalse(strong.sameAs(normal));
		assertFalse(strong.sameAs(weak));

		View contrast = a.findViewById(R.id.btn_contrast);
		// Holding the contrast button down shows the source photo; letting go brings back the very
		// same strong bitmap object, not a copy.
		contrast.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertTrue(shown(a).sameAs(src));
		contrast.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 1, 1, 0));
		assertSame(strong, shown(a));

		a.findViewById(R.id.fb_btn_ok).performClick();
		ShadowActivity.IntentForResult share = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(ShareActivity.class.getName(), share.intent.getComponent().getClassName());
		assertEquals(Common.REQUEST_SHARE, share.requestCode);
		// The picture goes to sharing through MyApplication's temp cache, not the intent.
		assertSame(strong, ((MyApplication) a.getApplication()).getTempCache());
		// A nonzero point at index 1 shows that face outline points were found and sent.
		assertNotEquals(0, share.intent.getIntArrayExtra("points")[1]);
		assertTrue(share.intent.getBooleanExtra("need_auto_save", false));
		assertTrue(share.intent.getBooleanExtra("show_actions", false));
		assertTrue(share.intent.getBooleanExtra("is_from_selfshow", false));
		assertEquals(path, share.intent.getStringExtra("filename"));

		// When sharing answers RESULT_BACK_TO_SELFSHOW, this screen finishes with that same code.
		shadowOf(a).receiveResult(share.intent, Common.RESULT_BACK_TO_SELFSHOW, null);
		assertTrue(a.isFinishing());
		assertEquals(Common.RESULT_BACK_TO_SELFSHOW, shadowOf(a).getResultCode());
	}

	@Test
	public void eachLevelIsComputedOnceAndCachedForThisPhotoOnly() throws Exception {
		// A plain magenta image, which no beautified gradient photo can match.
		Bitmap stale = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		stale.eraseColor(Color.MAGENTA);
		// A result left from another photo is not shown.
		save(stale, Common.CACHE_BEAUTIFY_WEAK);
		FaceBeautifyActivity a = start(photo(200));
		assertFalse(level(a, R.id.fb_adjust_left).sameAs(stale));
		// A level already computed is read back from its file.
		save(stale, Common.CACHE_BEAUTIFY_NORMAL);
		// The normal file is overwritten after the photo was loaded, and the center button shows
		// it, so a level already computed is taken from its file.
		assertTrue(level(a, R.id.fb_adjust_center).sameAs(stale));
	}

	@Test
	public void withoutAFaceTheSkinIsSoftenedAndNoPointsAreSent() throws Exception {
		// The detector finds no face below 64 pixels.
		String path = photo(40);
		FaceBeautifyActivity a = start(path);
		Bitmap expected = BitmapFactory.decodeFile(path).copy(Bitmap.Config.ARGB_8888, true);
		// The expected picture is the source run through SkinSoft with the same parameters that
		// the screen uses when it finds no face.
		SkinSoft.Skin_Soft(expected, 3, 3, 1.5, 1.5, 40);
		assertTrue(shown(a).sameAs(expected));
		a.findViewById(R.id.fb_btn_ok).performClick();
		// The points extra keeps its 190-entry length, but every entry is zero.
		assertArrayEquals(new int[190], shadowOf(a).getNextStartedActivityForResult().intent.getIntArrayExtra("points"));
	}

	@Test
	public void aFileThatCannotBeReadGivesTheTipAndCloses() throws Exception {
		// none.jpg is never written, so through DeviceBitmapFactory it decodes to null.
		FaceBeautifyActivity a = start(new File(RuntimeEnvironment.getApplication().getCacheDir(), "none.jpg").getPath());
		assertEquals(a.getString(R.string.face_detect_open_failed), ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
	}
}
