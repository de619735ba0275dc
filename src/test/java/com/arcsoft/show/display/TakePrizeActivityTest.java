/*
 * Drives TakePrizeActivity from the win to the claim. On a backend of its own, a user signs in,
 * votes and draws, and the prize screen is opened with a champion id. Field checks are then tried
 * in turn: empty, bad mobile, bad QQ. A valid claim finishes the screen with RESULT_OK, and the
 * lottery info is read back from the server.
 */
package com.arcsoft.show.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.arcsoft.show.Config;
import com.arcsoft.show.R;
import com.arcsoft.show.TestPictures;
import com.arcsoft.show.server.RPCClient;
import com.arcsoft.show.server.data.GetLotteryInfoParam;
import com.arcsoft.show.server.data.GetLotteryInfoRes;
import com.arcsoft.show.server.data.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Claiming a prize won in the lottery, as the champion screen opens TakePrizeActivity. */
@RunWith(RobolectricTestRunner.class)
public class TakePrizeActivityTest {

	private static void fill(Activity a, int field, String text) {
		((EditText) a.findViewById(field)).setText(text);
	}

	/**
	 * Only for refused claims: it checks the toast right after the click without idling the
	 * looper, so the refusal must be shown synchronously and the screen must stay open.
	 */
	private static void claim(Activity a, String tip) {
		a.findViewById(R.id.upload_to_show_button).performClick();
		assertEquals(tip, ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
	}

	@Test
	public void claimNeedsAValidMobileAndSendsTheContacts() throws Exception {
		// A backend of its own, so that this draw wins.
		ContestCalls.onFreshBackend(() -> {
			UserInfo me = ContestCalls.signIn();
			ContestCalls.vote(me, 1);
			// The draw reports 2 here; after the claim the lottery info reads 3, one more.
			assertEquals("2", ContestCalls.draw(me, 2).getUserdraw());
			// Stored in Config, the QQ number is what the prize screen pre-fills, as checked just
			// below.
			me.mQQ = "12345678";
			Config.getInstance().storeUserInfo(me);

			Intent intent = new Intent(RuntimeEnvironment.getApplication(), TakePrizeActivity.class)
					.putExtra("champion_id", 2);
			TakePrizeActivity a = Robolectric.buildActivity(TakePrizeActivity.class, intent).setup().get();
			assertEquals("12345678", ((EditText) a.findViewById(R.id.upload_qq)).getText().toString());
			// The QQ is filled but the mobile is empty, so the general take_prize_error tip is
			// expected rather than a field warning.
			claim(a, a.getString(R.string.take_prize_error));
			// Ten digits, one short of a mobile number.
			fill(a, R.id.upload_mobile, "1391234567");
			claim(a, a.getString(R.string.info_warn_mobile));
			// Two digits are too few for QQ, while the mobile is now a valid 11 digits, so only
			// the QQ warning can show.
			fill(a, R.id.upload_qq, "12");
			fill(a, R.id.upload_mobile, "13912345678");
			claim(a, a.getString(R.string.info_warn_qq));

			fill(a, R.id.upload_qq, "87654321");
			a.findViewById(R.id.upload_to_show_button).performClick();
			// The real claim answers asynchronously, so the looper is idled until the screen
			// finishes.
			TestPictures.idleUntil(a::isFinishing);
			assertEquals(a.getString(R.string.take_prize_success), ShadowToast.getTextOfLatestToast());
			assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
			GetLotteryInfoParam p = new GetLotteryInfoParam();
			p.setUserid(String.valueOf(me.mUserID));
			Object[] info = ContestCalls.call(l -> RPCClient.getInstance().getLotteryInfo(p, l));
			assertEquals(3, ((GetLotteryInfoRes) info[1]).getUserdraw());
		});
	}
}
