/*
 * Drives StartActivity's home buttons and its background jobs against the backend started by
 * TestBackend: opening screens, the dynamic ad tile, the cached product banner, the promoted-app
 * offer and the installer opened after a download. Each test builds a home screen, then idles the
 * main looper between short sleeps so that RPC replies and download-thread file writes can land.
 * setUp drains RPC calls left over from earlier tests and empties the ad caches, so each test
 * starts with no saved ads. Launches are read from Robolectric's record of started intents, and
 * next() consumes one intent per call.
 */
package com.arcsoft.show;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.arcsoft.camera365.ArcCamera;
import com.arcsoft.show.display.SelfshowActivity;
import com.arcsoft.show.display.VoteActivity;
import com.arcsoft.show.photopicker.PhotoPickerActivity;
import com.arcsoft.show.server.RPCClient;
import com.arcsoft.show.server.data.DynamicAdRes.AdPush;
import com.arcsoft.show.server.data.GetMessageParam;
import com.arcsoft.show.server.data.ProductAd2Res;
import com.arcsoft.show.server.data.PushProductRes;
import com.arcsoft.show.utils.MD5Utils;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** The home screen's jobs, run from StartActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityJobsTest {
	/**
	 * The ad list is serialised into this file. savedAds reads it back with ObjectInputStream, and
	 * setUp deletes it so that a list from an earlier test never ends a wait.
	 */
	private static final File SAVED_ADS = new File(Common.CACHE_DIR, "mDynamicAds");

	@Before
	public void setUp() throws Exception {
		// Starts the backend once per JVM and points the app's server setting at it.
		TestBackend.start();
		// The RPC thread answers calls in turn: once this one is answered, those of earlier tests are too.
		CountDownLatch answered = new CountDownLatch(1);
		// The callback ignores its arguments: only the arrival of the reply matters.
		RPCClient.getInstance().getMessageList(new GetMessageParam(), (result, code, id, obj) -> answered.countDown());
		// await returns false after 20 seconds with no reply, and that fails setUp.
		assertTrue(answered.await(20, TimeUnit.SECONDS));
		// Storage is reported as mounted so that the activity's caching to external storage can
		// run.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SAVED_ADS.delete();
		// The server cache directory is emptied and recreated, so the tile test's file check only
		// sees files written during that test.
		FileUtils.deleteQuietly(new File(Common.SERVER_CACHE_DIR));
		new File(Common.SERVER_CACHE_DIR).mkdirs();
	}

	/** Runs the main looper until done holds, while the RPC thread and the downloads work. */
	static void waitUntil(BooleanSupplier done) {
		// Runs at most 300 rounds of 50 ms, so about 15 seconds plus looper work, checking the
		// condition before each round.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// Checks once more after the loop, so a condition that first holds after the last round
		// still passes.
		assertTrue("timed out", done.getAsBoolean());
	}

	static Intent next(Activity a) {
		// Returns the oldest started intent not yet consumed, or null if there is none. Each call
		// consumes one, so the tests read it right after each tap.
		return shadowOf(a).getNextStartedActivity();
	}

	static String target(Intent intent) {
		// A launch with no explicit component would throw here, so this is used only on screen
		// launches.
		return intent.getComponent().getClassName();
	}

	/** Taps a view once the home screen's guard against double taps (750 ms) has passed. */
	static void tap(Activity a, int id) throws InterruptedException {
		// 800 ms leaves a 50 ms margin over the 750 ms guard. Idling next runs any work queued
		// before the click.
		Thread.sleep(800);
		ShadowLooper.idleMainLooper();
		a.findViewById(id).performClick();
	}

	static void click(AlertDialog dialog, int button) {
		// Idles after the click so that the button's handler, and anything it posts, has run
		// before the test checks.
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The download DownloadManager was asked for, by its url. */
	static DownloadManager.Request download(Context context, String url) {
		ShadowDownloadManager dm = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
		// Scans only ids 0 to 9, which covers the few downloads one test enqueues. It returns null
		// when no request has that url.
		for (long id = 0; id < 10; id++) {
			DownloadManager.Request r = dm.getRequest(id);
			if (r != null && shadowOf(r).getUri().toString().equals(url)) {
				return r;
			}
		}
		return null;
	}

	/** The list that StartActivity saved, once its downloader's thread has written all of it. */
	@SuppressWarnings("unchecked")
	private static List<AdPush> savedAds() {
		// A one-slot array lets the lambda hand the object out, because a lambda cannot assign a
		// local variable.
		Object[] read = new Object[1];
		waitUntil(() -> {
			// A failed read counts as not done and is retried on the next round. It fails when the
			// file is missing, or still being written so that the stream ends early.
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(SAVED_ADS))) {
				read[0] = in.readObject();
				return true;
			} catch (Exception e) {
				return false;
			}
		});
		return (List<AdPush>) read[0];
	}

	static StartActivity home() {
		// setup runs create, start, resume and visible, so the activity's start-up jobs are
		// already under way when this returns.
		return Robolectric.buildActivity(StartActivity.class).setup().get();
	}

	@Test
	public void homeButtonsOpenTheirScreens() throws Exception {
		// Camera 0 is registered as front facing, which makes the first self snap go through
		// calibration.
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, front);
		StartActivity a = home();

		// The first self snap on a front camera calibrates it, then opens the camera.
		tap(a, R.id.ibtnSelfsnap);
		Intent fix = next(a);
		assertEquals(CameraFixActivity.class.getName(), target(fix));
		// Cancelling calibration still leads on to the camera, whose intent must carry the three
		// extras checked below.
		shadowOf(a).receiveResult(fix, Activity.RESULT_CANCELED, null);
		Intent camera = next(a);
		assertEquals(ArcCamera.class.getName(), target(camera));
		assertTrue(camera.hasExtra("need_auto_save") && camera.hasExtra("preview_fix") && camera.hasExtra("capture_fix"));
		// A second self snap goes straight to the camera, so calibration is asked for only the
		// first time.
		tap(a, R.id.ibtnSelfsnap);
		assertEquals(ArcCamera.class.getName(), target(next(a)));

		tap(a, R.id.ibtnPhotoMakeup);
		assertEquals(PhotoPickerActivity.class.getName(), target(next(a)));
		tap(a, R.id.ibtnMyShow);
		assertEquals(SelfshowActivity.class.getName(), target(next(a)));
		tap(a, R.id.ibtnFeedback);
		assertEquals(FeedbackActivity.class.getName(), target(next(a)));
		tap(a, R.id.ibtnSetting);
		assertEquals(SettingActivity.class.getName(), target(next(a)));
		tap(a, R.id.ibtnGotoAiGou);
		// This button opens a confirm dialog, not a screen, so its title is checked instead of an
		// intent.
		assertEquals(a.getString(R.string.want_to_download_bs), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		// Without a network my show stays here and says so.
		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		tap(a, R.id.ibtnMyShow);
		// With the active network set to null, no intent is started and the network error toast
		// appears instead.
		assertNull(next(a));
		assertEquals(a.getString(R.string.err_network), ShadowToast.getTextOfLatestToast());

		// Back twice within two seconds leaves.
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The same event is sent twice: the first press only arms the exit, and the second, within
		// two seconds, finishes the activity.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(a.isFinishing());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(a.isFinishing());
	}

	@Test
	public void dynamicAdTileShowsWithoutInstalledAppsAndOpensItsPage() throws Exception {
		// Registers one launchable installed app. The saved ad must not name its package.
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName installed = new ComponentName("com.example.beauty1", "com.example.beauty1.Main");
		pm.addActivityIfNotPresent(installed);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(installed, launcher);
		StartActivity a = home();

		// The tile takes the second place of the second row.
		LinearLayout row2 = (LinearLayout) a.findViewById(R.id.home_buttons_row_2);
		// The tile is found as the row's second child with no id set.
		waitUntil(() -> row2.getChildCount() == 2 && row2.getChildAt(1).getId() == View.NO_ID);
		List<AdPush> ads = savedAds();
		assertEquals(1, ads.size());
		assertFalse("com.example.beauty1".equals(ads.get(0).appinstallinfo));
		assertTrue(ads.get(0).url.endsWith("?mid")); // hdpi takes the mid tier
		// The ad image is cached under the MD5 of its url's bytes in the server cache directory,
		// which setUp emptied.
		assertTrue(new File(Common.SERVER_CACHE_DIR, MD5Utils.getMD5(ads.get(0).url.getBytes())).exists());

		// Tapping the tile opens WebActivity with the ad's page url and title as extras.
		row2.getChildAt(1).performClick();
		Intent web = next(a);
		assertEquals(WebActivity.class.getName(), target(web));
		assertEquals(ads.get(0).wapurl, web.getStringExtra("URL"));
		assertEquals(ads.get(0).title, web.getStringExtra("TITLE"));
	}

	/**
	 * Only the url's suffix changes with screen density. xhdpi gets the high tier.
	 */
	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void extraHighDensityTakesTheHighTier() throws Exception {
		home();
		// Waits first for the file to exist, then savedAds waits until the whole list reads.
		waitUntil(SAVED_ADS::exists);
		assertTrue(savedAds().get(0).url.endsWith("?high"));
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-280dpi")
	public void densityBetweenTiersTakesTheMidTier() throws Exception {
		// 280 dpi lies between hdpi and xhdpi and still gets the mid tier, like the default hdpi
		// test.
		home();
		waitUntil(SAVED_ADS::exists);
		assertTrue(savedAds().get(0).url.endsWith("?mid"));
	}

	@Test
	public void productAdBannerShowsUntilItsExpiryAndOpensItsTabs() throws Exception {
		StartActivity a = home();
		ImageView banner = (ImageView) a.findViewById(R.id.ibtnNoMakeupSummer);
		// Banner image cache under external storage, which setUp reported as mounted.
		File cached = new File(Environment.getExternalStorageDirectory(), ".show_ad/.Ad");
		waitUntil(() -> cached.exists() && banner.getDrawable() instanceof BitmapDrawable);

		// The banner opens WebActivity with a second url and title, used for its tabs.
		banner.performClick();
		Intent web = next(a);
		assertEquals(WebActivity.class.getName(), target(web));
		assertNotNull(web.getStringExtra("URL"));
		assertNotNull(web.getStringExtra("URL2"));
		assertNotNull(web.getStringExtra("TITLE2"));

		// The same banner again: shown from the cache until its expiry date, not after.
		String id = PreferenceManager.getDefaultSharedPreferences(a).getString("ad_id", null);
		// The id comes from default preferences after the first load, so these replies describe
		// the banner already cached. Clearing the image first shows whether a reply sets it again.
		banner.setImageDrawable(null);
		// Calls the result handler directly, bypassing the RPC thread, then idles so anything it
		// posts runs.
		a.onRequest(200, 111, 0, banner(id, "2000-01-01"));
		ShadowLooper.idleMainLooper();
		// With a past expiry date the cleared image stays empty. With a future date it is set
		// again from the cache.
		assertNull(banner.getDrawable());
		a.onRequest(200, 111, 0, banner(id, "2999-01-01"));
		ShadowLooper.idleMainLooper();
		assertTrue(banner.getDrawable() instanceof BitmapDrawable);
	}

	private static ProductAd2Res banner(String id, String expiry) {
		// Gson fills only the fields the banner reply needs: result code, id, expiry date and
		// image url.
		return new Gson().fromJson("{\"app_res_code\":\"200\",\"ad_push_mid\":[{\"id\":\"" + id + "\",\"expiredate\":\"" + expiry
				+ "\",\"url\":\"http://127.0.0.1:9/none.jpg\"}]}", ProductAd2Res.class);
	}

	@Test
	public void promotedAppIsOfferedOnceAndDownloads() throws Exception {
		StartActivity a = home();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
		// Waits until the activity stores the promoted app's MD5 key, after which its offer dialog
		// is expected to be the latest one.
		waitUntil(() -> prefs.getString(StartActivity.SHARED_KEY_PUSH_RPODUCT_MD5, null) != null);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(offer).getMessage().length() > 0);
		click(offer, AlertDialog.BUTTON_POSITIVE);
		// TestBackend.start returns the same base url on later calls, so the expected download url
		// is built from it.
		assertNotNull(download(a, TestBackend.start() + "/app/show.apk"));

		// The next start finds the same app: no new offer. The ads come last, after it.
		Robolectric.buildActivity(StartActivity.class).setup();
		// A second home screen shares the stored MD5. The ad file is written after the offer step,
		// so waiting for it means that step has run, and the identity check shows that no new
		// dialog replaced the first.
		waitUntil(SAVED_ADS::exists);
		ShadowLooper.idleMainLooper();
		assertTrue(offer == ShadowAlertDialog.getLatestAlertDialog());
		// A reply with no app offers nothing.
		a.onRequest(200, 104, 0, new Gson().fromJson("{\"list\":[]}", PushProductRes.class));
		// The empty-list reply goes straight to onRequest and must not open a dialog either.
		ShadowLooper.idleMainLooper();
		assertTrue(offer == ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void finishedApkDownloadOpensTheInstaller() throws Exception {
		StartActivity a = home();
		tap(a, R.id.ibtnGotoAiGou);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		// Confirming the dialog enqueues this fixed apk url.
		DownloadManager.Request r = download(a, "https://cdn.showapp.example/android/beautyshow.apk");
		// Marks the request as finished, so that a status query answers successful.
		shadowOf(r).setStatus(DownloadManager.STATUS_SUCCESSFUL);

		// Sends the completion broadcast with this request's id. Idling lets the activity's
		// receiver handle it on the main looper.
		a.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID,
				shadowOf(r).getId()));
		ShadowLooper.idleMainLooper();
		Intent install = next(a);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(install.getData().toString().endsWith("beautyshow.apk"));
	}

	@Test
	public void photoIdOpensItsVotePage() {
		// A photo_id extra at launch is forwarded to the vote page with the same id.
		ActivityController<StartActivity> c = Robolectric.buildActivity(StartActivity.class,
				new Intent().putExtra("photo_id", 5)).setup();
		Intent vote = next(c.get());
		assertEquals(VoteActivity.class.getName(), target(vote));
		assertEquals(5, vote.getIntExtra("photo_id", 0));

		// newIntent delivers a second id to the running activity, which forwards it in turn.
		c.newIntent(new Intent().putExtra("photo_id", 7));
		assertEquals(7, next(c.get()).getIntExtra("photo_id", 0));
	}
}
