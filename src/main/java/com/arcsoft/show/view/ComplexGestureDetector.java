package com.arcsoft.show.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Finds one-finger drags and two-finger pinches in a view's touch events and hands them to a
 * MyGestureDetector.
 */
public class ComplexGestureDetector {
	private final MyGestureDetector mListener;
	private final ScaleGestureDetector mScaleDetector;
	private float mLastX;
	private float mLastY;
	private boolean mDragging;

	public ComplexGestureDetector(Context context, MyGestureDetector listener) {
		mListener = listener;
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				mListener.onZoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
	}

	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = event.getX();
			mLastY = event.getY();
			mDragging = true;
			break;
		case MotionEvent.ACTION_MOVE:
			// Only a single finger drags; a pinch moves the picture through its focus instead.
			if (mDragging && event.getPointerCount() == 1) {
				mListener.onDrag(event.getX() - mLastX, event.getY() - mLastY);
				mLastX = event.getX();
				mLastY = event.getY();
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			break;
		default:
			break;
		}
		return true;
	}
}
