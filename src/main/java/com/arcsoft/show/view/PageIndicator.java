/*
 * Shows one dot image per page in this LinearLayout and marks the current page with a different
 * image. init builds the dots once a page count above 1 is known. setPageIndex then swaps the
 * images of the old and the new current dot, using the page count, current index and image ids
 * that init stored.
 */
package com.arcsoft.show.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.arcsoft.show.R;

/**
 * 页导航器控件,包括页导航点相关属性及功能
 * */
public class PageIndicator extends LinearLayout {
    private ImageView mPageIndicators[];
    /**
     * Index of the dot that shows mImgBack; it starts at 0, so init marks the first dot.
     */
    private int mCurPageIndex = 0;
    private int mPageCount = 0;
    private int mImgBack, mImgFront;
    private Context mContext;

    public PageIndicator(Context context) {
        super(context);
        onCreate(context);
    }

    public PageIndicator(Context context, AttributeSet attr) {
        super(context, attr);
        onCreate(context);
    }

    private void onCreate(Context context) {
        mPageIndicators = null;
        mContext = context;
    }

    /**
     * 初始化参数（使用默认的导航点图片）
     * 
     * @param count 总页数
     * */
    public void init(int count) {
        init(count, R.drawable.dian_push, R.drawable.dian);
    }

    /**
     * 初始化参数（使用指定的导航点图片）
     * 
     * @param count 总页数
     * @param imgBack 选中背景
     * @param imgFront 未选中背景
     * */
    public void init(int count, int imgBack, int imgFront) {
        // With a count of 0 or 1, no dot is added and mPageCount stays 0, so every later
        // setPageIndex call is ignored.
        if (count > 1) {
            mPageCount = count;
            mImgBack = imgBack;
            mImgFront = imgFront;
            mPageIndicators = new ImageView[mPageCount];
            for (int i = 0; i < mPageCount; i++) {
                mPageIndicators[i] = new ImageView(mContext);
                if (i == mCurPageIndex) {
                    mPageIndicators[i].setImageResource(imgBack);
                } else {
                    mPageIndicators[i].setImageResource(imgFront);
                }
                mPageIndicators[i].setPadding(10, 0, 10, 0);
                this.addView(mPageIndicators[i]);
            }
        }
    }

    /**
     * 根据页下标改变导航点
     * 
     * @param index 页下标
     * */
    public void setPageIndex(int index) {
        // Indexes that are out of range or unchanged are ignored, which keeps array access in
        // bounds. With 3 pages and current 0, setPageIndex(2) gives dot 0 mImgFront and dot 2
        // mImgBack, and stores 2.
        if (index >= 0 && index < mPageCount && index != mCurPageIndex) {
            mPageIndicators[mCurPageIndex].setImageResource(mImgFront);
            mPageIndicators[index].setImageResource(mImgBack);
            mCurPageIndex = index;
        }
    }
}
