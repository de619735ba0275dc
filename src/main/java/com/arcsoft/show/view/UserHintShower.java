/*
 * Shows a series of hint views one at a time in a full-size RelativeLayout overlay, attached
 * either to an activity's content or to a given parent. Hints are added first; show() then
 * attaches the overlay and displays the first hint, and each tap on the overlay shows the next
 * one. A BackGroundView fills the overlay with the chosen colour except over the current hint's
 * bounds. After the last hint, the overlay fades out over 300 ms and is set to GONE.
 */
package com.arcsoft.show.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

/**
 * 使用此类来处理各个平台的用户提示。可以针对特定的下标提供任意的
 * 视图来显示用户提示信息，并且可以指定用户提示显示时的背景颜色。 
 */
public class UserHintShower implements View.OnClickListener {
    private ArrayList<View> mHintViews = new ArrayList<View>();
    /**
     * Starts at -1, so the onClick(null) in show() moves to hint 0.
     */
    private int mCurrentViewIndex = -1;
    private RelativeLayout mRootLayout;
    /**
     * Set once the fade-out starts, so taps during the fade start no second fade.
     */
    private boolean mIsDisappearing = false;
    private int mBackGroundColor;
    private Context mContext;
    /**
     * Only the activity constructor sets this; show() falls back to mParent when it is null.
     */
    private Activity mActivity;
    private ViewGroup mParent;

    /**
     * 使用此构造函数将直接运行在主activity中。
     * @param activity 主activity
     * @param bg 背景颜色
     */
    public UserHintShower(Activity activity, int bg) {
        mActivity = activity;
        mContext = activity;
        mRootLayout = new RelativeLayout(activity);
        mBackGroundColor = bg;
    }
    
    /**
     * 使用此构造函数将显示在指定的视图中。
     * 注意，在显示时，用户提示框将完全遮盖指定的视图。
     * @param parent 需要显示用户提示的视图
     * @param bg 背景颜色
     */
    public UserHintShower(ViewGroup parent, int bg) {
        mParent = parent;
        mContext = parent.getContext();
        mRootLayout = new RelativeLayout(parent.getContext());
        mBackGroundColor = bg;
    }
    
    /**
     * 用户提示框中添加一个自定义的视图
     * @param v 自定义的视图
     */
    public void addHintView(View v) {
        mHintViews.add(v);
    }
    
    /**
     * 使用一张照片来定义提示视图
     * @param resId 照片资源
     * @param lp 照片显示时的LayoutParams
     */
    public void addHintView(int resId, RelativeLayout.LayoutParams lp) {
        ImageView imageView = new ImageView(mContext);
        imageView.setLayoutParams(lp);
        imageView.setImageResource(resId);
        mHintViews.add(imageView);
    }
    
    /**
     * 使用一张照片来定义提示视图，并指定提示视图的背景颜色
     * @param resId 照片资源
     * @param bg 照片背景颜色
     * @param lp 照片显示时的LayoutParams
     */
    public void addHintView(int resId, int bg, RelativeLayout.LayoutParams lp) {
        ImageView imageView = new ImageView(mContext);
        imageView.setLayoutParams(lp);
        imageView.setImageResource(resId);
        imageView.setBackgroundColor(bg);
        mHintViews.add(imageView);
    }

    @Override
    public void onClick(View view) {
        // The index is incremented on every tap, even past the end. Example with 2 hints: show()
        // gives 0, a tap gives 1, and the next tap gives 2, which is not below the size and starts
        // the fade. With no hints, show() starts the fade at once.
        mCurrentViewIndex++;
        if (mCurrentViewIndex >= mHintViews.size()) {
            if (!mIsDisappearing) {
                AlphaAnimation ani = new AlphaAnimation(1.0f, 0.0f);
                ani.setDuration(300);
                ani.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        mIsDisappearing = true;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {                        
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mRootLayout.setVisibility(View.GONE);
                    }
                });
                mRootLayout.startAnimation(ani);
            }
        } else {
            // The previous hint and its background view are removed before the next pair is added.
            mRootLayout.removeAllViews();
            View currentView = mHintViews.get(mCurrentViewIndex);
            BackGroundView bgView = new BackGroundView(mContext, currentView,
                    mBackGroundColor);
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);

            bgView.setLayoutParams(rlp);
            
            // Both children are made non-clickable so that taps reach mRootLayout, whose click
            // listener is this object.
            currentView.setClickable(false);
            mRootLayout.addView(currentView);
            
            bgView.setClickable(false);
            // Because it is added after the hint, the background is drawn on top of it, but its
            // clip leaves a hole over the hint's bounds. Both views share mRootLayout as parent,
            // and the background fills it from the origin, so the hint's left, top, right and
            // bottom also apply in the background's canvas.
            mRootLayout.addView(bgView);
            
            mRootLayout.invalidate();
            bgView.invalidate();
            currentView.invalidate();
            
        }

    }

    /**
     * 添加完所有的提示视图之后，调用此方法就会立即启动用户提示模式。
     * 注意，在调用此方法之前，必须先通过addHintView添加提示视图。
     */
    public void show() {
        // The overlay itself receives the taps that advance through the hints.
        mRootLayout.setOnClickListener(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        if (mActivity != null) {
            mActivity.addContentView(mRootLayout, layoutParams);
        } else {
            mParent.addView(mRootLayout, layoutParams);
        }
        // Shows the first hint; onClick never reads its view argument.
        onClick(null);
    }

    /**
     * 当前用户提示框是否已经显示给用户
     * @return 如果用户提示框已经显示给用户，则返回true；否则返回false。
     */
    public boolean isShown() {
        // False before show() adds the overlay, and again once the fade-out has ended.
        return mRootLayout.getParent() != null && mRootLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Full-size view that paints one colour everywhere outside the bounds of the clip view.
     */
    private class BackGroundView extends View {
        private Paint paint;
        private View clip;

        @SuppressLint("NewApi")
        public BackGroundView(Context context, View clip, int color) {
            super(context);
            this.clip = clip;
            paint = new Paint();
            paint.setColor(color);
            // setLayerType exists only from API 11. A software layer is used so that the
            // DIFFERENCE clip in onDraw is honoured, which hardware-accelerated canvases on older
            // releases do not support.
            if (Build.VERSION.SDK_INT >= 11) {
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);// 关闭硬件加速
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // save and restore keep the clip from lasting beyond this draw.
            canvas.save();
            canvas.clipRect(clip.getLeft(), clip.getTop(), clip.getRight(),
                    clip.getBottom(), Region.Op.DIFFERENCE);
            canvas.drawRect(getLeft(), getTop(), getRight(), getBottom(), paint);
            canvas.restore();
        }
        
    }
}
