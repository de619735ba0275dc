/*
 * ViewPager that shares each gesture with the ImageViewer on the current page: it intercepts every
 * touch, then decides once per gesture whether the pager swipes or the viewer gets the events to
 * zoom or pan. mShouldHandleSelfDefined records whether that decision has been made, and
 * mShouldHandleSelf records which side won. mImageViewer holds the viewer found on ACTION_DOWN and
 * is cleared on ACTION_UP. onTouchEvent makes three passes over each event: decide, forward to the
 * viewer, forward to the pager.
 */
package com.arcsoft.show.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class AlbumViewPager extends ViewPager {

	private boolean mShouldHandleSelfDefined;
	private boolean mShouldHandleSelf;
	private ImageViewer mImageViewer;
	private float mTouchDownX;
	
	public AlbumViewPager(Context context) {
		super(context);
	}
	
	public AlbumViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Depth-first search for an ImageViewer whose tag equals the current page index. Tags must be
	 * Integer objects, and when several match, the last one visited wins. The field is left
	 * unchanged if nothing matches.
	 */
	private void findCurrentImageViewer(ViewGroup viewGroup) {
		int viewCount = viewGroup.getChildCount();
		
		for (int i = 0; i < viewCount; i++) {
			View childView = viewGroup.getChildAt(i);
			if (childView instanceof ViewGroup) {
				findCurrentImageViewer((ViewGroup)childView);
			} else if (childView instanceof ImageViewer) {
				Object obj = childView.getTag();
				if (obj != null && (Integer)obj == getCurrentItem()) {
					mImageViewer = (ImageViewer)childView;
				}
			}
		}
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
		// Taking every event routes the whole gesture into onTouchEvent, which splits it between
		// the pager and the viewer.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		switch (motionEvent.getAction()) {
		case MotionEvent.ACTION_DOWN:
			findCurrentImageViewer(this);
			mTouchDownX = motionEvent.getX();
			if (mImageViewer == null) {
				mShouldHandleSelfDefined = true;
				mShouldHandleSelf = true;
			} else if (getScrollX() % getWidth() != 0) {
				mShouldHandleSelfDefined = true;
				mShouldHandleSelf = true;
			} else{
				mShouldHandleSelfDefined = false;
				mShouldHandleSelf = true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mShouldHandleSelfDefined) {
				// multi-touch goes to the image viewer (zoom)
				if (motionEvent.getPointerCount() > 1) {
					mShouldHandleSelfDefined = true;
					mShouldHandleSelf = false;
				} else {
					float xChange = motionEvent.getX() - mTouchDownX;
					// Movement under 5 px leaves the decision open. Dragging right while the
					// image's left padding is negative, meaning the image extends past the left
					// edge, lets the viewer pan; leftward with negative right padding works the
					// same way. Any other drag goes to the pager.
					if (Math.abs(xChange) >= 5) {
						if (xChange > 0 && mImageViewer.getBitmap() != null && mImageViewer.getImageLeftPadding() < 0) {
							mShouldHandleSelfDefined = true;
							mShouldHandleSelf = false;
						}
						if (xChange < 0 && mImageViewer.getBitmap() != null && mImageViewer.getImageRightPadding() < 0) {
							mShouldHandleSelfDefined = true;
							mShouldHandleSelf = false;
						}
						if (!mShouldHandleSelfDefined) {
							mShouldHandleSelfDefined = true;
							mShouldHandleSelf = true;
						}				
					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			// A tap with no decisive move goes to the pager.
			if (!mShouldHandleSelfDefined) {
				mShouldHandleSelfDefined = true;
				mShouldHandleSelf = true;
			}
			break;
		}
		
		switch (motionEvent.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The viewer always sees DOWN and UP, so its own gesture starts and ends, but it sees
			// MOVE only after it has won the gesture.
			if (mImageViewer != null) {
				mImageViewer.onTouchEvent(motionEvent);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mShouldHandleSelfDefined && !mShouldHandleSelf) {
				mImageViewer.onTouchEvent(motionEvent);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mImageViewer != null) {
				mImageViewer.onTouchEvent(motionEvent);
				mImageViewer = null;
			} 
			break;
		}
				
		switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN :
			// The pager always gets DOWN, so it has a starting point if it wins later. Moves,
			// pointer changes and cancel reach it only once the pager has been chosen.
			super.onTouchEvent(motionEvent);
			break;
		case MotionEvent.ACTION_MOVE :
		case MotionEvent.ACTION_UP :
		case MotionEvent.ACTION_POINTER_UP :
		case MotionEvent.ACTION_POINTER_DOWN :
		case MotionEvent.ACTION_CANCEL :
			if (mShouldHandleSelfDefined && mShouldHandleSelf) {
				super.onTouchEvent(motionEvent);
			}
			break;
		}

		return true;
	}
}
