package com.arcsoft.show.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.arcsoft.show.R;
import com.arcsoft.show.TestPictures;
import com.arcsoft.show.server.RPCClient;
import com.arcsoft.show.server.data.GetPhotoPKValueParam;
import com.arcsoft.show.server.data.GetPhotoPKValueRes;
import com.arcsoft.show.server.data.PhotoInfo;
import com.arcsoft.show.server.data.PhotoPKRes;
import com.arcsoft.show.server.data.UserInfo;
import com.arcsoft.show.utils.MD5Utils;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** PK my photo: from the weekly list's badge to the entry screen, the spinning button and the result. */
@RunWith(RobolectricTestRunner.class)
public class PKEntranceActivityTest {

	private static GetPhotoPKValueRes pkValue(int photo) throws InterruptedException {
		GetPhotoPKValueParam p = new GetPhotoPKValueParam();
		p.setId(photo);
		return (GetPhotoPKValueRes) ContestCalls.call(l -> RPCClient.getInstance().getPhotoPKValue(p, l))[1];
	}

	/** Waits for the PK reply in the spinning popup, then lets the count-up and its pause run. */
	private static void spin() throws Exception {
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		TestPictures.idleUntil(() -> popup.findViewById(R.id.pk_text).getVisibility() == View.VISIBLE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
	}

	/** The entry screen for the photo, as the weekly list's badge opens it. */
	private static PKEntranceActivity entrance(PhotoInfo photo) throws InterruptedException {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PKEntranceActivity.class)
				.putExtra(PKEntranceActivity.PHOTO_ID, photo.getId())
				.putExtra(PKEntranceActivity.PHOTO_PATH, MD5Utils.getMD5(photo.getPicdetail().getBytes()))
				.putExtra(PKEntranceActivity.GET_PHOTO_PK_VALUERES, pkValue(photo.getId()));
		return Robolectric.buildActivity(PKEntranceActivity.class, intent).setup().get();
	}

	@Test
	public void pkCountsUpToTheScoreShowsTheResultAndGoesOneLevelUp() throws Exception {
		// A backend of its own, so that the photo's PK scores are always the same.
		ContestCalls.onFreshBackend(() -> {
			UserInfo me = ContestCalls.signIn();
			ContestCalls.upload(me);
			PhotoInfo photo = ContestCalls.myPhoto(me);
			PKEntranceActivity entrance = entrance(photo);
			for (int id : new int[] { R.id.ico_meng, R.id.ico_xie, R.id.ico_wang, R.id.ico_liang }) {
				assertTrue(entrance.findViewById(id).isEnabled());
			}

			entrance.findViewById(R.id.ico_meng).performClick();
			spin();
			Intent shown = shadowOf(entrance).getNextStartedActivity();
			assertEquals(PKResultActivity.class.getName(), shown.getComponent().getClassName());
			assertEquals(Activity.RESULT_OK, shadowOf(entrance).getResultCode());
			PKResultActivity result = Robolectric.buildActivity(PKResultActivity.class, shown).setup().get();
			assertEquals("64%", ((TextView) result.findViewById(R.id.text_percent)).getText().toString());

			// PK again: the province, one level up.
			result.findViewById(R.id.go_pk).performClick();
			spin();
			assertEquals("95%", ((TextView) result.findViewById(R.id.text_percent)).getText().toString());
			assertEquals(result.getString(R.string.my_sheng),
					((TextView) result.findViewById(R.id.text_region)).getText().toString());
			result.onBackPressed();

			// The new result comes back to the entry screen, which shows it on the next tap.
			shadowOf(entrance).receiveResult(shown, shadowOf(result).getResultCode(), shadowOf(result).getResultIntent());
			assertTrue(entrance.findViewById(R.id.ico_meng).isEnabled());
			Thread.sleep(800);
			entrance.findViewById(R.id.ico_meng).performClick();
			PhotoPKRes kept = (PhotoPKRes) shadowOf(entrance).getNextStartedActivity()
					.getSerializableExtra(PKResultActivity.PK_RESULT);
			assertEquals("2", kept.getLevel());
			assertEquals(95, kept.getPoint());
			// ... and to the weekly list's badges, which ask the backend again.
			assertEquals("2", pkValue(photo.getId()).getM());
		});
	}

	@Test
	public void eachIconFollowsItsOwnResultWhenItsResultScreenCloses() throws Exception {
		ContestCalls.onFreshBackend(() -> {
			UserInfo me = ContestCalls.signIn();
			ContestCalls.upload(me);
			PhotoInfo photo = ContestCalls.myPhoto(me);
			ContestCalls.pk(photo.getId(), "w");
			ContestCalls.pk(photo.getId(), "m");
			PKEntranceActivity entrance = entrance(photo);

			// Wang, passed at level 1, is run again from its result and fails at level 2: its icon goes off.
			entrance.findViewById(R.id.ico_wang).performClick();
			Intent shown = shadowOf(entrance).getNextStartedActivity();
			PKResultActivity result = Robolectric.buildActivity(PKResultActivity.class, shown).setup().get();
			result.findViewById(R.id.go_pk).performClick();
			spin();
			assertEquals(View.VISIBLE, result.findViewById(R.id.text_fail).getVisibility());
			result.onBackPressed();
			shadowOf(entrance).receiveResult(shown, shadowOf(result).getResultCode(), shadowOf(result).getResultIntent());
			assertFalse(entrance.findViewById(R.id.ico_wang).isEnabled());

			// Meng's passed result is only looked at: its icon stays on.
			Thread.sleep(800);
			entrance.findViewById(R.id.ico_meng).performClick();
			shown = shadowOf(entrance).getNextStartedActivity();
			result = Robolectric.buildActivity(PKResultActivity.class, shown).setup().get();
			result.onBackPressed();
			shadowOf(entrance).receiveResult(shown, shadowOf(result).getResultCode(), shadowOf(result).getResultIntent());
			assertTrue(entrance.findViewById(R.id.ico_meng).isEnabled());
		});
	}
}
