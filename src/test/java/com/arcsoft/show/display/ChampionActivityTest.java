/*
 * Opens ChampionActivity against the backend and checks its gallery of champion cards, the
 * big-picture popup, and the lottery on the newest card: sign-in needed, an expired token, voters
 * only, a win and a loss. Cards are reached through the gallery's selected view. Popups are
 * reached through the latest PopupWindow recorded for the application. Tests that change contest
 * state run inside ContestCalls.onFreshBackend and prepare it with ContestCalls helpers before
 * opening the screen. Waits go through TestPictures.idleUntil, since lists, pictures and draws
 * arrive after the calls that ask for them.
 */
package com.arcsoft.show.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.arcsoft.show.Config;
import com.arcsoft.show.R;
import com.arcsoft.show.SignInActivity;
import com.arcsoft.show.TestBackend;
import com.arcsoft.show.TestPictures;
import com.arcsoft.show.server.data.PhotoInfo;
import com.arcsoft.show.server.data.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The weekly champions, their lottery and its scratch card, as the contest hub opens them. */
@RunWith(RobolectricTestRunner.class)
public class ChampionActivityTest {

	@Before
	public void pointAtBackend() {
		// Every test reaches the backend, so the app is pointed at it before each one.
		TestBackend.start();
	}

	private static ChampionActivity open() throws Exception {
		ChampionActivity a = Robolectric.buildActivity(ChampionActivity.class).setup().get();
		Gallery gallery = (Gallery) a.findViewById(R.id.gallery);
		// The gallery has a selected view only after its list has loaded, so open returns a filled
		// screen.
		TestPictures.idleUntil(() -> gallery.getSelectedView() != null);
		return a;
	}

