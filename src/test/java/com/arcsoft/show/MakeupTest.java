/*
 * Covers makeup through DetectActivity on a written picture, MainActivity (the makeup room) opened
 * for samples, and the StyleMgr held by Engine. The pictures come from TestPictures. The room's OK
 * button starts ShareActivity and puts the result in MyApplication's temp cache, which ok() and
 * the tests read after each step. Flash, undo and redo are followed through the single pixel at
 * (120, 160) of that cached bitmap.
 */
package com.arcsoft.show;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;

import com.arcsoft.show.engine.Engine;
import com.arcsoft.show.engine.Style;
import com.arcsoft.show.engine.StyleMgr;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class MakeupTest {
	private final MyApplication mApp = (MyApplication) RuntimeEnvironment.getApplication();

	@Test
	public void aPhotoWithAFaceGoesIntoTheMakeupRoomAndOneWithoutShowsTheNoFacePanel() throws Exception {
		ActivityController<DetectActivity> controller = Robolectric.buildActivity(DetectActivity.class,
				detectIntent(TestPictures.writePicture(new File(mApp.getCacheDir(), "face.png"), 200, 200))).create();
		final DetectActivity detect = controller.get();
		// The scan image shows from create until detection has started the room.
		assertEquals(View.VISIBLE, detect.findViewById(R.id.detect_face_image_scan).getVisibility());
		controller.start().resume().visible();
		// Detection finishes after the looper has run, so the test idles until the room is
		// started.
		TestPictures.idleUntil(() -> shadowOf(detect).peekNextStartedActivityForResult() != null);
		assertEquals(View.GONE, detect.findViewById(R.id.detect_face_image_scan).getVisibility());
		IntentForResult room = shadowOf(detect).getNextStartedActivityForResult();
		assertEquals(MainActivity.class.getName(), room.intent.getComponent().getClassName());
		// The outline of the face over the middle of the photo starts at its top centre.
		int[] points = room.intent.getIntArrayExtra("points");
		assertEquals(190, points.length);
		// 100 is half of the 200-pixel width, and 50 is a quarter of the height.
		assertEquals(100, points[0]);
		assertEquals(50, points[1]);
		assertEquals(200, mApp.getTempCache().getWidth());
		// The room's result code 513 is passed straight on as the detect screen's own result.
		shadowOf(detect).receiveResult(room.intent, 513, null);
		assertEquals(513, shadowOf(detect).getResultCode());
		assertTrue(detect.isFinishing());

		final DetectActivity none = Robolectric.buildActivity(DetectActivity.class,
				detectIntent(TestPictures.writePicture(new File(mApp.getCacheDir(), "small.png"), 32, 32))).setup().get();
		final View panel = none.findViewById(R.id.detect_face_no_face);
		TestPictures.idleUntil(() -> panel.getVisibility() == View.VISIBLE);
		assertNull(shadowOf(none).getNextStartedActivityForResult());
		none.findViewById(R.id.detect_face_btn_back_to_home).performClick();
		// Going back from the no-face panel also finishes with 513.
		assertEquals(513, shadowOf(none).getResultCode());
		assertTrue(none.isFinishing());
	}

	@Test
	public void aSampleOpensTheMakeupRoomWithItsStoredOutline() throws Exception {
		MainActivity room = sample(R.drawable.sample1);
		IntentForResult share = ok(room);
		// raw/sample1 starts with the point (120, 70)
		int[] points = share.intent.getIntArrayExtra("points");
		assertEquals(120, points[0]);
		assertEquals(70, points[1]);
		// The sample1 picture handed on is 240 pixels wide.
		assertEquals(240, mApp.getTempCache().getWidth());
	}

	@Test
	public void flashUndoAndRedoStepThroughTheStylesAndOkHandsTheResultToShare() throws Exception {
		MainActivity room = sample(R.drawable.sample0);
		final View flash = room.findViewById(R.id.btn_makeup_Button);
		ok(room);
		Bitmap first = mApp.getTempCache();
		Bitmap second = first;
		// The flash button picks a style at random, which may be the one shown.
		int flashes = 0;
		// Flashes up to 20 times, until the pixel changes; flashes counts how many were needed.
		for (; flashes < 20 && second.getPixel(120, 160) == first.getPixel(120, 160); flashes++) {
			flash.performClick();
			// OK is pressed only once the flash animation has ended.
			TestPictures.idleUntil(() -> flash.getAnimation() == null);
			ok(room);
			second = mApp.getTempCache();
		}
		assertNotEquals(first.getPixel(120, 160), second.getPixel(120, 160));
		room.findViewById(R.id.submit_bar_undo).performClick();
		ok(room);
		// One step back: the result before the last flash (the first one, unless a flash repeated it).
		assertEquals(first.getPixel(120, 160), mApp.getTempCache().getPixel(120, 160));
		room.findViewById(R.id.submit_bar_redo).performClick();
		IntentForResult share = ok(room);
		// Redo brings back the very same bitmap object, and redo is disabled at the newest step.
		assertSame(second, mApp.getTempCache());
		assertFalse(room.findViewById(R.id.submit_bar_redo).isEnabled());
		assertEquals(ShareActivity.class.getName(), share.intent.getComponent().getClassName());
		// Sharing is started with request code 262.
		assertEquals(262, share.requestCode);
		assertTrue(share.intent.getBooleanExtra("show_actions", false));
		// Back through every flash and the first style to the untouched photo.
		for (int i = 0; i <= flashes; i++) {
			room.findViewById(R.id.submit_bar_undo).performClick();
		}
		// After the first style is undone, undo is disabled, since there is nothing older than the
		// photo itself.
		assertFalse(room.findViewById(R.id.submit_bar_undo).isEnabled());
	}

	@Test
	public void styleMgrStepsThroughTheStylesInOrderAndKeepsTheOriginalApart() throws Exception {
		StyleMgr mgr = Engine.getInstance().getStyleMgr();
		Resources res = mApp.getResources();
		// styles_param lists the raw resource names of the styles, in the order that StyleMgr
		// steps through them.
		String[] names = res.getStringArray(R.array.styles_param);
		assertEquals(names.length, mgr.getStyleGroup().getStyleCount());
		for (int i = 0; i < names.length; i++) {
			Style style = mgr.getNextStyle();
			assertEquals(i, mgr.getCurrentStyleIndex());
			try (InputStream in = res.openRawResource(res.getIdentifier(names[i], "raw", mApp.getPackageName()))) {
				String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				// Each style's parameter text is its raw file with "\n" turned into "\r\n".
				assertEquals(text.replace("\n", "\r\n"), style.getParam());
			}
		}
		// After the last style the next one wraps round to index 0.
		assertSame(mgr.getStyleGroup().getStyle(0), mgr.getNextStyle());
		assertTrue(mgr.getStyleGroup().getStyles().contains(mgr.getStyleRandom()));
		Style original = mgr.getStyle(Style.ORIGINAL_STYLE_ID);
		assertTrue(original.isOrginal());
		assertFalse(original.isHasEnable());
		// The original style is looked up by its id, but it is kept out of the style group.
		assertFalse(mgr.getStyleGroup().getStyles().contains(original));
	}

	@Test
	public void eachStyleKeepsItsOwnIdFromOneLoadToTheNext() {
		StyleMgr mgr = Engine.getInstance().getStyleMgr();
		// A second StyleMgr, loaded afresh from the same application.
		StyleMgr next = new StyleMgr();
		next.loadStyles(mApp);
		for (int i = 0; i < mgr.getStyleGroup().getStyleCount(); i++) {
			int id = mgr.getStyleGroup().getStyle(i).getId();
			// Looking up the i-th style's id gives that same style in both managers, so the ids
			// stay the same from one load to the next.
			assertSame(mgr.getStyleGroup().getStyle(i), mgr.getStyle(id));
			assertSame(next.getStyleGroup().getStyle(i), next.getStyle(id));
		}
	}

	/** As the gallery opens detection for a picture. */
	private Intent detectIntent(String filename) {
		// Source 1 with the gallery flag, as the gallery opens detection.
		return new Intent(mApp, DetectActivity.class).putExtra("filename", filename).putExtra("is_from_gallery", true)
				.putExtra("source", 1);
	}

	/** The makeup room as the gallery opens it for a sample, once its first style is shown. */
	private MainActivity sample(int sampleId) throws Exception {
		// Source 2 with the sample flag and the drawable id of the sample.
		Intent intent = new Intent(mApp, MainActivity.class).putExtra("is_sample", true).putExtra("source", 2)
				.putExtra("sample_id", sampleId);
		final MainActivity room = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// Undo becomes enabled once the first style has been applied.
		TestPictures.idleUntil(() -> room.findViewById(R.id.submit_bar_undo).isEnabled());
		return room;
	}

	/** Taps OK and returns what it started; the picture it hands on is MyApplication's. */
	private static IntentForResult ok(MainActivity room) {
		room.findViewById(R.id.submit_bar_ok).performClick();
		return shadowOf(room).getNextStartedActivityForResult();
	}
}
