/*
 * Drives VoteActivity, the paged photo viewer, in three ways: opened for a result from
 * SelfshowActivity's weekly list, opened on lists placed in MyApplication, or opened on a single
 * photo id. The tests cover paging and loading the next page, voting once, retrying after a
 * network failure, signing in to vote, sharing to Sina and WeChat, deleting the user's own photo,
 * status tips for each photo, and RemoteImageCache's download handling. Result codes 516 to 519
 * are handed back to the hub through receiveResult to check how the weekly list reacts. Helpers at
 * the end build the hub, open the viewer, find pager pages and read texts.
 */
package com.arcsoft.show.display;

import static com.arcsoft.show.TestPictures.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.arcsoft.show.MyApplication;
import com.arcsoft.show.R;
import com.arcsoft.show.ShareTo;
import com.arcsoft.show.SignInActivity;
import com.arcsoft.show.TestBackend;
import com.arcsoft.show.cache.ImageCacheListener;
import com.arcsoft.show.cache.ImageInfo;
import com.arcsoft.show.cache.RemoteImageCache;
import com.arcsoft.show.server.data.PhotoInfo;
import com.arcsoft.show.server.data.UserInfo;
import com.arcsoft.show.sns.Share;
import com.arcsoft.show.view.AlbumViewPager;
import com.arcsoft.show.view.ImageViewer;
import com.arcsoft.show.widget.PullToRefreshListView;
import com.tencent.mm.sdk.openapi.InstalledWXApp;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The photo viewer, where photos are voted for, shared and deleted, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VoteActivityTest {

	/**
	 * Runs before each test, so the hub and the viewer load their lists from a started backend.
	 */
	@Before
	public void pointAtBackend() {
		TestBackend.start();
	}

	@Test
	public void pagesShowTheOwnPhotoThenTheListAndLoadTheNextPage() throws Exception {
		// Fills the stream first, so the list holds more than one page and the viewer has a next
		// page to load.
		ContestCalls.fillStream(34);
		UserInfo me = ContestCalls.signIn();
		ContestCalls.upload(me);
		ContestCalls.upload(me);
		List<PhotoInfo> stream = ContestCalls.stream(33);
		SelfshowActivity hub = hub();
		int rows = weeklyList(hub).getCount();
		// Row 0 of the weekly list is the header with the user's own photo; row 1's middle cell is
		// the list's second photo.
		View cell = weeklyList(hub).getChildAt(1).findViewById(R.id.middle_photo);
		ShadowActivity.IntentForResult opened = open(hub, cell.findViewById(R.id.photo));
		VoteActivity vote = Robolectric.buildActivity(VoteActivity.class, opened.intent).setup().get();

		// The own photo first, then the list: its second photo, the user's first upload, is at 2.
		AlbumViewPager pager = vote.findViewById(R.id.view_pager);
		// One page for the own photo, then the 33 list photos.
		assertEquals(1 + 33, pager.getAdapter().getCount());
		// The page of list photo i is at position i + 1, since the own photo comes first: stream
		// index 1 sits at page 2.
		assertEquals(2, pager.getCurrentItem());
		assertEquals(stream.get(1).getNickname(), text(vote, R.id.vote_name));
		assertEquals(vote.getString(R.string.vote_not_yet_which, stream.get(1).getVotenum()), text(vote, R.id.vote));
		View page = page(pager, 2);
		// Pages load their pictures asynchronously; progress and loading are checked only once the
		// bitmap is there.
		idleUntil(() -> ((ImageViewer) page.findViewById(R.id.vote_image)).getBitmap() != null);
		assertEquals("100%", text(page, R.id.show_progress_text));
		assertEquals(View.GONE, page.findViewById(R.id.show_loading).getVisibility());
		pager.setCurrentItem(3);
		assertEquals(stream.get(2).getNickname(), text(vote, R.id.vote_name));

		// Position 29 is five pages before the last of 34; reaching it starts loading the next
		// page, so the count grows past 34.
		pager.setCurrentItem(1 + 33 - 5);
		idleUntil(() -> pager.getAdapter().getCount() > 1 + 33);
		// Reaching the last page sets result 519, which tells the hub that more photos were
		// loaded.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
		assertEquals(519, shadowOf(vote).getResultCode());
		// Handed back, the weekly list shows the photos the viewer loaded, more rows than it had.
		shadowOf(hub).receiveResult(opened.intent, 519, null);
		// The hub takes the photos the viewer loaded, so the list ends with more rows than before.
		idleUntil(() -> weeklyList(hub).getCount() > rows);
	}

	@Test
	public void votingCountsOnceAndTheListShowsIt() throws Exception {
		ContestCalls.signIn();
		SelfshowActivity hub = hub();
		View cell = weeklyList(hub).getChildAt(1).findViewById(R.id.left_photo);
		ShadowActivity.IntentForResult opened = open(hub, cell.findViewById(R.id.photo));
		VoteActivity vote = Robolectric.buildActivity(VoteActivity.class, opened.intent).setup().get();
		// The cell shows "N votes"; the expected count after one vote is N + 1, for example "7
		// votes" gives "8".
		String votes = String.valueOf(Integer.parseInt(text(cell, R.id.count).replace(" votes", "")) + 1);

		Button button = vote.findViewById(R.id.vote);
		button.performClick();
		// The vote is sent asynchronously; the button text changes to vote_already_which with the
		// new count once the server answers.
		idleUntil(() -> vote.getString(R.string.vote_already_which, votes).equals(button.getText().toString()));
		assertEquals(R.drawable.show_vote_check, shadowOf(button.getCompoundDrawables()[0]).getCreatedFromResId());
		assertEquals(vote.getString(R.string.vote_success), ShadowToast.getTextOfLatestToast());
		// 518 is the result that tells the hub a vote was made.
		assertEquals(518, shadowOf(vote).getResultCode());
		// A second vote on the same photo is refused at once with vote_limit, without waiting on
		// the server.
		button.performClick();
		assertEquals(vote.getString(R.string.vote_limit), ShadowToast.getTextOfLatestToast());

		shadowOf(hub).receiveResult(opened.intent, 518, null);
		// After result 518, the hub's cell shows the new count.
		idleUntil(() -> (votes + " votes").equals(text(weeklyList(hub).getChildAt(1).findViewById(R.id.left_photo), R.id.count)));
	}

	@Test
	public void aVoteThatReachedNoServerCanBeMadeAgain() throws Exception {
		PhotoInfo mine = enter(ContestCalls.signIn());
		// Only the own photo, no weekly list, opened at index 0.
		VoteActivity vote = open(Arrays.asList(mine), new ArrayList<PhotoInfo>(), 0);
		Button button = vote.findViewById(R.id.vote);
		String backend = System.getProperty("show.server");
		// The socket only reserves a free port and closes at once, so nothing listens there and
		// the vote request fails.
		try (ServerSocket gone = new ServerSocket(0)) {
			System.setProperty("show.server", "http://127.0.0.1:" + gone.getLocalPort());
		}
		try {
			button.performClick();
			idleUntil(() -> vote.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// Restored in finally, so the retry below and later tests reach the backend again.
			System.setProperty("show.server", backend);
		}
		// A vote that failed on the network is not counted as used, so the same button votes
		// again.
		button.performClick();
		idleUntil(() -> vote.getString(R.string.vote_success).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void votingSignedOutAsksToSignInFirst() throws Exception {
		SelfshowActivity hub = hub();
		ShadowActivity.IntentForResult opened = open(hub, weeklyList(hub).getChildAt(1).findViewById(R.id.photo));
		VoteActivity vote = Robolectric.buildActivity(VoteActivity.class, opened.intent).setup().get();
		// Signed out, the tap starts SignInActivity for a result with request code 264 instead of
		// voting.
		vote.findViewById(R.id.vote).performClick();
		ShadowActivity.IntentForResult signIn = shadowOf(vote).getNextStartedActivityForResult();
		assertEquals(SignInActivity.class.getName(), signIn.intent.getComponent().getClassName());
		assertEquals(264, signIn.requestCode);
		ContestCalls.signIn();
		// A successful sign-in sets result 516 on the viewer.
		shadowOf(vote).receiveResult(signIn.intent, Activity.RESULT_OK, null);
		assertEquals(516, shadowOf(vote).getResultCode());
		// A vote afterwards keeps the sign-in result, which makes the weekly tab reload.
		Button button = vote.findViewById(R.id.vote);
		button.performClick();
		idleUntil(() -> shadowOf(button.getCompoundDrawables()[0]).getCreatedFromResId() == R.drawable.show_vote_check);
		// The vote that follows keeps 516 rather than setting 518.
		assertEquals(516, shadowOf(vote).getResultCode());
		shadowOf(hub).receiveResult(opened.intent, 516, null);
		// On 516 the hub starts refreshing its weekly list.
		assertTrue(((PullToRefreshListView) hub.findViewById(R.id.weekly_list)).isRefreshing());
	}

	@Test
	public void sharingBindsTheNetworkOpensShareToAndSendsToWeChat() throws Exception {
		// Mounted external storage is needed for the cover file that sharing writes.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PhotoInfo mine = enter(ContestCalls.signIn());
		VoteActivity vote = open(Arrays.asList(mine), new ArrayList<PhotoInfo>(), 0);
		AlbumViewPager pager = vote.findViewById(R.id.view_pager);
		// Waits for the page's bitmap before sharing, since the cover file checked below must have
		// content.
		idleUntil(() -> ((ImageViewer) page(pager, 0).findViewById(R.id.vote_image)).getBitmap() != null);

		View share = sharePopup(vote);
		share.findViewById(R.id.sina).performClick();
		// The share screen is started asynchronously, so the test waits for it.
		idleUntil(() -> shadowOf(vote).peekNextStartedActivity() != null);
		Intent to = shadowOf(vote).getNextStartedActivity();
		assertEquals(ShareTo.class.getName(), to.getComponent().getClassName());
		assertEquals("sina", to.getStringExtra("tag"));
		assertEquals(mine.getId(), to.getIntExtra("photo_id", 0));
		assertEquals(mine.getNickname(), to.getStringExtra("nickname"));
		assertTrue(to.getBooleanExtra("is_from_vote", false) && to.getBooleanExtra("from_activity", false));
		assertTrue(new File(to.getStringExtra("coverpath")).length() > 0);
		// Tapping Sina also binds that network in Share.
		assertTrue(Share.getInstance(vote.getApplicationContext()).isSnsBind("sina"));

		// WeChat gets a web page whose URL is weixin_share_url followed by the photo id; weixin
		// sends to a chat session, friends to the timeline.
		sharePopup(vote).findViewById(R.id.weixin).performClick();
		SendMessageToWX.Req friend = (SendMessageToWX.Req) InstalledWXApp.getLastReq();
		assertEquals(vote.getString(R.string.weixin_share_url) + mine.getId(),
				((WXWebpageObject) friend.message.mediaObject).webpageUrl);
		assertEquals(SendMessageToWX.Req.WXSceneSession, friend.scene);
		sharePopup(vote).findViewById(R.id.friends).performClick();
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, ((SendMessageToWX.Req) InstalledWXApp.getLastReq()).scene);
	}

	@Test
	public void ownPhotoAloneCanBeDeletedAndTheListIsTold() throws Exception {
		PhotoInfo mine = enter(ContestCalls.signIn());
		SelfshowActivity hub = hub();
		// The header's own-photo cell opens the viewer with the own photo at position 0.
		ShadowActivity.IntentForResult opened = open(hub, weeklyList(hub).getChildAt(0).findViewById(R.id.myphoto));
		VoteActivity vote = Robolectric.buildActivity(VoteActivity.class, opened.intent).setup().get();
		AlbumViewPager pager = vote.findViewById(R.id.view_pager);
		View delete = vote.findViewById(R.id.vote_delete);
		// Delete shows only on the own photo: hidden at list position 2, visible at 0.
		pager.setCurrentItem(2);
		assertEquals(View.GONE, delete.getVisibility());
		pager.setCurrentItem(0);
		assertEquals(View.VISIBLE, delete.getVisibility());
		// The delete call carries the picture, so it waits until the picture is there.
		idleUntil(() -> ((ImageViewer) page(pager, 0).findViewById(R.id.vote_image)).getBitmap() != null);

		delete.performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(vote::isFinishing);
		assertEquals(vote.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
		// 517 tells the hub that the own photo was deleted; the stream, read with a large count,
		// no longer holds it.
		assertEquals(517, shadowOf(vote).getResultCode());
		assertFalse(ContestCalls.stream(1000).stream().anyMatch(p -> p.getId() == mine.getId()));

		shadowOf(hub).receiveResult(opened.intent, 517, null);
		View header = weeklyList(hub).getChildAt(0);
		// Told of the delete, the header hides its count and shows the upload button in place of
		// the photo.
		idleUntil(() -> header.findViewById(R.id.count).getVisibility() == View.GONE);
		ImageView camera = header.findViewById(R.id.myphoto);
		assertEquals(R.drawable.btn_upload, shadowOf(camera.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void photoOpensAloneByItsId() throws Exception {
		PhotoInfo mine = enter(ContestCalls.signIn());
		// Opened by id alone, the viewer shows one page with a home button and fills the name once
		// the photo is fetched.
		Intent byId = new Intent(RuntimeEnvironment.getApplication(), VoteActivity.class).putExtra("photo_id", mine.getId());
		VoteActivity vote = Robolectric.buildActivity(VoteActivity.class, byId).setup().get();
		assertEquals(R.drawable.btn_home, shadowOf(vote.findViewById(R.id.vote_back).getBackground()).getCreatedFromResId());
		idleUntil(() -> mine.getNickname().equals(text(vote, R.id.vote_name)));
		assertEquals(1, ((AlbumViewPager) vote.findViewById(R.id.view_pager)).getAdapter().getCount());
		assertEquals(vote.getString(R.string.vote_not_yet_which, "0"), text(vote, R.id.vote));
		assertEquals(View.VISIBLE, vote.findViewById(R.id.vote_delete).getVisibility());
	}

	@Test
	public void eachPageShowsTheStatusOfItsOwnPhoto() throws Exception {
		// Three statuses: "1" shows no tip image, "0" shows img_expired and turns off vote and
		// share, "-1" shows img_dispear.
		List<PhotoInfo> photos = Arrays.asList(photo(1, "1"), photo(2, "0"), photo(3, "-1"));
		// A null own list sends is_my_photos false, so the pager holds just these three photos.
		VoteActivity vote = open(null, photos, 0);
		AlbumViewPager pager = vote.findViewById(R.id.view_pager);
		View button = vote.findViewById(R.id.vote);
		// Page 1 is built next to page 0, so its tip can be checked before moving to it.
		assertNull(page(pager, 0).findViewById(R.id.tip_image));
		assertEquals(R.drawable.img_expired, tip(page(pager, 1)));
		assertTrue(button.isEnabled());

		pager.setCurrentItem(1);
		assertFalse(button.isEnabled() || vote.findViewById(R.id.support).isEnabled());
		pager.setCurrentItem(2);
		assertEquals(R.drawable.img_dispear, tip(page(pager, 2)));
		pager.setCurrentItem(0);
		assertTrue(button.isEnabled() && vote.findViewById(R.id.support).isEnabled());
	}

	/** The viewer's picture cache: one request a picture; a download cut short leaves no file behind. */
	@Test
	public void imageCacheFetchesAPictureOnceAndKeepsNoCutDownload() throws Exception {
		// The real picture bytes are fetched once from the backend, so the local server below can
		// send them in full or in half.
		byte[] picture = new URL(TestBackend.start() + "/img/ad1.jpg").openStream().readAllBytes();
		AtomicBoolean cut = new AtomicBoolean(true);
		AtomicInteger requests = new AtomicInteger();
		// A minimal HTTP server on loopback that counts requests and answers each with one chunk.
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread serving = new Thread(() -> {
			while (true) {
				try (Socket s = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					// Reads request lines up to the blank line that ends the headers.
					while (!in.readLine().isEmpty()) {
					}
					requests.incrementAndGet();
					OutputStream out = s.getOutputStream();
					// Cut: half the picture, then the connection drops.
					int n = cut.get() ? picture.length / 2 : picture.length;
					// The chunk header always declares the full length; when cut, only half
					// follows and the connection closes without the end chunk.
					out.write(("HTTP/1.1 200 OK\r\nConnection: close\r\nTransfer-Encoding: chunked\r\n\r\n"
							+ Integer.toHexString(picture.length) + "\r\n").getBytes());
					out.write(picture, 0, n);
					out.write((cut.get() ? "" : "\r\n0\r\n\r\n").getBytes());
				} catch (Exception closed) {
					// accept throws once the server is closed, which ends the thread.
					return;
				}
			}
		});
		// Daemon, so the thread cannot keep the test JVM alive.
		serving.setDaemon(true);
		serving.start();
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pictures");
		RemoteImageCache cache = new RemoteImageCache(RuntimeEnvironment.getApplication(), 1, dir.getPath(), 0);
		List<String> results = new ArrayList<>();
		ImageInfo info = new ImageInfo();
		info.setId("p1");
		info.setImageUrl("http://127.0.0.1:" + server.getLocalPort() + "/p1.jpg");
		info.setListener(new ImageCacheListener() {
			public void onSuccess(ImageInfo imageInfo, Bitmap bitmap) {
				results.add("shown");
			}

			public void onFailure(Throwable throwable, ImageInfo imageInfo) {
				results.add("failed");
			}
		});
		try {
			// Not yet cached, getImage returns null and reports the result through the listener.
			assertNull(cache.getImage(info));
			idleUntil(() -> results.size() == 1);
			assertEquals("failed", results.get(0));
			// The failed download leaves no file in the cache directory.
			assertFalse(new File(dir, "p1.img").exists());

			cut.set(false);
			// The count is reset so that exactly one request is expected for the full download.
			requests.set(0);
			assertNull(cache.getImage(info));
			idleUntil(() -> results.size() == 2);
			assertEquals("shown", results.get(1));
			assertEquals(1, requests.get());
		} finally {
			// Closing the server also ends the serving thread.
			cache.shutdown();
			server.close();
		}
	}

	/**
	 * More than one child means the header plus at least one row; the refresh must also be over
	 * before cells are tapped.
	 */
	private static SelfshowActivity hub() throws Exception {
		SelfshowActivity hub = Robolectric.buildActivity(SelfshowActivity.class).setup().get();
		idleUntil(() -> weeklyList(hub).getChildCount() > 1 && !((PullToRefreshListView) hub.findViewById(R.id.weekly_list)).isRefreshing());
		return hub;
	}

	private static ListView weeklyList(SelfshowActivity hub) {
		return ((PullToRefreshListView) hub.findViewById(R.id.weekly_list)).getRefreshableView();
	}

	/** Taps a photo of the hub and returns the viewer it starts. */
	private static ShadowActivity.IntentForResult open(SelfshowActivity hub, View photo) {
		// The tap must start VoteActivity for a result, which receiveResult later answers.
		photo.performClick();
		ShadowActivity.IntentForResult opened = shadowOf(hub).getNextStartedActivityForResult();
		assertEquals(VoteActivity.class.getName(), opened.intent.getComponent().getClassName());
		return opened;
	}

	/** Opens the viewer on the lists as the weekly tab hands them over. */
	private static VoteActivity open(List<PhotoInfo> mine, List<PhotoInfo> photos, int index) {
		// The lists go through MyApplication, not the intent; is_my_photos is true only when an
		// own list is given.
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		app.setMyPhotos(mine);
		app.setWeeklyPhotos(photos);
		Intent intent = new Intent(app, VoteActivity.class).putExtra("index", index)
				.putExtra("is_my_photos", mine != null).putExtra("is_my_pageCount", 1).putExtra("is_from_search", false);
		return Robolectric.buildActivity(VoteActivity.class, intent).setup().get();
	}

	private static View sharePopup(VoteActivity vote) {
		vote.findViewById(R.id.support).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup.getContentView();
	}

	/** The page of the pager at position, found by the tag its ImageViewer carries. */
	private static View page(AlbumViewPager pager, int position) {
		// Only pages already built are children, and their order can differ from position, so the
		// ImageViewer's Integer tag is matched; a page not built fails the test.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (Integer.valueOf(position).equals(page.findViewById(R.id.vote_image).getTag())) {
				return page;
			}
		}
		throw new AssertionError("no page " + position);
	}

	private static int tip(View page) {
		// Returns the resource id the tip drawable was created from.
		return shadowOf(((ImageView) page.findViewById(R.id.tip_image)).getDrawable()).getCreatedFromResId();
	}

	private static PhotoInfo photo(int id, String status) {
		// A photo built by hand with the given id and status; the other fields are fixed, with 0
		// votes and no vote yet.
		PhotoInfo p = new PhotoInfo();
		p.setId(id);
		p.setStatus(status);
		p.setNickname("n" + id);
		p.setVotenum("0");
		p.setIsvote("0");
		p.setUserid("99");
		return p;
	}

	private static String text(Object parent, int id) {
		// Reads a TextView's text from either an activity or a view.
		View v = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	/** Enters a photo for the user, as UploadActivity does, and returns it. */
	private static PhotoInfo enter(UserInfo user) throws InterruptedException {
		// The upload must answer 200 before the photo is looked up.
		assertEquals(200, ContestCalls.upload(user));
		return ContestCalls.myPhoto(user);
	}
}
