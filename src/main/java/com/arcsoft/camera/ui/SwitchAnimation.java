/*
 * Stacks two full-width images, a top and a bottom panel, and plays paired enter or exit
 * animations on them, reporting completion to an IBase through onNotify. onCreate sizes both
 * images from the screen width and centres the pair, with an overlap, in the height left below a
 * top strip. Callers set the pictures with setImageResource and then call showCloseAnim or
 * showOpenAnim; a call made while one is still running is ignored.
 */
package com.arcsoft.camera.ui;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.arcsoft.camera.systemmgr.IBase;
import com.arcsoft.camera.systemmgr.ScaleUtils;
import com.arcsoft.camera365.R;

public class SwitchAnimation extends RelativeLayout{
	
	public SwitchAnimation(Context context, IBase iBase) {
		super(context);
		mContext = context;
		mIBase = iBase;
		onCreate(context);
	}
	
	private Context mContext = null;
	
	private IBase mIBase = null;
	
	private ImageView mTopView = null;
	
	private ImageView mBottomView = null;
	
	/**
	 * Set when an animation pair starts and cleared only when the top view's animation ends; the
	 * bottom one is not waited for.
	 */
	private boolean mbAnimRunning = false;//not reentrant
	
	
	private void onCreate(Context context){
		int leftShadow = -1;
		int rightShadow = -1;
		// Subtracting the -1 shadows makes the images two pixels wider than the screen, and the -1
		// side margins push them one pixel past each edge.
		int width = UIGlobalDef.APP_SCREEN_SIZE.width - leftShadow - rightShadow;// 2 shadow pixels in the picture
		// Heights keep the pictures' proportions against a width of 720, multiplying before
		// dividing to keep integer precision; at width 720 they are 616 and 653, with an overlap
		// of 99.
		int topHeight = 616 * width / 720;
		int bottomHeight = 653 * width / 720;
		int topMarginRaw = ScaleUtils.scale(110);
		int availableheight = UIGlobalDef.APP_SCREEN_SIZE.height - topMarginRaw;
		int overLap = 99 * width / 720;
		// Splits the leftover height equally above and below: with screen height 1280 and
		// scale(110) at 110, available is 1170 and (1170 + 99 - 616 - 653) / 2 + 1 = 1. A negative
		// leftover gives negative margins.
		int topMargin = (availableheight + overLap - topHeight - bottomHeight) / 2 + 1;
		int bottomMargin = topMargin;
		mTopView = new ImageView(mContext);
		LayoutParams param = new LayoutParams(width, topHeight);
		param.topMargin = topMargin;
		param.leftMargin = leftShadow;
		param.rightMargin = rightShadow;
		mTopView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(mTopView, param);
		mBottomView = new ImageView(mContext);
		param = new LayoutParams(width, bottomHeight);
		// The bottom view sits the same margin above the bottom edge as the top view sits below
		// the top.
		param.addRule(ALIGN_PARENT_BOTTOM);
		param.bottomMargin = bottomMargin;
		param.leftMargin = leftShadow;
		param.rightMargin = rightShadow;
		mBottomView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(mBottomView, param);
	}
	
	public void setImageResource(int top, int bottom){
		mTopView.setImageResource(top);
		mBottomView.setImageResource(bottom);
	}
	
	/**
	 * Close plays the enter animations and leaves both panels visible, then sends MSG_PANELS_CLOSED.
	 */
	public void showCloseAnim(){
		if(null != mTopView && null!= mBottomView && !mbAnimRunning){
		Animation top = AnimationUtils.loadAnimation(mContext, R.anim.switch_top_enter_anim);
		mTopView.startAnimation(top);
		mbAnimRunning = true;
		top.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Only this top listener clears the guard and sends the notice, so a shorter or
				// longer bottom animation does not change when MSG_PANELS_CLOSED arrives.
				mbAnimRunning = false;
				if(null != mIBase){
					mIBase.onNotify(IBase.MSG_PANELS_CLOSED, null);
				}
			}
		});
			// Made visible after starting, so the enter animation shows even if an earlier open
			// left the view GONE.
			mTopView.setVisibility(View.VISIBLE);
			
		Animation bottom = AnimationUtils.loadAnimation(mContext, R.anim.switch_bottom_enter_anim);
		mBottomView.startAnimation(bottom);
		bottom.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				
			}
		});
		
		mBottomView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Open plays the exit animations, hides each panel when its own animation ends, then sends
	 * MSG_PANELS_OPENED after the top one.
	 */
	public void showOpenAnim(){
		if(null != mTopView && null!= mBottomView && !mbAnimRunning){
			Animation top = AnimationUtils.loadAnimation(mContext, R.anim.switch_top_exit_anim);
			mTopView.startAnimation(top);
			mbAnimRunning = true;
			top.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					mbAnimRunning = false;
					// Hides the panel once it has moved out; it stays GONE until the next close
					// call makes it visible again.
					mTopView.setVisibility(View.GONE);
					if(null != mIBase){
						mIBase.onNotify(IBase.MSG_PANELS_OPENED, null);
					}
				}
			});
			// Forced visible so the exit animation is drawn even if the view was hidden
			// beforehand.
			mTopView.setVisibility(View.VISIBLE);
			
			Animation bottom = AnimationUtils.loadAnimation(mContext, R.anim.switch_bottom_exit_anim);
			mBottomView.startAnimation(bottom);
			bottom.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					mBottomView.setVisibility(View.GONE);
				}
			});
			
			mBottomView.setVisibility(View.VISIBLE);
		}
	}
}
