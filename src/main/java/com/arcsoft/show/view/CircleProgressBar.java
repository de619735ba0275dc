package com.arcsoft.show.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring whose arc, from the top clockwise, covers progress percent of the circle. The progress
 * may be set from any thread.
 */
public class CircleProgressBar extends View {
	private static final int TRACK_COLOR = 0x33FFFFFF;
	private static final int PROGRESS_COLOR = 0xFFFF5A8C;

	private volatile int mProgress;
	private Paint mTrackPaint;
	private Paint mProgressPaint;
	private RectF mOval = new RectF();

	public CircleProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTrackPaint.setStyle(Paint.Style.STROKE);
		mTrackPaint.setColor(TRACK_COLOR);
		mProgressPaint = new Paint(mTrackPaint);
		mProgressPaint.setColor(PROGRESS_COLOR);
		mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	/** Progress from 0 to 100; values outside are held at the bounds. */
	public void setProgressNotInUiThread(int progress) {
		mProgress = Math.max(0, Math.min(100, progress));
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int size = Math.min(getWidth(), getHeight());
		if (size <= 0) {
			return;
		}
		float stroke = size / 12f;
		mTrackPaint.setStrokeWidth(stroke);
		mProgressPaint.setStrokeWidth(stroke);
		float left = (getWidth() - size) / 2f + stroke / 2;
		float top = (getHeight() - size) / 2f + stroke / 2;
		mOval.set(left, top, left + size - stroke, top + size - stroke);
		canvas.drawOval(mOval, mTrackPaint);
		canvas.drawArc(mOval, -90, 360f * mProgress / 100, false, mProgressPaint);
	}
}
