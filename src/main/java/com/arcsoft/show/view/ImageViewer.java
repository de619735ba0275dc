package com.arcsoft.show.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.arcsoft.show.utils.MathUtils;

/**
 * Shows a bitmap fitted into the view and centred. Two fingers zoom it (up to MAX_ZOOM times the
 * fitted size) about the point between them; one finger pans a zoomed image within its edges.
 * AlbumViewPager hands this view its touches: DOWN, MOVE and UP only, so a zoom starts on the
 * first MOVE that carries two pointers.
 */
public class ImageViewer extends View {
	private static final float MAX_ZOOM = 4.0f;

	private Bitmap mBitmap;
	private Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	/** Zoom over the fitted size, at least 1. */
	private float mZoom = 1.0f;
	/** Where the image's top-left corner lies in the view. */
	private float mLeft, mTop;

	private int mLastPointerCount;
	private float mLastX, mLastY;
	private float mStartDistance;
	private float mStartZoom;

	public ImageViewer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Shows bitmap fitted and centred; null shows nothing. */
	public void setBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
		resetImageState();
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	/** Back to the fitted, centred image. */
	public void resetImageState() {
		mZoom = 1.0f;
		mLeft = (getWidth() - getImageWidth()) / 2;
		mTop = (getHeight() - getImageHeight()) / 2;
		invalidate();
	}

	/** Distance from the view's left edge to the image's; negative when the image reaches past it. */
	public float getImageLeftPadding() {
		return mLeft;
	}

	/** Distance from the image's right edge to the view's; negative when the image reaches past it. */
	public float getImageRightPadding() {
		return getWidth() - (mLeft + getImageWidth());
	}

	private float getFitScale() {
		if (mBitmap == null || mBitmap.getWidth() == 0 || mBitmap.getHeight() == 0) {
			return 0;
		}
		return Math.min((float) getWidth() / mBitmap.getWidth(), (float) getHeight() / mBitmap.getHeight());
	}

	private float getImageWidth() {
		return mBitmap == null ? 0 : mBitmap.getWidth() * getFitScale() * mZoom;
	}

	private float getImageHeight() {
		return mBitmap == null ? 0 : mBitmap.getHeight() * getFitScale() * mZoom;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resetImageState();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap == null || mBitmap.isRecycled()) {
			return;
		}
		float scale = getFitScale() * mZoom;
		canvas.save();
		canvas.translate(mLeft, mTop);
		canvas.scale(scale, scale);
		canvas.drawBitmap(mBitmap, 0, 0, mPaint);
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mBitmap == null) {
			return false;
		}
		int count = event.getPointerCount();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startGesture(event);
			break;
		case MotionEvent.ACTION_MOVE:
			if (count != mLastPointerCount) {
				// A finger came or went: the gesture goes on from here.
				startGesture(event);
			} else if (count > 1) {
				float distance = distance(event);
				if (mStartDistance > 0) {
					float focusX = (event.getX(0) + event.getX(1)) / 2;
					float focusY = (event.getY(0) + event.getY(1)) / 2;
					zoomTo(mStartZoom * distance / mStartDistance, focusX, focusY);
				}
			} else {
				mLeft += event.getX() - mLastX;
				mTop += event.getY() - mLastY;
				mLastX = event.getX();
				mLastY = event.getY();
				keepInBounds();
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastPointerCount = 0;
			break;
		}
		return true;
	}

	private void startGesture(MotionEvent event) {
		mLastPointerCount = event.getPointerCount();
		mLastX = event.getX();
		mLastY = event.getY();
		mStartZoom = mZoom;
		mStartDistance = mLastPointerCount > 1 ? distance(event) : 0;
	}

	private static float distance(MotionEvent event) {
		return MathUtils.getPointDistance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
	}

	/** Zooms about (focusX, focusY), which keeps its place on the image. */
	private void zoomTo(float zoom, float focusX, float focusY) {
		zoom = Math.max(1.0f, Math.min(MAX_ZOOM, zoom));
		float ratio = zoom / mZoom;
		mLeft = focusX - (focusX - mLeft) * ratio;
		mTop = focusY - (focusY - mTop) * ratio;
		mZoom = zoom;
		keepInBounds();
	}

	/**
	 * A side of the image smaller than the view is centred on it; a larger side may not leave a
	 * gap at either edge.
	 */
	private void keepInBounds() {
		mLeft = clamp(mLeft, getWidth(), getImageWidth());
		mTop = clamp(mTop, getHeight(), getImageHeight());
	}

	private static float clamp(float start, float viewSize, float imageSize) {
		if (imageSize <= viewSize) {
			return (viewSize - imageSize) / 2;
		}
		return Math.max(viewSize - imageSize, Math.min(0, start));
	}
}
