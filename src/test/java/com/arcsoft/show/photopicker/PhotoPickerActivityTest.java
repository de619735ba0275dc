/*
 * Drives the picking flow. PhotoPickerActivity shows albums in a grid: Camera, All pictures and
 * Samples at fixed positions. Opening an album starts PhotoGalleryActivity for a result with
 * request code 259, and tapping a picture starts the next screen with a request code that depends
 * on where picking began. From the home screen a picture goes to DetectActivity (258) and a sample
 * to MainActivity (257); from the camera a picture goes to FaceBeautifyActivity (260). The
 * gallery's results 513 to 515 finish the picker with the same code; other results keep it open.
 */
package com.arcsoft.show.photopicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.arcsoft.show.DetectActivity;
import com.arcsoft.show.FaceBeautifyActivity;
import com.arcsoft.show.MainActivity;
import com.arcsoft.show.R;
import com.arcsoft.show.StartActivity;
import com.arcsoft.show.TestBackend;
import com.arcsoft.show.TestPictures;
import com.flurry.android.FlurryAgent;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PhotoPickerActivityTest {
	/**
	 * Positions of the three albums in the picker's grid.
	 */
	private static final int CAMERA = 0, ALL = 1, SAMPLES = 2;

	/**
	 * The application context, used to put pictures on the device and to build intents.
	 */
	private final Context mContext = RuntimeEnvironment.getApplication();

	@Test
	public void fromTheHomeScreenAPictureGoesToDetectionAndASampleToTheMakeupRoom() throws Exception {
		// One picture goes in Camera and one in Pictures, so Camera counts 1, All pictures 2 and
		// Samples 4.
		String photo = TestPictures.putPicture(mContext, "DCIM/Camera/", "a.png");
		TestPictures.putPicture(mContext, "Pictures/", "b.png");
		TestBackend.start();
		StartActivity home = Robolectric.buildActivity(StartActivity.class).setup().get();
		home.findViewById(R.id.ibtnPhotoMakeup).performClick();
		final PhotoPickerActivity picker = Robolectric
				.buildActivity(PhotoPickerActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		final GridView albums = picker.findViewById(R.id.gridlist);
		// Thumbnails load asynchronously; the counts are read once the Camera thumbnail is shown.
		TestPictures.idleUntil(() -> ((ImageView) albums.getChildAt(CAMERA).findViewById(R.id.thumbnail)).getDrawable() != null);
		assertEquals("Camera (1)", albumText(albums, CAMERA));
		assertEquals("All pictures (2)", albumText(albums, ALL));
		assertEquals("Samples (4)", albumText(albums, SAMPLES));

		PhotoGalleryActivity gallery = openAlbum(picker, CAMERA);
		assertEquals(" (1)", ((TextView) gallery.findViewById(R.id.count)).getText().toString());
		// Picture 0 is the only one in Camera; from the home screen it goes to detection with
		// request code 258.
		Intent detect = tap(gallery, 0, 258);
		assertEquals(DetectActivity.class.getName(), detect.getComponent().getClassName());
		assertEquals(photo, detect.getStringExtra("filename"));
		// Source 1 is what the picker sends for a picture from an album.
		assertEquals(1, detect.getIntExtra("source", 0));

		// A sample's id is its drawable's, and the index found by it names the event.
		Intent makeup = tap(openAlbum(picker, SAMPLES), 2, 257);
		assertEquals(MainActivity.class.getName(), makeup.getComponent().getClassName());
		assertTrue(makeup.getBooleanExtra("is_sample", false));
		assertEquals(R.drawable.sample2, makeup.getIntExtra("sample_id", 0));
		List<String> events = FlurryAgent.getLoggedEvents();
		assertEquals("model3", events.get(events.size() - 1));
	}

	@Test
	public void fromTheCameraAPictureGoesToBeautify() throws Exception {
		String photo = TestPictures.putPicture(mContext, "Pictures/", "b.png");
		// The flag marks the picker as opened from the camera, which sends the picture to
		// beautify.
		Intent fromCamera = new Intent(mContext, PhotoPickerActivity.class).putExtra("is_from_camera", true);
		PhotoPickerActivity picker = Robolectric.buildActivity(PhotoPickerActivity.class, fromCamera).setup().get();
		ActivityController<PhotoGalleryActivity> gallery = Robolectric
				.buildActivity(PhotoGalleryActivity.class, openAlbumIntent(picker, ALL)).setup();
		// A quick pause and resume keeps the grid: the abort that the pause queued is dropped.
		gallery.pause().resume();
		// Lets any delayed work run, so a dropped abort would show up before the tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent beautify = tap(gallery.get(), 0, 260);
		assertEquals(FaceBeautifyActivity.class.getName(), beautify.getComponent().getClassName());
		assertEquals(photo, beautify.getStringExtra("filename"));
	}

	@Test
	public void anEmptyAlbumSaysSoAndBackStillWorks() throws Exception {
		// Only the media store is prepared and no picture is put, so Camera counts 0.
		TestPictures.mediaStore(mContext);
		PhotoPickerActivity picker = Robolectric.buildActivity(PhotoPickerActivity.class).setup().get();
		assertEquals("Camera (0)", albumText((GridView) picker.findViewById(R.id.gridlist), CAMERA));
		PhotoGalleryActivity gallery = openAlbum(picker, CAMERA);
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.no_images).getVisibility());
		// Back is sent as a down and up pair, as a key press arrives.
		gallery.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		gallery.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(gallery.isFinishing());
	}

	@Test
	public void resultsForHomeCameraAndSelfshowArePassedUp() {
		for (int result : new int[] { 513, 514, 515 }) {
			// A fresh picker for each code, since each one finishes.
			PhotoPickerActivity picker = Robolectric.buildActivity(PhotoPickerActivity.class).setup().get();
			Intent album = openAlbumIntent(picker, ALL);
			shadowOf(picker).receiveResult(album, result, null);
			assertTrue(picker.isFinishing());
			assertEquals(result, shadowOf(picker).getResultCode());
		}
		PhotoPickerActivity picker = Robolectric.buildActivity(PhotoPickerActivity.class).setup().get();
		// Result 0 is not among the codes passed up, so the picker stays open.
		shadowOf(picker).receiveResult(openAlbumIntent(picker, ALL), 0, null);
		assertFalse(picker.isFinishing());
	}

	private static String albumText(GridView albums, int i) {
		// Joins title and count, for example "Camera" and " (1)" into "Camera (1)".
		View item = albums.getChildAt(i);
		return ((TextView) item.findViewById(R.id.title)).getText() + ""
				+ ((TextView) item.findViewById(R.id.count)).getText();
	}

	private static Intent openAlbumIntent(PhotoPickerActivity picker, int i) {
		GridView albums = picker.findViewById(R.id.gridlist);
		// Position and id are both i.
		albums.performItemClick(albums.getChildAt(i), i, i);
		ShadowActivity.IntentForResult started = shadowOf(picker).getNextStartedActivityForResult();
		// Each album is opened for a result with request code 259.
		assertEquals(259, started.requestCode);
		return started.intent;
	}

	private static PhotoGalleryActivity openAlbum(PhotoPickerActivity picker, int i) {
		return Robolectric.buildActivity(PhotoGalleryActivity.class, openAlbumIntent(picker, i)).setup().get();
	}

	/** Taps picture i of the gallery's grid (4 a row, 4 px apart) and returns what it started. */
	private static Intent tap(PhotoGalleryActivity gallery, int i, int requestCode) {
		View grid = gallery.findViewById(R.id.grid);
		// Four cells share the width minus five 4 px gaps (20 px), for example width 420 gives
		// cells of 100.
		float cell = (grid.getWidth() - 20) / 4f;
		// The centre of cell i in the first row: with cells of 100, i = 2 gives x = 4 + 2 * 104 +
		// 50 = 262 and y = 54.
		float x = 4 + i * (cell + 4) + cell / 2, y = 4 + cell / 2;
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point, 50 ms apart, make a tap.
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		ShadowActivity.IntentForResult started = shadowOf(gallery).getNextStartedActivityForResult();
		assertNotNull(started);
		// The request code tells which screen the tap chose.
		assertEquals(requestCode, started.requestCode);
		return started.intent;
	}
}
