/*
 * Drives SelfshowActivity, its weekly list and hot grid tabs, and SearchActivity under
 * Robolectric. Each test seeds data through ContestCalls (sign-in, upload, PK, filling the
 * stream), builds a screen, then waits with idleUntil for the replies to reach the views before
 * asserting. Paging is measured by counting the "ShowSearch_V3.0" events logged through
 * FlurryAgent. missAPage switches the network off and then points show.server at a closed port, to
 * show that a page that failed to load is asked for again. The helpers at the end read texts,
 * thumbnails and vote counts out of rows.
 */
package com.arcsoft.show.display;

import static com.arcsoft.show.TestPictures.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.arcsoft.show.Common;
import com.arcsoft.show.Config;
import com.arcsoft.show.R;
import com.arcsoft.show.SignInActivity;
import com.arcsoft.show.TestBackend;
import com.arcsoft.show.server.RPCClient;
import com.arcsoft.show.server.data.PhotoInfo;
import com.arcsoft.show.server.data.UserInfo;
import com.arcsoft.show.server.data.UpdateUserProfileParam;
import com.arcsoft.show.utils.MD5Utils;
import com.arcsoft.show.widget.PullToRefreshBase;
import com.arcsoft.show.widget.PullToRefreshGridView;
import com.arcsoft.show.widget.PullToRefreshListView;
import com.arcsoft.show.widget.TabPagerAdapter;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The contest hub and its weekly and hot tabs, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SelfshowActivityTest {

	@Before
	public void pointAtBackend() {
		// Runs before every test, so each test's calls have a backend to reach at show.server.
		TestBackend.start();
	}

	@Test
	public void hubShowsTwoTabsTheRulesOnceAndTheChampionEntry() throws Exception {
		ActivityController<SelfshowActivity> c = Robolectric.buildActivity(SelfshowActivity.class).setup();
		SelfshowActivity hub = c.get();
		TabHost tabs = hub.findViewById(R.id.tab_host);
		ViewPager pager = hub.findViewById(R.id.pager);
		// Robolectric's TabHost keeps the tab specs itself and calls the change listener on setCurrentTab.
		assertTrue(shadowOf(tabs).getSpecByTag("weekly") != null && shadowOf(tabs).getSpecByTag("hot") != null);
		// The tab host and the pager must follow each other both ways: a tab change moves the
		// page, and a page change moves the tab.
		tabs.setCurrentTab(1);
		assertEquals(1, pager.getCurrentItem());
		pager.setCurrentItem(0);
		assertEquals(0, tabs.getCurrentTab());

		// The rules popup appears on the first window focus. Closing it stores vote_rule as false,
		// so a second hub that gains focus opens no new popup and the latest popup is still the
		// first one.
		c.windowFocusChanged(true);
		PopupWindow rules = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(rules.isShowing());
		rules.getContentView().findViewById(R.id.pop_share_cancle).performClick();
		assertFalse(rules.isShowing());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(hub).getBoolean("vote_rule", true));
		Robolectric.buildActivity(SelfshowActivity.class).setup().windowFocusChanged(true);
		assertSame(rules, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());

		View dot = hub.findViewById(R.id.red_dot);
		// The red dot appears only after a reply arrives, hence the wait. Tapping the champion
		// entry hides it, records a last-top-show time and starts ChampionActivity.
		idleUntil(() -> dot.getVisibility() == View.VISIBLE);
		hub.findViewById(R.id.champion_weekly).performClick();
		assertEquals(View.INVISIBLE, dot.getVisibility());
		assertTrue(Config.getInstance().getLastTopShow() > 0);
		ShadowActivity shadow = shadowOf(hub);
		assertEquals(ChampionActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

		// Logged out, the camera cell in place of the own photo asks to sign in first.
		ListView list = ((PullToRefreshListView) hub.findViewById(R.id.weekly_list)).getRefreshableView();
		// Row 0 is the header holding the own-photo cell, so the wait is for at least one stream
		// row after it.
		idleUntil(() -> list.getChildCount() > 1);
		list.getChildAt(0).findViewById(R.id.myphoto).performClick();
		ShadowActivity.IntentForResult signIn = shadow.getNextStartedActivityForResult();
		assertEquals(SignInActivity.class.getName(), signIn.intent.getComponent().getClassName());
		assertEquals(5, signIn.requestCode);
		assertTrue(signIn.intent.getBooleanExtra("is_from_fragmentWeekly", false));
	}

	@Test
	public void weeklyShowsTheOwnPhotoWithItsBadgesThenTheStreamThreeARow() throws Exception {
		// After the user's photo is entered, a "m" PK gives it the level-1 result shown below as
		// the small copper meng badge. stream(33) asks for the same 33 photos the list loads as
		// its first page.
		PhotoInfo mine = enter(ContestCalls.signIn());
		ContestCalls.pk(mine.getId(), "m");
		List<PhotoInfo> stream = ContestCalls.stream(33);

		SelfshowActivity hub = Robolectric.buildActivity(SelfshowActivity.class).setup().get();
		ListView list = weeklyList(hub);
		idleUntil(() -> list.getChildCount() > 1
				&& list.getChildAt(0).findViewById(R.id.pk_icon_1).getVisibility() == View.VISIBLE);
		View header = list.getChildAt(0);
		assertEquals("0 votes", text(header, R.id.count));
		ImageView badge = header.findViewById(R.id.pk_icon_1);
		assertEquals(R.drawable.meng_coppery_small, shadowOf(badge.getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, header.findViewById(R.id.pk_icon_2).getVisibility());
		// One header row plus the stream in rows of three, rounded up. For example, 33 photos give
		// 1 + 35 / 3 = 1 + 11 = 12 rows.
		assertEquals(1 + (stream.size() + 2) / 3, list.getCount());
		View cell = list.getChildAt(1).findViewById(R.id.middle_photo);
		// Row 1 holds stream photos 0 to 2, so its middle cell is photo 1.
		assertEquals(stream.get(1).getVotenum() + " votes", text(cell, R.id.count));

		cell.findViewById(R.id.photo).performClick();
		ShadowActivity.IntentForResult vote = shadowOf(hub).getNextStartedActivityForResult();
		assertEquals(VoteActivity.class.getName(), vote.intent.getComponent().getClassName());
		// The weekly list opens VoteActivity with request code 265, the cell's stream index,
		// not-my-photos, and a page count of 1.
		assertEquals(265, vote.requestCode);
		assertEquals(1, vote.intent.getIntExtra("index", -1));
		assertFalse(vote.intent.getBooleanExtra("is_my_photos", true));
		assertEquals(1, vote.intent.getIntExtra("is_my_pageCount", 0));
	}

	@Test
	public void nextPageLoadsOnlyAfterAFullPage() throws Exception {
		// At least 34 photos guarantee that the 33-photo first page comes back full, which is what
		// lets a second page be asked for.
		ContestCalls.fillStream(34);
		int total = ContestCalls.stream(1000).size();
		SelfshowActivity hub = Robolectric.buildActivity(SelfshowActivity.class).setup().get();
		PullToRefreshListView ptr = hub.findViewById(R.id.weekly_list);
		ListView list = ptr.getRefreshableView();
		// 12 rows is the header plus 11 rows of three, that is, one full first page.
		idleUntil(() -> list.getCount() == 12 && !ptr.isRefreshing());
		int queries = Collections.frequency(FlurryAgent.getLoggedEvents(), "ShowSearch_V3.0");
		// Keeps scrolling to the last row until a scroll adds no rows.
		for (int rows = 0; rows != list.getCount(); ) {
			rows = list.getCount();
			int last = rows - 1;
			list.setSelection(last);
			idleUntil(() -> list.getLastVisiblePosition() >= last && !ptr.isRefreshing());
		}
		// Suppose total is 70: page 2 (33) and page 3 (4, short) are asked for, which makes 2 = 70
		// / 33. If total is 66, page 3 comes back empty and the count is still 2.
		assertEquals(1 + (total + 2) / 3, list.getCount());
		// Page 1 came back full; then one page more each time, until a page came back short.
		assertEquals(total / 33, Collections.frequency(FlurryAgent.getLoggedEvents(), "ShowSearch_V3.0") - queries);
	}

	@Test
	public void aPageMissedOfflineOrUnansweredLoadsLater() throws Exception {
		ContestCalls.fillStream(34);
		SelfshowActivity hub = Robolectric.buildActivity(SelfshowActivity.class).setup().get();
		// The weekly list's full first page is 12 rows because of its header. The hot and search
		// grids show one cell per photo, so theirs is 33.
		missAPage(hub, hub.findViewById(R.id.weekly_list), 12);
		((ViewPager) hub.findViewById(R.id.pager)).setCurrentItem(1);
		missAPage(hub, hub.findViewById(R.id.hot_grid), 33);
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		missAPage(search, search.findViewById(R.id.search_grid), 33);
	}

	/** Scrolls to the end of a full first page offline, then with the server gone, then as usual: the next page loads. */
	private static void missAPage(Activity a, PullToRefreshBase<?> ptr, int firstPage) throws Exception {
		// Starts only once the first page is in and no refresh is running, so every later request
		// comes from scrolling.
		AbsListView list = ptr.getRefreshableView();
		idleUntil(() -> list.getCount() == firstPage && !ptr.isRefreshing());
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// The current network is kept so it can be put back once the offline scroll is over.
		shadowOf(cm).setActiveNetworkInfo(null);
		toTheEnd(list, firstPage);
		shadowOf(cm).setActiveNetworkInfo(online);
		String backend = System.getProperty("show.server");
		// The socket is closed on leaving the try block, so the port it had is freed before the
		// scroll, and nothing in the test listens there.
		try (ServerSocket gone = new ServerSocket(0)) {
			System.setProperty("show.server", "http://127.0.0.1:" + gone.getLocalPort());
		}
		try {
			toTheEnd(list, firstPage);
			// Waits for the failing request to end before restoring show.server, so the retry
			// below goes to the real backend. The finally block restores it even when the wait
			// fails.
			idleUntil(() -> !ptr.isRefreshing());
		} finally {
			System.setProperty("show.server", backend);
		}
		toTheEnd(list, firstPage);
		// Only this third scroll can succeed. The count rising past the first page shows the page
		// missed twice was asked for again.
		idleUntil(() -> list.getCount() > firstPage);
	}

	private static void toTheEnd(AbsListView list, int count) {
		// Going to the top first makes the move to count - 1 a real scroll each time. Idling after
		// each step lets the list lay out and its scroll listener run.
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		list.setSelection(count - 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pullingTheListDownRefreshesIt() throws Exception {
		SelfshowActivity hub = Robolectric.buildActivity(SelfshowActivity.class).setup().get();
		PullToRefreshListView ptr = hub.findViewById(R.id.weekly_list);
		idleUntil(() -> ptr.getRefreshableView().getCount() > 1 && !ptr.isRefreshing());
		TextView label = ptr.findViewById(R.id.pull_to_refresh_text);
		assertEquals(hub.getString(R.string.pull_to_refresh_pull_label), label.getText().toString());
		// At rest the refresh header is hidden above the list by a negative top padding.
		assertTrue(ptr.getPaddingTop() < 0);

		long t = SystemClock.uptimeMillis();
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		// Moves at y = 40, 100, …, 400, seven in all, pull 390 px down from the touch at 10. That
		// is enough to switch the label to release.
		for (int y = 40; y <= 400; y += 60) {
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		assertEquals(hub.getString(R.string.pull_to_refresh_release_label), label.getText().toString());
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 400, 0));
		assertTrue(ptr.isRefreshing());
		// On release the header is laid flat at padding 0 while refreshing. Once the reply arrives
		// it goes back to the pull label and the negative padding.
		assertEquals(0, ptr.getPaddingTop());
		assertEquals(hub.getString(R.string.pull_to_refresh_refreshing_label), label.getText().toString());
		idleUntil(() -> !ptr.isRefreshing());
		assertEquals(hub.getString(R.string.pull_to_refresh_pull_label), label.getText().toString());
		assertTrue(ptr.getPaddingTop() < 0);
	}

	@Test
	public void hotTabListsPhotosByVotesAndOpensOne() throws Exception {
		SelfshowActivity hub = Robolectric.buildActivity(SelfshowActivity.class).setup().get();
		((ViewPager) hub.findViewById(R.id.pager)).setCurrentItem(1);
		GridView grid = ((PullToRefreshGridView) hub.findViewById(R.id.hot_grid)).getRefreshableView();
		idleUntil(() -> grid.getChildCount() > 2);
		// Every visible cell must have no more votes than the cell before it.
		for (int i = 1; i < grid.getChildCount(); i++) {
			assertTrue(votes(grid.getChildAt(i - 1)) >= votes(grid.getChildAt(i)));
		}
		grid.getChildAt(2).performClick();
		ShadowActivity.IntentForResult vote = shadowOf(hub).getNextStartedActivityForResult();
		assertEquals(VoteActivity.class.getName(), vote.intent.getComponent().getClassName());
		assertEquals(265, vote.requestCode);
		assertEquals(2, vote.intent.getIntExtra("index", -1));
		// Unlike the weekly list, the hot grid sends no page-count extra.
		assertFalse(vote.intent.hasExtra("is_my_pageCount"));
	}

	@Test
	public void hotTabShowsItsPhotosInAViewMadeAgain() throws Exception {
		SelfshowActivity hub = Robolectric.buildActivity(SelfshowActivity.class).setup().get();
		ViewPager pager = hub.findViewById(R.id.pager);
		pager.setCurrentItem(1);
		Fragment hot = ((TabPagerAdapter) pager.getAdapter()).getFragment(1);
		idleUntil(() -> hotGrid(hot).getChildCount() > 2);
		// Detaching and attaching the fragment throws away its view and builds a new one.
		// executePendingTransactions makes each commit take effect at once.
		hub.getSupportFragmentManager().beginTransaction().detach(hot).commit();
		hub.getSupportFragmentManager().executePendingTransactions();
		hub.getSupportFragmentManager().beginTransaction().attach(hot).commit();
		hub.getSupportFragmentManager().executePendingTransactions();
		idleUntil(() -> hotGrid(hot).getChildCount() > 2);
	}

	private static GridView hotGrid(Fragment hot) {
		// Reads through hot.getView() on each call, so after re-attaching it finds the grid of the
		// new view and not the discarded one.
		return ((PullToRefreshGridView) hot.getView().findViewById(R.id.hot_grid)).getRefreshableView();
	}

	@Test
	public void searchBarFindsPhotosByNameOrSaysThereIsNone() throws Exception {
		UserInfo me = ContestCalls.signIn();
		// The nanoTime suffix makes the name unique, so the search below matches only this user's
		// photo.
		String name = "Finder" + System.nanoTime();
		UpdateUserProfileParam rename = new UpdateUserProfileParam();
		rename.setUserid(me.mUserID);
		rename.setAccessToken(me.mAccessToken);
		rename.setUsername(name);
		assertEquals(200, ContestCalls.call(l -> RPCClient.getInstance().updateUserProfile(rename, l))[0]);
		ContestCalls.upload(me);
		SelfshowActivity hub = Robolectric.buildActivity(SelfshowActivity.class).setup().get();

		// The keyboard's action key on the search bar, as the input method sends it.
		EditText input = hub.findViewById(R.id.search_bar_input);
		input.setText(name);
		EditorInfo editor = new EditorInfo();
		// onCreateInputConnection fills in the EditorInfo. Its actionId is then sent back, as a
		// keyboard's action key would send it.
		input.onCreateInputConnection(editor).performEditorAction(editor.actionId);
		ShadowActivity.IntentForResult search = shadowOf(hub).getNextStartedActivityForResult();
		assertEquals(272, search.requestCode);
		assertEquals(name, search.intent.getStringExtra("search_key"));

		SearchActivity found = Robolectric.buildActivity(SearchActivity.class, search.intent).setup().get();
		GridView grid = ((PullToRefreshGridView) found.findViewById(R.id.search_grid)).getRefreshableView();
		// The unique name means exactly one cell is expected.
		idleUntil(() -> grid.getChildCount() == 1);
		grid.getChildAt(0).performClick();
		ShadowActivity.IntentForResult vote = shadowOf(found).getNextStartedActivityForResult();
		assertEquals(VoteActivity.class.getName(), vote.intent.getComponent().getClassName());
		assertTrue(vote.intent.getBooleanExtra("is_from_search", false));
		assertEquals(name, vote.intent.getStringExtra("search_key"));

		// A second search for a name nobody has must end in the no-result toast. found is used
		// only to look up that string.
		Intent nothing = new Intent(search.intent).putExtra("search_key", "nobody" + System.nanoTime());
		Robolectric.buildActivity(SearchActivity.class, nothing).setup();
		idleUntil(() -> found.getString(R.string.no_result).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void thumbnailsAreDownloadedKeptOnDiskAndShown() throws Exception {
		PhotoInfo mine = enter(ContestCalls.signIn());
		SelfshowActivity hub = Robolectric.buildActivity(SelfshowActivity.class).setup().get();
		ListView list = weeklyList(hub);
		// The newest photo, the user's own, leads the stream.
		idleUntil(() -> list.getChildCount() > 1 && thumbnail(list.getChildAt(1)).getDrawable() instanceof BitmapDrawable);
		// The cache file is named by the MD5 of the thumbnail's URL plus ".img" inside
		// Common.SERVER_CACHE_DIR. Its bytes must equal what the URL serves.
		File kept = new File(Common.SERVER_CACHE_DIR, MD5Utils.getMD5(mine.getPicthumb().getBytes()) + ".img");
		try (InputStream served = new URL(mine.getPicthumb()).openStream()) {
			assertArrayEquals(served.readAllBytes(), Files.readAllBytes(kept.toPath()));
		}
		// Bound again, the row shows the kept picture at once.
		View again = list.getAdapter().getView(1, null, list);
		assertTrue(thumbnail(again).getDrawable() instanceof BitmapDrawable);
	}

	private static ListView weeklyList(SelfshowActivity hub) {
		return ((PullToRefreshListView) hub.findViewById(R.id.weekly_list)).getRefreshableView();
	}

	private static ImageView thumbnail(View row) {
		return row.findViewById(R.id.left_photo).findViewById(R.id.photo);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static int votes(View cell) {
		// Turns a cell's "N votes" text back into N.
		return Integer.parseInt(text(cell, R.id.count).replace(" votes", ""));
	}

	/** Enters a photo for the user, as UploadActivity does, and returns it. */
	private static PhotoInfo enter(UserInfo user) throws InterruptedException {
		// The upload's reply code must be 200 before myPhoto reads the newest photo, the first in
		// the list it returns.
		assertEquals(200, ContestCalls.upload(user));
		return ContestCalls.myPhoto(user);
	}
}
