/*
 * Compound view for a PK round: a rotating button over a circular progress bar, a percentage label
 * and a caption. rotateStart spins the button and starts a background thread that bounces the bar
 * between 0 and 100. setText then shows the labels and has mHandler count the percentage up to the
 * target every 20 ms. When the count reaches the target it calls rotateStop, which ends the bounce
 * so the thread glides the bar to the target. Two seconds later the listener is called and the
 * labels are hidden.
 */
package com.arcsoft.show.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.arcsoft.show.R;

public class Begin_PK_View extends RelativeLayout {
	private ImageButton btn_pk_Button;
	private CircleProgressBar progressBar;
	private TextView mPK_Percent;
	private ImageView mBegin_pk_image;
	private TextView mPK_text;
	private Animation operatingAnim;
	private OnAnimationListener mOnAnimationListener;
	private final static int STATE_UP					= 1;
	private final static int STATE_ANIMATIONING			= 3;
	private LayoutInflater mInflater;
	/**
	 * Shared by the UI thread and the progress thread: while true the bounce loop runs, and
	 * rotateStop's false ends it.
	 */
	private boolean isBeginPk = false;
	
	private int mState 			= STATE_UP; 		
	/**
	 * mCount is the number the label currently shows; mText is the target set by setText, which
	 * the progress thread also reads for its final glide.
	 */
	private int mCount			= 0;	
	private int mText			= 0;
	
	public Begin_PK_View(Context context) {
		super(context);
		mInflater = (LayoutInflater) context
	              .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		init(context);
	}

	public Begin_PK_View(Context context, AttributeSet attrs) {
		super(context, attrs);
		mInflater = (LayoutInflater) context
	              .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		init(context);
	}

	public Begin_PK_View(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mInflater = (LayoutInflater) context
	              .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		init(context);
	}
	
	public void setOnAnimationListener(OnAnimationListener lis) {
		mOnAnimationListener = lis;
	}
	
	public boolean isAnimation() {
		return (mState == Begin_PK_View.STATE_ANIMATIONING);
	}
	
	public void rotateStop() {
		btn_pk_Button.clearAnimation();
		isBeginPk = false;
	}
	
	public void setText(int text) {
		mText = text;
		mPK_Percent.setVisibility(View.VISIBLE);
		mPK_text.setVisibility(View.VISIBLE);
		
		// Message 0 starts the counting loop in mHandler after 20 ms.
		mHandler.sendEmptyMessageDelayed(0, 20);		
	}
	
	public void setImageView(int rid) {
		if (mBegin_pk_image != null) {
			mBegin_pk_image.setImageDrawable( getResources().getDrawable(rid));
		}
	}
	
	public boolean rotateStart() {
		if (operatingAnim != null) {
			btn_pk_Button.startAnimation(operatingAnim);
		}
		isBeginPk = true;
		// Runs off the UI thread, so the bar is updated only through setProgressNotInUiThread.
		new Thread(){
			public void run(){
				int curProgress = 0;
				int step = 5;
				// bounce the progress between 0 and 100 until stopped
				while (isBeginPk) {
					progressBar.setProgressNotInUiThread(curProgress);
					// Steps of 5 from 0 land exactly on 100, so these equality checks reverse
					// direction: 0, 5, ..., 100, 95, ..., 0.
					if (curProgress == 0) {
						step = 5;
					}
					if (curProgress == 100) {
						step = -5;
					}
					curProgress += step;
				    try {
						sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				// then move step by step to the final value
				if (curProgress < mText) {
					step = 1;
				}
				if (curProgress > mText) {
					step = -1;
				}
					
				// Example: the bounce stopped at 35 and mText is 60, so step is 1 and the bar
				// shows 35 to 59 at 4 ms each before the final set to 60; if the values are
				// already equal, the loop is skipped.
				while (curProgress != mText) {
					progressBar.setProgressNotInUiThread(curProgress);
					curProgress += step;
				    try {
						sleep(4);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				progressBar.setProgressNotInUiThread(mText);
				
			}
		}.start();
		return true;
	}
	
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				mPK_Percent.setText(String.valueOf(mCount));
				// Counts from 0 by one every 20 ms, so a target of 60 takes about 1.2 s; the label
				// shows each value before mCount advances, so the last value shown is the target
				// itself.
				if (mCount != mText) {
					mHandler.sendEmptyMessageDelayed(0, 20);
					mCount++;
				} else {
					// Stopping here also ends the progress thread's bounce; message 1 follows two
					// seconds later.
					rotateStop();
					mHandler.sendEmptyMessageDelayed(1, 2000);									
				}
				
				break;
				
			case 1:
				// mOnAnimationListener must be set by this point; resetting mCount lets the next
				// setText count from 0 again.
				mOnAnimationListener.onAnimationListener();
				mCount = 0;
				mPK_Percent.setVisibility(View.INVISIBLE);
				mPK_text.setVisibility(View.INVISIBLE);
				break;

			default:
				break;
			}
		}
	};
	
	public void init(Context context){
        // Inflated without a parent and added as the only child, so child views are looked up on
        // v.
        View v = mInflater.inflate(R.layout.begin_pk_button, null);
    	btn_pk_Button = (ImageButton) v.findViewById(R.id.btn_pk_Button);
    	progressBar = (CircleProgressBar) v.findViewById(R.id.circleProgressBar);
    	mPK_Percent = (TextView) v.findViewById(R.id.pk_percent);
    	mPK_text = (TextView) v.findViewById(R.id.pking_text);
    	mPK_text.setText(Html.fromHtml(context.getString(R.string.pking_text)));
    	mBegin_pk_image = (ImageView) v.findViewById(R.id.begin_pk_image);
    	
    	operatingAnim = AnimationUtils.loadAnimation(context, R.anim.rotateanimation);
   	    // The linear interpolator keeps the rotation at a constant speed.
   	    LinearInterpolator lin = new LinearInterpolator();
   	    operatingAnim.setInterpolator(lin);
   	    
   	    addView(v);
	}
    
	public interface OnAnimationListener {
		void onAnimationListener();
	}
}
