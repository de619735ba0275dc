/*
 * Robolectric tests of the settings screen and the screens it opens: about, the welcome guide,
 * feedback, the in-app browser and the WeChat follow page. setUp starts the test backend and
 * reports external storage as mounted, so cache and download paths are usable. The helpers next,
 * target, click, download and waitUntil come from StartActivityJobsTest, and open() clicks a view
 * and returns the intent it started. Several tests write the update keys named by StartActivity's
 * constants into the default preferences, so the screens that read them show a known update to 3.4
 * without asking the backend first.
 */
package com.arcsoft.show;

import static com.arcsoft.show.StartActivityJobsTest.click;
import static com.arcsoft.show.StartActivityJobsTest.download;
import static com.arcsoft.show.StartActivityJobsTest.next;
import static com.arcsoft.show.StartActivityJobsTest.target;
import static com.arcsoft.show.StartActivityJobsTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.arcsoft.show.display.VoteActivity;
import com.arcsoft.show.server.data.UserInfo;
import com.flurry.android.FlurryAgent;
import com.tencent.mm.sdk.openapi.InstalledWXApp;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Settings, about, welcome guide, feedback, the in-app browser and following on WeChat. */
@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest {
	@Before
	public void setUp() {
		// Tests call start() again later to get the backend's base URL for building request URLs.
		TestBackend.start();
		// External storage is reported as mounted, so code that checks storage state before using
		// the cache or downloading goes ahead.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Clicks the view, then returns the next activity intent recorded for a through next; callers
	 * check its class with target.
	 */
	private static Intent open(Activity a, int id) {
		a.findViewById(id).performClick();
		return next(a);
	}

	@Test
	public void settingsRowsOpenTheirScreens() {
		// A throwaway Activity supplies the context for the default preferences; two feature
		// entries are stored as one string joined by '&' with a count of 2, and commit() writes
		// them at once, before SettingActivity reads them during setup.
		PreferenceManager.getDefaultSharedPreferences(Robolectric.setupActivity(Activity.class)).edit()
				.putString(StartActivity.SHARED_KEY_UPDATE_NEW_VERSION, "3.4").putString(StartActivity.SHARED_KEY_UPDATE_APK_URL, "u")
				.putInt(StartActivity.SHARED_KEY_UPDATE_FUN_CONT, 2).putString(StartActivity.SHARED_KEY_UPDATE_FUN_LIST, "a&b").commit();
		SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// The new-version badge shows because the stored 3.4 is newer than 3.3, the version the
		// about screen reports.
		assertEquals(View.VISIBLE, s.findViewById(R.id.ivSettingNew).getVisibility());
		// This device has no front camera.
		assertEquals(View.GONE, s.findViewById(R.id.setting_camera_fix).getVisibility());
		assertEquals(View.GONE, s.findViewById(R.id.setting_camera_fix_divider).getVisibility());

		assertEquals(SnsSettingActivity.class.getName(), target(open(s, R.id.setting_sns_bind)));
		assertEquals(FeedbackActivity.class.getName(), target(open(s, R.id.setting_feedback)));
		// The official Weibo row opens the in-app browser, passing the weibo string as its TITLE
		// extra.
		Intent weibo = open(s, R.id.setting_offical_weibo);
		assertEquals(WebActivity.class.getName(), target(weibo));
		assertEquals(s.getString(R.string.weibo), weibo.getStringExtra("TITLE"));
		assertEquals(ConcernWeixinActivity.class.getName(), target(open(s, R.id.setting_offical_weixin)));
		assertEquals(AboutActivity.class.getName(), target(open(s, R.id.setting_about)));

		boolean autoSave = Config.getInstance().isAutoSave();
		// Clicking the checkbox flips the auto-save flag in Config.
		s.findViewById(R.id.chkSettingAutoSave).performClick();
		assertEquals(!autoSave, Config.getInstance().isAutoSave());
		// Kept: the next start reads it back from the preferences.
		Config next = new Config();
		// A fresh Config initialised from the same application context must read back the flipped
		// value.
		next.init(s.getApplicationContext());
		assertEquals(!autoSave, next.isAutoSave());
	}

	@Test
	public void loginRowFollowsSignInAndLogout() {
		SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// With no user signed in, the row shows the login label and opens SignInActivity.
		assertEquals(s.getString(R.string.setting_login), text(s, R.id.setting_user_info));
		Intent signIn = open(s, R.id.setting_login);
		assertEquals(SignInActivity.class.getName(), target(signIn));

		UserInfo me = new UserInfo();
		me.mUserID = 8;
		me.mAccessToken = "token8";
		me.mUserName = "Lily";
		// The user is written to Config directly and the sign-in result is delivered by hand, so
		// this test makes no backend call.
		Config.getInstance().setUserInfo(me);
		shadowOf(s).receiveResult(signIn, Activity.RESULT_OK, null);
		// After sign-in the row reads the info label and shows the user name beside it.
		assertEquals(s.getString(R.string.info), text(s, R.id.setting_user_info));
		assertEquals("Lily", text(s, R.id.setting_user_name));
		assertEquals(View.VISIBLE, s.findViewById(R.id.setting_user_name).getVisibility());

		Intent info = open(s, R.id.setting_login);
		// While signed in, the same row opens the profile screen instead of sign-in.
		assertEquals(PersonalInfoActivity.class.getName(), target(info));
		// Config is cleared before the logout result arrives, matching the state the profile
		// screen leaves behind after logout.
		Config.getInstance().removeUserInfo();
		shadowOf(s).receiveResult(info, SettingActivity.RESULT_LOGOUT, null);
		assertEquals(s.getString(R.string.setting_login), text(s, R.id.setting_user_info));
		// After logout the name is INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, s.findViewById(R.id.setting_user_name).getVisibility());
	}

	@Test
	public void cacheSizeIsShownAndCleared() throws Exception {
		File cache = new File(Common.SERVER_CACHE_DIR);
		FileUtils.deleteQuietly(cache);
		// The cache is wiped and a single file of 3 * 512 * 1024 = 1,572,864 bytes is written,
		// which divided by 1024 * 1024 is 1.5, the size the row must show.
		FileUtils.writeByteArrayToFile(new File(cache, "a/picture"), new byte[3 * 512 * 1024]);
		SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// waitUntil polls until the size text ends with (1.5M) and the clear button is enabled.
		waitUntil(() -> text(s, R.id.txt_cache_size).endsWith("(1.5M)") && s.findViewById(R.id.btn_clear_cache).isEnabled());

		s.findViewById(R.id.btn_clear_cache).performClick();
		waitUntil(() -> text(s, R.id.txt_cache_size).endsWith("(0.0M)"));
		// After clearing, the row reads (0.0M) and no file remains under the cache directory;
		// passing true makes listFiles search subfolders too.
		assertEquals(0, FileUtils.listFiles(cache, null, true).size());
	}

	@Test
	public void aboutChecksForAnUpdateAndReplaysTheGuide() {
		AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// The installed version is reported as 3.3.
		assertEquals(a.getString(R.string.about_version) + " 3.3", text(a, R.id.about_version));

		// With no update stored, the click asks the backend; waitUntil polls until an alert
		// carrying the update title is showing.
		a.findViewById(R.id.about_update).performClick();
		String title = a.getString(R.string.update_title);
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		// The backend lists the features in two items.
		assertEquals("v3.4\n1.新增美妆间\n2.人脸美化更自然\n3.修复已知问题", shadowOf(prompt).getMessage().toString());
		// The positive button must lead to a request for the backend's show.apk URL, which
		// download then finds.
		click(prompt, AlertDialog.BUTTON_POSITIVE);
		assertNotNull(download(a, TestBackend.start() + "/app/show.apk"));

		// The welcome row relaunches LaunchActivity with FORCE_FIRST set, so the guide shows again
		// even though it has been seen.
		Intent guide = open(a, R.id.about_welcome);
		assertEquals(LaunchActivity.class.getName(), target(guide));
		assertTrue(guide.getBooleanExtra("FORCE_FIRST", false));
	}

	@Test
	public void aboutUpdatesAtOnceWhenTheUpdateIsKnown() {
		PreferenceManager.getDefaultSharedPreferences(Robolectric.setupActivity(Activity.class)).edit()
				.putString(StartActivity.SHARED_KEY_UPDATE_NEW_VERSION, "3.4").putString(StartActivity.SHARED_KEY_UPDATE_APK_URL, "u")
				.putInt(StartActivity.SHARED_KEY_UPDATE_FUN_CONT, 1).putString(StartActivity.SHARED_KEY_UPDATE_FUN_LIST, "a").commit();
		AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// With an update already stored, the badge shows and the button reads update_now.
		assertEquals(View.VISIBLE, a.findViewById(R.id.ivAboutNew).getVisibility());
		Button update = (Button) a.findViewById(R.id.about_update);
		assertEquals(a.getString(R.string.update_now), update.getText().toString());
		update.performClick();
		// waitUntil polls until a download of the backend's APK is seen after the click.
		waitUntil(() -> download(a, TestBackend.start() + "/app/show.apk") != null);
	}

	@Test
	public void welcomeGuideShowsOnTheFirstLaunchOrWhenAsked() throws Exception {
		// The launcher opens the guide on the first launch; its last page's button enters the app.
		Activity first = AppHost.launch();
		ViewPager pager = (ViewPager) first.findViewById(R.id.welcome_viewpage);
		// On a first launch nothing has been started yet, because the guide stays on screen.
		assertNull(next(first));
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
		// Idling the main looper lets the jump to the last page settle before its button is
		// pressed.
		ShadowLooper.idleMainLooper();
		first.findViewById(R.id.welcom_btn2).performClick();
		Intent home = next(first);
		assertEquals(StartActivity.class.getName(), target(home));
		// The intent to StartActivity carries FLAG_ACTIVITY_CLEAR_TOP, and the launcher finishes
		// itself.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(first.isFinishing());

		// Seen already: straight into the app.
		Activity again = AppHost.launch();
		assertEquals(StartActivity.class.getName(), target(next(again)));
		assertTrue(again.isFinishing());

		// FORCE_FIRST brings the guide back on a device where it was already seen, and nothing
		// else is started.
		LaunchActivity asked = Robolectric.buildActivity(LaunchActivity.class, new Intent().putExtra("FORCE_FIRST", true)).setup().get();
		assertNotNull(asked.findViewById(R.id.welcome_viewpage));
		assertNull(next(asked));
	}

	@Test
	public void feedbackIsSent() {
		FeedbackActivity f = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		((EditText) f.findViewById(R.id.feedback_content)).setText("More makeup styles, please");
		((EditText) f.findViewById(R.id.feedback_email)).setText("lily@example.com");
		// Send posts the content and the email; the screen finishes and shows the success toast
		// once the backend has answered.
		f.findViewById(R.id.feedback_send).performClick();
		waitUntil(f::isFinishing);
		assertEquals(f.getString(R.string.feedback_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void browserLoadsItsPageNavigatesAndHandsOnLinks() {
		String page = TestBackend.start() + "/img/ad1.jpg";
		WebActivity w = Robolectric.buildActivity(WebActivity.class, new Intent().putExtra("URL", page).putExtra("TITLE", "Ad"))
				.setup().get();
		WebView view = (WebView) w.findViewById(R.id.webViewMessage);
		ShadowWebView web = shadowOf(view);
		assertEquals(page, web.getLastLoadedUrl());
		assertEquals("Ad", text(w, R.id.title));
		// With a single URL the title bar shows and the tab group rg is hidden; back starts
		// disabled because there is no history yet.
		assertEquals(View.GONE, w.findViewById(R.id.rg).getVisibility());
		assertFalse(w.findViewById(R.id.btn_web_backward).isEnabled());

		// A link loads inside; once it is there, back goes back.
		String link = TestBackend.start() + "/img/ad2.jpg";
		// The client's shouldOverrideUrlLoading loads an http link in the same WebView.
		web.getWebViewClient().shouldOverrideUrlLoading(view, link);
		assertEquals(link, web.getLastLoadedUrl());
		// ShadowWebView records no history of its own, so both entries are pushed before
		// onPageFinished, which must then enable back.
		web.pushEntryToHistory(page);
		web.pushEntryToHistory(link);
		web.getWebViewClient().onPageFinished(view, link);
		assertTrue(w.findViewById(R.id.btn_web_backward).isEnabled());
		w.findViewById(R.id.btn_web_backward).performClick();
		// Back and refresh are forwarded to the WebView exactly once each.
		assertEquals(1, web.getGoBackInvocations());
		w.findViewById(R.id.btn_web_refresh).performClick();
		assertEquals(1, web.getReloadInvocations());

		// A download started from the page with the APK MIME type is handed to the app's
		// downloader for that URL.
		web.getDownloadListener().onDownloadStart("http://cdn.showapp.example/a.apk", "", "", "application/vnd.android.package-archive", 1);
		assertNotNull(download(w, "http://cdn.showapp.example/a.apk"));

		// A photo link opens its vote page in place of the browser.
		web.getWebViewClient().shouldOverrideUrlLoading(view, "mzshow://photo?id=12");
		Intent vote = next(w);
		assertEquals(VoteActivity.class.getName(), target(vote));
		assertEquals(12, vote.getIntExtra("photo_id", 0));
		assertTrue(w.isFinishing());
	}

	@Test
	public void browserShowsTwoPagesAsTabs() {
		// Passing URL2 and TITLE2 turns the browser into two tabs: the title bar hides and the
		// radio buttons rb1 and rb2 show.
		WebActivity w = Robolectric.buildActivity(WebActivity.class, new Intent().putExtra("URL", "http://a.example/1")
				.putExtra("TITLE", "One").putExtra("URL2", "http://a.example/2").putExtra("TITLE2", "Two")).setup().get();
		ShadowWebView web = shadowOf((WebView) w.findViewById(R.id.webViewMessage));
		assertEquals(View.GONE, w.findViewById(R.id.title).getVisibility());
		assertEquals(View.VISIBLE, w.findViewById(R.id.rg).getVisibility());
		assertEquals("Two", text(w, R.id.rb2));
		// Each tab loads its own URL when it is clicked, and close finishes the screen.
		w.findViewById(R.id.rb2).performClick();
		assertEquals("http://a.example/2", web.getLastLoadedUrl());
		w.findViewById(R.id.rb1).performClick();
		assertEquals("http://a.example/1", web.getLastLoadedUrl());
		w.findViewById(R.id.btn_web_close).performClick();
		assertTrue(w.isFinishing());
	}

	@Test
	public void followOnWeChatOpensWeChat() {
		ConcernWeixinActivity c = Robolectric.buildActivity(ConcernWeixinActivity.class).setup().get();
		assertEquals(Html.fromHtml(c.getString(R.string.hint_concern_weixin)).toString(), text(c, R.id.txt_concern));
		// The WeChat stub counts openings; with a network, one click opens it once and logs the
		// Flurry event.
		int opened = InstalledWXApp.getOpenCount();
		c.findViewById(R.id.btn_go_weixin).performClick();
		assertEquals(opened + 1, InstalledWXApp.getOpenCount());
		assertTrue(FlurryAgent.getLoggedEvents().contains("WeiXinAPP_v3.0"));

		// With no active network, the next click shows err_network and leaves the open count where
		// it was.
		shadowOf((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		c.findViewById(R.id.btn_go_weixin).performClick();
		assertEquals(opened + 1, InstalledWXApp.getOpenCount());
		assertEquals(c.getString(R.string.err_network), ShadowToast.getTextOfLatestToast());
	}
}
