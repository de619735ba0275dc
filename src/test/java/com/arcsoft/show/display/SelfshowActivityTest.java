package com.arcsoft.show.display;

import static com.arcsoft.show.display.Contest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;

import com.arcsoft.show.Config;
import com.arcsoft.show.R;
import com.arcsoft.show.SignInActivity;
import com.arcsoft.show.TestBackend;
import com.arcsoft.show.widget.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The contest hub and its weekly and hot tabs, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SelfshowActivityTest {

	@Before
	public void pointAtBackend() {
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
		tabs.setCurrentTab(1);
		assertEquals(1, pager.getCurrentItem());
		pager.setCurrentItem(0);
		assertEquals(0, tabs.getCurrentTab());

		c.windowFocusChanged(true);
		PopupWindow rules = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(rules.isShowing());
		rules.getContentView().findViewById(R.id.pop_share_cancle).performClick();
		assertFalse(rules.isShowing());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(hub).getBoolean("vote_rule", true));

		View dot = hub.findViewById(R.id.red_dot);
		waitFor(() -> dot.getVisibility() == View.VISIBLE);
		hub.findViewById(R.id.champion_weekly).performClick();
		assertEquals(View.INVISIBLE, dot.getVisibility());
		assertTrue(Config.getInstance().getLastTopShow() > 0);
		ShadowActivity shadow = shadowOf(hub);
		assertEquals(ChampionActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

		// Logged out, the camera cell in place of the own photo asks to sign in first.
		ListView list = ((PullToRefreshListView) hub.findViewById(R.id.weekly_list)).getRefreshableView();
		waitFor(() -> list.getChildCount() > 1);
		list.getChildAt(0).findViewById(R.id.myphoto).performClick();
		ShadowActivity.IntentForResult signIn = shadow.getNextStartedActivityForResult();
		assertEquals(SignInActivity.class.getName(), signIn.intent.getComponent().getClassName());
		assertEquals(5, signIn.requestCode);
		assertTrue(signIn.intent.getBooleanExtra("is_from_fragmentWeekly", false));
	}
}
