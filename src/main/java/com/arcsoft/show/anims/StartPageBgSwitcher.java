/*
 * Cross-fades two stacked image views through four shine images forever. Both views run a
 * fade-in/fade-out loop of 2500 ms per half, and the first view waits one half so the two
 * alternate. Each view's listener advances its own image index every two repeats. start() launches
 * both loops, and stopAndClearImage() cancels them and empties the views.
 */
package com.arcsoft.show.anims;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.arcsoft.show.R;

public class StartPageBgSwitcher {
	private AlphaAnimation mAnim1;
	private AlphaAnimation mAnim2;
	private ImageView mView1;
	private ImageView mView2;

	/**
	 * Indexes into this array are taken modulo 4.
	 */
	private int[] ivShineRes = new int[] {
		R.drawable.home_shine1,
		R.drawable.home_shine2,
		R.drawable.home_shine3,
		R.drawable.home_shine4
	};
	
	public StartPageBgSwitcher(ImageView view1, ImageView view2) {
		mView1 = view1;
		mView2 = view2;
		
		mAnim1 = new AlphaAnimation(0.0f, 1.0f);
		// Only the first pass is delayed, by one half-cycle, which puts this view in opposite
		// phase to the second view.
		mAnim1.setStartOffset(2500);
		mAnim1.setDuration(2500);
		mAnim1.setRepeatMode(Animation.REVERSE);
		mAnim1.setRepeatCount(Animation.INFINITE);
		mAnim1.setFillBefore(false);
		mAnim1.setFillAfter(true);
		
		mAnim1.setAnimationListener(new Animation.AnimationListener() {
			private int mRepeatIndex = 0;
			private int mImageIndex = 0;
			
			@Override
			public void onAnimationStart(Animation animation) {
				mView1.setImageResource(ivShineRes[(mImageIndex) % 4]);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				// Cleared so that later repeats run without the initial delay.
				animation.setStartOffset(0);
				mRepeatIndex++;
				
				// Switch the image after each full fade-in/fade-out cycle
				if (mRepeatIndex % 2 == 0) {
					mImageIndex++;
					mView1.setImageResource(ivShineRes[(mImageIndex) % 4]);
				}
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		
		mAnim2 = new AlphaAnimation(0.0f, 1.0f);
		mAnim2.setDuration(2500);
		mAnim2.setRepeatMode(Animation.REVERSE);
		mAnim2.setRepeatCount(Animation.INFINITE);
		mAnim2.setFillBefore(false);
		mAnim2.setFillAfter(true);
		
		mAnim2.setAnimationListener(new Animation.AnimationListener() {
			private int mRepeatIndex = 0;
			// One ahead of the first view's index, so the two views show images 0 and 1, then 1
			// and 2, and so on.
			private int mImageIndex = 1;
			
			@Override
			public void onAnimationStart(Animation animation) {
				mView2.setImageResource(ivShineRes[(mImageIndex) % 4]);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				animation.setStartOffset(0);
				mRepeatIndex++;
				
				if (mRepeatIndex % 2 == 0) {
					mImageIndex++;
					mView2.setImageResource(ivShineRes[(mImageIndex) % 4]);
				}
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
	}

	public void start() {
		mView1.startAnimation(mAnim1);
		mView2.startAnimation(mAnim2);
	}

	public void stopAndClearImage() {
		mAnim1.cancel();
		mAnim2.cancel();
		mView1.setImageDrawable(null);
		mView2.setImageDrawable(null);
	}
}
