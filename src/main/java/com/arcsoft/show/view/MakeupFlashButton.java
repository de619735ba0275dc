/*
 * Wraps an inflated layout holding an image button in a RelativeLayout, passes the button's clicks
 * to a registered listener, and can spin the button or slide the whole view up or down. Each slide
 * moves the view by 40% of its own height over 300 ms. When a slide ends, its listener records the
 * resting state, clears the animation and swaps in LinearLayout params whose margins keep the view
 * at its new spot. moveUp and moveDown mark the state as animating until that end callback runs.
 * Each constructor fetches the inflater before calling init, which needs it.
 */
package com.arcsoft.show.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.arcsoft.show.R;

public class MakeupFlashButton extends RelativeLayout {
	private static final String LOG_TAG = MakeupFlashButton.class
			.getSimpleName();

	private static final int STATE_UNKNOWN = 0x0000;

	private static final int STATE_UP = 0x0001;

	private static final int STATE_DOWN = 0x0002;

	private static final int STATE_ANIMATIONING = 0x0003;

	/**
	 * Starts as STATE_UP. It becomes STATE_ANIMATIONING while a slide runs, then STATE_UP or
	 * STATE_DOWN in the slide's end callback.
	 */
	private int mState = STATE_UP;

	public interface onClickMakeUpflashListener {
		public boolean onClickMakeUpflashListener();
	}

	/**
	 * Rotation loaded from resources in init and played on the inner button rather than on this
	 * view.
	 */
	private Animation operatingAnim;
	private ImageButton btn_makeup_Button;

	private Animation mUpAnimation;

	private Animation mDownAnimation;

	private onClickMakeUpflashListener mOnClickMakeUpflash;

	// LayoutInflater是干嘛的：LayoutInflater是用来找res/layout/下的xml布局文件，并且实例化（找不清楚是不是这个动词，实例化就是type为View-the file contents converted into View objects.）

	private LayoutInflater mInflater;


	public void setOnClickMakeUpflash(onClickMakeUpflashListener onclickmakeupflashlistener){
		mOnClickMakeUpflash = onclickmakeupflashlistener;
	}
	
	/**
	 * True only between a moveUp or moveDown call and the end of the slide it started.
	 */
	public boolean isAnimation() {
		return mState == STATE_ANIMATIONING;
	}

	public void rotateStop() {
		btn_makeup_Button.clearAnimation();	
	}

	/**
	 * Returns true even when no rotation animation was loaded.
	 */
	public boolean rotateStart() {
		if (operatingAnim != null) {
			btn_makeup_Button.startAnimation(operatingAnim);
		}
		return true;
	}

	public void moveUp() {
		// Skipped only when already up, so a call made during any slide starts the up slide again.
		if (mState != STATE_UP) {
			startAnimation(mUpAnimation);
			mState = STATE_ANIMATIONING;
		}
	}

	/**
	 * Returns false without animating when already down; otherwise it starts the down slide, even
	 * mid-animation, and returns true.
	 */
	public boolean moveDown() {
		if (mState == STATE_DOWN) {
			return false;
		} else {
			startAnimation(mDownAnimation);
			mState = STATE_ANIMATIONING;
		}

		return true;
	}

	public MakeupFlashButton(Context context) {
		super(context);
		// The inflater must be set before init, because init inflates the layout with it.
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		init(context);
	}

	public MakeupFlashButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		init(context);
	}

	public MakeupFlashButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		init(context);
	}

	public void init(Context context) {
		// Inflated without a parent; addView at the end of init attaches it.
		View layout = mInflater.inflate(R.layout.makeupflash, null);
		btn_makeup_Button = (ImageButton) layout.findViewById(R.id.btn_makeup_Button);

		btn_makeup_Button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mOnClickMakeUpflash != null) {
					// The listener's boolean result is ignored.
					mOnClickMakeUpflash.onClickMakeUpflashListener();
				}
			}
		});

		// 设置旋转动画
		operatingAnim = AnimationUtils.loadAnimation(context,
				R.anim.rotateanimation);
		// A linear interpolator keeps the rotation speed constant.
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);

		// 设置向上平移动画
		mUpAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, -0.4f);// 创建一个位移动画
		// The vertical offset runs from 0 to -0.4 of the view's own height, so a 100 px tall view
		// rises 40 px over 300 ms.
		mUpAnimation.setDuration(300);
		mUpAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {

				mState = STATE_UP;
				// Clearing the translation snaps the view back to its layout spot, and zero
				// margins make that unshifted spot its resting place.
				MakeupFlashButton.this.clearAnimation();
				LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				ll.setMargins(0, 0, 0, 0);
				MakeupFlashButton.this.setLayoutParams(ll);
			}
		});

		// 设置向下平移动画
		mDownAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.4f);// 创建一个位移动画
		mDownAnimation.setDuration(300);
		mDownAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mState = STATE_DOWN;
				// The translation is cleared first so the margins set below carry the offset from
				// here on.
				MakeupFlashButton.this.clearAnimation();
				LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				// Converts 0.4 of the current height to pixels: a height of 100 gives a route of
				// 40. A top margin of 40 and a bottom margin of -40 shift the view down without
				// changing the space it takes.
				int route = (int) (0.4f * (MakeupFlashButton.this.getBottom() - MakeupFlashButton.this.getTop()));
				ll.setMargins(0, route, 0, -route);
				MakeupFlashButton.this.setLayoutParams(ll);
			}
		});
		// Attaches the inflated layout as a child of this view.
		addView(layout);
	}
}
