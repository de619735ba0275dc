/*
 * Builds PKResultActivity straight from an intent that carries a PhotoPKRes made in the test,
 * along with the PK kind, a photo id and a file path. It then checks what the screen shows for
 * passed and failed results: the medals, the region, the score, the description, the fail reason
 * and the next-level button. It also checks what sharing sends to WeChat. show() is the single way
 * each case gets built, and text() and image() read back what a view displays.
 */
package com.arcsoft.show.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.arcsoft.show.R;
import com.arcsoft.show.server.data.PhotoPKRes;
import com.tencent.mm.sdk.openapi.InstalledWXApp;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXImageObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** How PKResultActivity shows a result that PKEntranceActivity hands it: the pass and fail rules. */
@RunWith(RobolectricTestRunner.class)
public class PKResultActivityTest {

	/**
	 * A pkresult of "1" is treated as a pass and "0" as a fail in these tests. Level "1", "2" and
	 * "3" map to city, province and nation, as the assertions check. setup() runs create, start
	 * and resume, so the views are already bound when the activity comes back.
	 */
	private static PKResultActivity show(int type, String level, String pkresult, int point) {
		PhotoPKRes res = new PhotoPKRes();
		res.setLevel(level);
		res.setPkresult(pkresult);
		res.setPoint(point);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PKResultActivity.class)
				.putExtra(PKResultActivity.PK_TYPE, type).putExtra(PKResultActivity.PK_RESULT, res)
				.putExtra(PKResultActivity.PK_PHOTO_ID, 1).putExtra(PKResultActivity.PHOTO_FILE_PATH, "/none.img");
		return Robolectric.buildActivity(PKResultActivity.class, intent).setup().get();
	}

	private static String text(PKResultActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int image(PKResultActivity a, int id) {
		// getCreatedFromResId returns the resource id the drawable was loaded from, so medals are
		// compared as R.drawable ids rather than as bitmaps.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void passShowsTheMedalsRegionAndScoreAndOffersTheNextLevel() {
		// A level-1 pass: the top medal is the kind's own icon and the bottom medal is copper. The
		// button offers the province, one level up, and the info icon stays hidden because nothing
		// failed.
		PKResultActivity a = show(PKResultActivity.PK_TYPE_M, "1", "1", 64);
		assertEquals(R.drawable.ico_meng, image(a, R.id.xunzhang_top));
		assertEquals(R.drawable.ico_coppery, image(a, R.id.xunzhang_bottom));
		assertTrue(a.findViewById(R.id.layout_success).isShown());
		assertEquals(a.getString(R.string.my_city), text(a, R.id.text_region));
		assertEquals("64%", text(a, R.id.text_percent));
		assertEquals(a.getString(R.string.pk_m_c_s), text(a, R.id.description));
		assertEquals(View.GONE, a.findViewById(R.id.text_fail).getVisibility());
		assertEquals(a.getString(R.string.go_pk_sheng), text(a, R.id.go_pk));
		assertTrue(a.findViewById(R.id.go_pk).isEnabled() && a.findViewById(R.id.go_pk).isShown());
		assertEquals(View.GONE, a.findViewById(R.id.info_ico).getVisibility());

		// The nation is the last level: nothing is left to PK.
		a = show(PKResultActivity.PK_TYPE_L, "3", "1", 90);
		// At level 3 the bottom medal turns gold. The whole go_pk_layout disappears rather than
		// just disabling the button.
		assertEquals(R.drawable.ico_golden, image(a, R.id.xunzhang_bottom));
		assertEquals(a.getString(R.string.my_guojie), text(a, R.id.text_region));
		assertEquals(a.getString(R.string.pk_l_g_s), text(a, R.id.description));
		assertEquals(View.GONE, a.findViewById(R.id.go_pk_layout).getVisibility());
	}

	@Test
	public void failShowsTheReasonAndLocksTheNextLevel() {
		// A level-2 fail with a score of 45 hides the medals and the success block and shows the
		// low-score reason. The info icon's toast names 70% as the score needed, while the level-1
		// case below names 50%.
		PKResultActivity a = show(PKResultActivity.PK_TYPE_X, "2", "0", 45);
		assertEquals(View.GONE, a.findViewById(R.id.xunzhang_top).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.layout_success).getVisibility());
		assertEquals(a.getString(R.string.pk_fail_low_point), text(a, R.id.text_fail));
		assertEquals(a.getString(R.string.pk_x_s_f), text(a, R.id.description));
		assertFalse(a.findViewById(R.id.go_pk).isEnabled());
		a.findViewById(R.id.info_ico).performClick();
		assertEquals(a.getString(R.string.pk_fail_change_pic, "70%"), ShadowToast.getTextOfLatestToast());

		// No face: a score of 0, whatever the kind; the first level asks for 50 %.
		a = show(PKResultActivity.PK_TYPE_W, "1", "0", 0);
		// A score of 0 is read as no face found, whatever the level and kind. The description is
		// either of two texts, so the assertion accepts both.
		assertEquals(a.getString(R.string.pk_fail_no_face), text(a, R.id.text_fail));
		String why = text(a, R.id.description);
		assertTrue(why.equals(a.getString(R.string.no_face_1)) || why.equals(a.getString(R.string.no_face_2)));
		a.findViewById(R.id.info_ico).performClick();
		assertEquals(a.getString(R.string.pk_fail_change_pic, "50%"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsTheResultPictureToTheWeChatTimeline() {
		PKResultActivity a = show(PKResultActivity.PK_TYPE_M, "2", "1", 95);
		a.findViewById(R.id.go_share).performClick();
		// InstalledWXApp keeps the last request handed to the WeChat API. The test checks that it
		// targets the timeline and carries both non-empty picture bytes and a non-empty thumbnail.
		SendMessageToWX.Req req = (SendMessageToWX.Req) InstalledWXApp.getLastReq();
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
		assertTrue(((WXImageObject) req.message.mediaObject).imageData.length > 0);
		assertTrue(req.message.thumbData.length > 0);
	}
}
