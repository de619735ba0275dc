package com.arcsoft.show;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

/**
 * The welcome guide: shown on the first launch of this version, or whenever it is started with
 * FORCE_FIRST (About's welcome row). Its pages are swiped through; the last one enters the app.
 */
public class LaunchActivity extends BaseActivity {
	private static final int[] GUIDE_IMAGES = { R.drawable.welcom_img_1, R.drawable.welcom_img_2 };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean isFirst = Config.getInstance().isFirstLaunch();
		if (!isFirst && !getIntent().getBooleanExtra("FORCE_FIRST", false)) {
			enterApp();
			return;
		}
		setContentView(R.layout.welcome_page);

		final View[] pages = new View[GUIDE_IMAGES.length + 1];
		for (int i = 0; i < GUIDE_IMAGES.length; i++) {
			ImageView image = new ImageView(this);
			image.setScaleType(ScaleType.FIT_CENTER);
			image.setImageResource(GUIDE_IMAGES[i]);
			pages[i] = image;
		}
		pages[GUIDE_IMAGES.length] = getLayoutInflater().inflate(R.layout.guide, null);
		pages[GUIDE_IMAGES.length].findViewById(R.id.welcom_btn2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				enterApp();
			}
		});

		ViewPager pager = (ViewPager) findViewById(R.id.welcome_viewpage);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(pages[position]);
				return pages[position];
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
	}

	/** Opens the home screen, reusing it when it is already running (as ShareActivity does). */
	private void enterApp() {
		Intent intent = new Intent(this, StartActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
}
