/*
 * Lays a help layout over an activity and fades it in and out. The constructor inflates the
 * layout, keeps it invisible and adds it full-screen over the existing content, and show and hide
 * toggle it with 300 ms alpha animations.
 */
package com.arcsoft.show.utils;

import android.app.Activity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

public class HelpShower
{
    private ViewGroup mContent;
    
    /**
     * Recurses through nested groups and sets the listener only on leaf views; the groups
     * themselves get none.
     */
    private void setOnClickListener(ViewGroup parent, OnClickListener l)
    {
        for(int i = 0; i < parent.getChildCount(); i++)
        {
            View v = parent.getChildAt(i);
            if(v instanceof ViewGroup)
            {
                setOnClickListener((ViewGroup)v, l);
            }
            else
            {
                v.setOnClickListener(l);
            }
        }
    }
    
    public HelpShower(Activity activity, int resID, OnClickListener l)
    {
        mContent = (ViewGroup)activity.getLayoutInflater().inflate(resID, null);
        mContent.setVisibility(View.INVISIBLE);
        setOnClickListener(mContent, l);
        LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        activity.addContentView(mContent, lp);
    }
    
    public void show()
    {
        mContent.setVisibility(View.VISIBLE);
        AlphaAnimation anim = new AlphaAnimation(0, 1);
        anim.setDuration(300);
        mContent.startAnimation(anim);
    }
    
    public void hide()
    {
        AlphaAnimation anim = new AlphaAnimation(1, 0);
        anim.setDuration(300);
        anim.setAnimationListener(new AnimationListener() {

            public void onAnimationStart(Animation animation)
            {
            }

            public void onAnimationRepeat(Animation animation)
            {
            }

            public void onAnimationEnd(Animation animation)
            {
                // Without this the view would be drawn fully again once the fade ends, since an
                // AlphaAnimation does not change visibility.
                mContent.setVisibility(View.INVISIBLE);
            }});
        mContent.startAnimation(anim);
    }
}
