/*
 * Robolectric tests of ArcCamera, with DeviceCamera shadowing android.hardware.Camera for each
 * test. A test starts the activity from an intent carrying the extras that open() sets, presses
 * its buttons, and uses DeviceCamera both to see what the activity asked of the camera and to hand
 * back the JPEG of a known four-colour bitmap. The saved file is then read back and sampled once
 * per quadrant to check mirroring and rotation. setUp reinstalls the two cameras before each test,
 * which also drops any picture callback left over from the test before.
 */
package com.arcsoft.camera365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.arcsoft.camera.ui.PreviewTopBar;
import com.arcsoft.show.Common;
import com.arcsoft.show.FaceBeautifyActivity;
import com.arcsoft.show.photopicker.PhotoPickerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceCamera.class)
public class ArcCameraTest {

	@Before
	public void setUp() {
		DeviceCamera.install();
	}

	/**
	 * Shortcut for the common case without auto-save.
	 */
	private static ArcCamera start(int previewFix, int captureFix) {
		return open(false, previewFix, captureFix).get();
	}

	/**
	 * setup() runs the activity through create, start and resume, so the camera is open when it
	 * returns.
	 */
	private static ActivityController<ArcCamera> open(boolean autoSave, int previewFix, int captureFix) {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), ArcCamera.class);
		it.putExtra("need_auto_save", autoSave);
		it.putExtra("preview_fix", previewFix);
		it.putExtra("capture_fix", captureFix);
		it.putExtra("is_from_selfshow", true);
		return Robolectric.buildActivity(ArcCamera.class, it).setup();
	}

	/** The camera's shots in the album folder (the share screen's saves end in their style). */
	private static File[] cameraShots() {
		// Only names of the form SHOW_, eight digits, underscore, six digits, .jpg are counted;
		// other files in the folder are ignored.
		File[] shots = new File(Common.getSaveDir(RuntimeEnvironment.getApplication()))
				.listFiles((dir, name) -> name.matches("SHOW_\\d{8}_\\d{6}\\.jpg"));
		// listFiles gives null when the folder does not exist, which counts as no shots.
		return shots == null ? new File[0] : shots;
	}

	/** 64x32: red top left, green top right, blue bottom left, white bottom right. */
	private static Bitmap quadrants() {
		Bitmap b = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
		int[] colours = { Color.RED, Color.GREEN, Color.BLUE, Color.WHITE };
		for (int y = 0; y < 32; y++) {
			for (int x = 0; x < 64; x++) {
				// The index is row half times 2 plus column half: pixel (40, 20) lies in the lower
				// and right halves, so its index is 1 * 2 + 1 = 3, white.
				b.setPixel(x, y, colours[(y / 16) * 2 + x / 32]);
			}
		}
		return b;
	}

	private static char colour(Bitmap b, int x, int y) {
		int c = b.getPixel(x, y);
		// Each channel is tested against 128 so that JPEG noise does not matter; the tests run in
		// the order W, R, G, B.
		boolean r = Color.red(c) > 128, g = Color.green(c) > 128, bl = Color.blue(c) > 128;
		return r && g && bl ? 'W' : r ? 'R' : g ? 'G' : bl ? 'B' : '?';
	}

	private static void tap(View v, float y) {
		// The up comes 50 ms after the down at the same point. One second of main-looper time then
		// lets the posted click work run.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 1, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void frontSelfieIsMirroredTurnedByCaptureFixSavedAndBeautified() {
		ArcCamera a = start(90, 180);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		// The front sensor's 270 seen through the mirror is 90; preview_fix adds 90.
		assertEquals(180, DeviceCamera.displayOrientation);

		// The click only makes takePicture keep the callback; shoot delivers the JPEG at once, so
		// the cache file exists on the next line.
		a.findViewById(ArcCamera.ID_BTN_SHUTTER).performClick();
		DeviceCamera.shoot(quadrants());
		Bitmap saved = BitmapFactory.decodeFile(Common.SRC_CACHE_FILE);
		// Mirrored (green red / white blue), then turned by (180 + 270) % 360 = 90 clockwise.
		assertEquals(32, saved.getWidth());
		assertEquals(64, saved.getHeight());
		// The points are the centres of the four 16x32 quadrants of the 32x64 result, read top
		// left, top right, bottom left, bottom right.
		assertEquals("WGBR", "" + colour(saved, 8, 16) + colour(saved, 24, 16) + colour(saved, 8, 48) + colour(saved, 24, 48));

		// The captured file goes on to FaceBeautifyActivity for a result, with is_from_selfshow
		// passed through.
		ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(FaceBeautifyActivity.class.getName(), next.intent.getComponent().getClassName());
		assertEquals(Common.REQUEST_BEAUTIFY, next.requestCode);
		assertEquals(Common.SRC_CACHE_FILE, next.intent.getStringExtra("filename"));
		assertEquals(Common.SOURCE_CAPTURE, next.intent.getIntExtra("source", 0));
		assertTrue(next.intent.getBooleanExtra("is_from_selfshow", false));
	}

	@Test
	public void theShotIsSavedToTheAlbumOnlyWithAutoSave() {
		start(0, 0).findViewById(ArcCamera.ID_BTN_SHUTTER).performClick();
		DeviceCamera.shoot(quadrants());
		// Without need_auto_save, nothing lands in the album folder.
		assertEquals(0, cameraShots().length);

		open(true, 0, 0).get().findViewById(ArcCamera.ID_BTN_SHUTTER).performClick();
		DeviceCamera.shoot(quadrants());
		File[] shots = cameraShots();
		assertEquals(1, shots.length);
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The last broadcast asks the media scanner to index the new file.
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, sent.get(sent.size() - 1).getAction());
		shots[0].delete(); // the share screen's test counts what is in the album
	}

	@Test
	public void shutterWorksAgainAfterAPauseDuringAShot() {
		ActivityController<ArcCamera> camera = open(false, 0, 0);
		camera.get().findViewById(ArcCamera.ID_BTN_SHUTTER).performClick();
		// pictureRequested stays true while a takePicture callback is pending.
		assertTrue(DeviceCamera.pictureRequested());
		// The test expects the pause to drop the pending picture, as DeviceCamera.release does;
		// the second click must then request a new one.
		camera.pause().resume();
		assertFalse(DeviceCamera.pictureRequested());
		camera.get().findViewById(ArcCamera.ID_BTN_SHUTTER).performClick();
		assertTrue(DeviceCamera.pictureRequested());
	}

	@Test
	public void resultsHomeAndSelfshowGoToTheCallerBackToCameraStays() {
		ArcCamera a = start(0, 0);
		a.findViewById(ArcCamera.ID_BTN_ALBUM).performClick();
		ShadowActivity.IntentForResult album = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(PhotoPickerActivity.class.getName(), album.intent.getComponent().getClassName());
		assertEquals(Common.REQUEST_SELECT_PHOTO, album.requestCode);
		assertTrue(album.intent.getBooleanExtra("is_from_camera", false));
		assertTrue(album.intent.getBooleanExtra("is_from_selfshow", false));

		// RESULT_BACK_TO_CAREMA leaves the camera open, while RESULT_BACK_TO_SELFSHOW finishes it
		// and hands the same code to its caller.
		shadowOf(a).receiveResult(album.intent, Common.RESULT_BACK_TO_CAREMA, null);
		assertFalse(a.isFinishing());
		shadowOf(a).receiveResult(album.intent, Common.RESULT_BACK_TO_SELFSHOW, null);
		assertTrue(a.isFinishing());
		assertEquals(Common.RESULT_BACK_TO_SELFSHOW, shadowOf(a).getResultCode());
	}

	@Test
	public void topBarSwitchesToTheBackCameraAndSetsFlashAndTouchShot() {
		ArcCamera a = start(0, 0);
		// Lets start-up work posted on the main looper finish before the top bar is tapped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		tap(a.findViewById(PreviewTopBar.ID_BTN_FRONT_BACK), 1);
		// The back sensor's 90 needs no mirroring and preview_fix is 0, so the display orientation
		// stays 90.
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertEquals(90, DeviceCamera.displayOrientation);

		// The flash picker's top third is "on"; touch shot then lets a tap on the preview shoot.
		tap(a.findViewById(PreviewTopBar.ID_BTN_FLASH), 1);
		tap(a.findViewById(PreviewTopBar.ID_BTN_EXPANDEDFLASH), 1);
		ArrayList<View> touchShot = new ArrayList<View>();
		// The touch-shot button is looked up by its content description, not by an id.
		a.getWindow().getDecorView().findViewsWithText(touchShot, "BtnTouchShot-0", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		touchShot.get(0).performClick();
		// With touch shot on, a click on the preview requests a picture, and takePicture records
		// the flash mode in force at that moment.
		a.findViewById(ArcCamera.ID_PREVIEW).performClick();
		assertTrue(DeviceCamera.pictureRequested());
		assertEquals("on", DeviceCamera.flashMode);
	}
}