	/** The card of the newest champion, the one whose lottery is open. */
	private static View current(ChampionActivity a) {
		return ((Gallery) a.findViewById(R.id.gallery)).getSelectedView();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Taps the lottery button and waits for the scratch card that the draw brings. */
	private static View draw(ChampionActivity a) throws Exception {
		// Compares against the popup shown before the tap, so the wait ends on a new PopupWindow
		// and never returns an old one.
		PopupWindow before = popup();
		current(a).findViewById(R.id.lottery).performClick();
		TestPictures.idleUntil(() -> popup() != before);
		return popup().getContentView();
	}

	/** Draws a finger across the card at each of the given heights (shares of its height), a stroke each. */
	private static void scratch(View card, float... heights) {
		for (float h : heights) {
			// Heights are fractions of the card: 0.1 on a card 400 pixels high gives y = 40.
			float y = h * card.getHeight();
			long t = SystemClock.uptimeMillis();
			// Each stroke runs from the left edge through the middle to the right edge at one
			// height, in down, move, up order.
			card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, y, 0));
			card.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, card.getWidth() / 2, y, 0));
			card.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, card.getWidth(), y, 0));
		}
	}

	@Test
	public void galleryShowsTheChampionsNewestLastAndTheirBigPicture() throws Exception {
		// Signed out, so the lottery tap at the end leads to the sign-in screen.
		Config.getInstance().removeUserInfo();
		ChampionActivity a = open();
		Gallery gallery = (Gallery) a.findViewById(R.id.gallery);
		// Three items, with the second one (index 1) selected. Index 2 is the next-stage
		// placeholder checked below.
		assertEquals(3, gallery.getCount());
		assertEquals(1, gallery.getSelectedItemPosition());
		View newest = current(a);
		assertEquals("第2期 " + a.getString(R.string.champion), text(newest, R.id.stage));
		assertEquals(a.getString(R.string.nickname_which, "丽丽"), text(newest, R.id.nickname));
		assertEquals(a.getString(R.string.weibo_which, "lili"), text(newest, R.id.weibo));
		assertEquals(a.getString(R.string.constellation_which, "天秤座"), text(newest, R.id.constellation));
		assertEquals(a.getString(R.string.location_which, "广州"), text(newest, R.id.location));
		assertEquals(a.getString(R.string.message_which, "开心，下周继续加油"), text(newest, R.id.message));
		// getView with no convert view builds the last card directly, without its being selected
		// or on screen.
		View next = gallery.getAdapter().getView(2, null, gallery);
		assertEquals(a.getString(R.string.next_stage), text(next, R.id.stage));
		assertEquals(View.VISIBLE, next.findViewById(R.id.show_next_issue).getVisibility());
		assertEquals(View.GONE, next.findViewById(R.id.info_layout).getVisibility());

		// A tap on the downloaded picture shows it big.
		ImageView picture = (ImageView) newest.findViewById(R.id.champion_image);
		// The picture downloads in the background, so the popup is checked only after it has
		// arrived.
		TestPictures.idleUntil(() -> picture.getDrawable() != null);
		newest.findViewById(R.id.pop_bigpic).performClick();
		assertTrue(popup().isShowing());
		assertNotNull(((ImageView) popup().getContentView().findViewById(R.id.bigpic)).getDrawable());
		popup().getContentView().findViewById(R.id.dimiss_layout).performClick();
		assertFalse(popup().isShowing());

		// The lottery is open on the newest card; drawing asks who I am first.
		TestPictures.idleUntil(() -> text(newest, R.id.remain).startsWith(a.getString(R.string.remain)));
		assertEquals(a.getString(R.string.lottery), text(newest, R.id.lottery));
		newest.findViewById(R.id.lottery).performClick();
		assertEquals(SignInActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aDrawWithAnExpiredSignInSignsOut() throws Exception {
		// A real sign-in whose stored token is then replaced. The backend rejects the draw, and
		// the app must show the token error and sign out.
		UserInfo me = ContestCalls.signIn();
		me.mAccessToken = "expired";
		Config.getInstance().storeUserInfo(me);
		ChampionActivity a = open();
		current(a).findViewById(R.id.lottery).performClick();
		TestPictures.idleUntil(() -> a.getString(R.string.access_token_error).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(Config.getInstance().isLogin());
	}

	@Test
	public void theWeeksChampionsLotteryIsWonScratchedFreeAndClaimed() throws Exception {
		ContestCalls.onFreshBackend(() -> {
			// The seed's week closes; then a week of this test's own: an upload, a vote, and its close.
			ContestCalls.fresh.closeWeek();
			// The owner uploads, and a second new user votes for that photo before the week
			// closes.
			UserInfo owner = ContestCalls.signIn();
			assertEquals(200, ContestCalls.upload(owner));
			PhotoInfo photo = ContestCalls.myPhoto(owner);
			ContestCalls.vote(ContestCalls.signIn(), photo.getId());
			// closeWeek returns the number of the week it closed. The same 4 appears in the stage
			// label and the champion_id extra below.
			assertEquals(4, ContestCalls.fresh.closeWeek());

			ChampionActivity a = open();
			assertEquals("第4期 " + a.getString(R.string.champion), text(current(a), R.id.stage));
			assertEquals(a.getString(R.string.nickname_which, photo.getNickname()), text(current(a), R.id.nickname));
			View lottery = current(a).findViewById(R.id.lottery);
			assertEquals(a.getString(R.string.lottery), ((TextView) lottery).getText().toString());

			View card = draw(a);
			// The winning card carries its prize text and the win background.
			assertEquals("50元话费充值卡", text(card, R.id.scratch_card_content));
			assertEquals(R.drawable.show_bg_5,
					shadowOf(card.findViewById(R.id.scratch_card_bg).getBackground()).getCreatedFromResId());
			View scratchCard = card.findViewById(R.id.scratch_card);
			View confirm = card.findViewById(R.id.lottery_confirm);
			// One stroke near the top does not reveal the confirm button, but after further
			// strokes at 0.3, 0.5 and 0.7 it appears.
			scratch(scratchCard, 0.1f);
			assertFalse(confirm.isShown());
			scratch(scratchCard, 0.3f, 0.5f, 0.7f);
			assertTrue(confirm.isShown());
			assertEquals(a.getString(R.string.take_prize), text(card, R.id.lottery_confirm));

			confirm.performClick();
			Intent claim = shadowOf(a).getNextStartedActivity();
			assertEquals(TakePrizeActivity.class.getName(), claim.getComponent().getClassName());
			// The claim screen receives the champion id of the newest week.
			assertEquals(4, claim.getIntExtra("champion_id", 0));

			// Back without claiming: the card is closed and the button offers the prize (state 2).
			shadowOf(a).receiveResult(claim, Activity.RESULT_CANCELED, null);
			// Getting the result back closes the scratch card popup.
			assertFalse(popup().isShowing());
			TestPictures.idleUntil(() -> text(current(a), R.id.lottery).equals(a.getString(R.string.take_prize)));
			current(a).findViewById(R.id.lottery).performClick();
			claim = shadowOf(a).getNextStartedActivity();
			assertEquals(TakePrizeActivity.class.getName(), claim.getComponent().getClassName());

			// Claimed (state 3): the button is gone.
			shadowOf(a).receiveResult(claim, Activity.RESULT_OK, null);
			// After an OK result the lottery button hides, once the new state has been applied.
			TestPictures.idleUntil(() -> current(a).findViewById(R.id.lottery).getVisibility() == View.GONE);
		});
	}

	@Test
	public void aLossIsScratchedFreeAndTheButtonGoes() throws Exception {
		ContestCalls.onFreshBackend(() -> {
			// The prizes go to others first, until one of them draws a blank.
			UserInfo other;
			// Each round signs in a new user, so every draw is that user's first. The loop has no
			// cap and stops only when a draw returns "1".
			do {
				other = ContestCalls.signIn();
				ContestCalls.vote(other, 1);
			} while (!"1".equals(ContestCalls.draw(other, 2).getUserdraw()));
			UserInfo me = ContestCalls.signIn();
			ChampionActivity a = open();
			// Only a voter may draw.
			current(a).findViewById(R.id.lottery).performClick();
			// The new user has not voted yet, so the draw is refused with this toast.
			TestPictures.idleUntil(() -> a.getString(R.string.no_authority_to_draw).equals(ShadowToast.getTextOfLatestToast()));

			// After voting for photo 1 the draw goes through and shows the losing card: empty text
			// and the loss background.
			ContestCalls.vote(me, 1);
			View card = draw(a);
			assertEquals("", text(card, R.id.scratch_card_content));
			assertEquals(R.drawable.show_bg_prise2,
					shadowOf(card.findViewById(R.id.scratch_card_bg).getBackground()).getCreatedFromResId());
			// Five strokes, down to 0.9 of the card's height.
			scratch(card.findViewById(R.id.scratch_card), 0.1f, 0.3f, 0.5f, 0.7f, 0.9f);
			assertEquals(a.getString(R.string.lottery_confirm), text(card, R.id.lottery_confirm));
			card.findViewById(R.id.lottery_confirm).performClick();
			assertFalse(popup().isShowing());
			// Lost (state 1): the button is gone, also when the screen opens again.
			TestPictures.idleUntil(() -> current(a).findViewById(R.id.lottery).getVisibility() == View.GONE);
			// A newly opened screen also hides the button, so the lost state does not depend only
			// on the first activity.
			assertEquals(View.GONE, current(open()).findViewById(R.id.lottery).getVisibility());
		});
	}
}
