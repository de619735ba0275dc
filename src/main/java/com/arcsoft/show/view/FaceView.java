package com.arcsoft.show.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.arcsoft.show.R;

/**
 * Shows a face bitmap fitted into the view (attribute FitImage, default true) on the Background
 * colour, and lets MyGestureDetector pan and zoom it.
 */
public class FaceView extends View {
	private static final float MAX_ZOOM = 4f;

	private Bitmap mBitmap;
	private final Matrix mUserMatrix = new Matrix();
	private final Matrix mDrawMatrix = new Matrix();
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final int mBackground;
	private final boolean mFitImage;

	public FaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FaceView);
		mBackground = a.getColor(R.styleable.FaceView_Background, Color.BLACK);
		mFitImage = a.getBoolean(R.styleable.FaceView_FitImage, true);
		a.recycle();
	}

	/**
	 * Shows bitmap (null shows none) and keeps the pan and zoom, so a processed copy of the same
	 * picture takes the place of the old one.
	 */
	public void setFaceBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
		invalidate();
	}

	/**
	 * Shows a different picture and drops the pan and zoom.
	 */
	public void resetFaceBitmap(Bitmap bitmap) {
		mUserMatrix.reset();
		setFaceBitmap(bitmap);
	}

	public void translate(float dx, float dy) {
		mUserMatrix.postTranslate(dx, dy);
		invalidate();
	}

	/**
	 * Zooms by factor about (px, py) in view coordinates, between 1x and MAX_ZOOM.
	 */
	public void zoom(float factor, float px, float py) {
		float[] v = new float[9];
		mUserMatrix.getValues(v);
		float current = v[Matrix.MSCALE_X];
		float target = Math.max(1f, Math.min(MAX_ZOOM, current * factor));
		mUserMatrix.postScale(target / current, target / current, px, py);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(mBackground);
		if (mBitmap == null || mBitmap.isRecycled()) {
			return;
		}
		mDrawMatrix.reset();
		if (mFitImage) {
			float scale = Math.min(getWidth() * 1f / mBitmap.getWidth(), getHeight() * 1f / mBitmap.getHeight());
			mDrawMatrix.postScale(scale, scale);
			mDrawMatrix.postTranslate((getWidth() - mBitmap.getWidth() * scale) / 2,
					(getHeight() - mBitmap.getHeight() * scale) / 2);
		}
		mDrawMatrix.postConcat(mUserMatrix);
		canvas.drawBitmap(mBitmap, mDrawMatrix, mPaint);
	}
}
