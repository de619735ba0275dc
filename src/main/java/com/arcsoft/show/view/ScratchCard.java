package com.arcsoft.show.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A cover laid over the views beneath it: finger strokes erase the cover where they pass. After
 * each stroke the listener hears which share of the card, 0 to 1, is uncovered. That share is
 * counted on a grid of sample points that each stroke segment clears within half the stroke
 * width, so it follows the strokes themselves, not how the cover happens to be rendered.
 */
public class ScratchCard extends View {

	public interface OnScratchCardVisiableListener {
		public void OnScratchCardVisiable(float visiable);
	}

	private static final float STROKE_WIDTH_DP = 30;
	/** Sample points lie SAMPLE_STEP pixels apart in each direction. */
	private static final int SAMPLE_STEP = 4;

	private Drawable mCoverDrawable;
	private Bitmap mCover;
	private Canvas mCoverCanvas;
	private Paint mErasePaint;
	/** The sample points, row by row; true once a stroke has cleared that point. */
	private boolean[] mCleared;
	private int mColumns;
	private Path mPath = new Path();
	private float mLastX, mLastY;
	private OnScratchCardVisiableListener mListener;

	public ScratchCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		mErasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mErasePaint.setColor(Color.TRANSPARENT);
		mErasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		mErasePaint.setStyle(Paint.Style.STROKE);
		mErasePaint.setStrokeJoin(Paint.Join.ROUND);
		mErasePaint.setStrokeCap(Paint.Cap.ROUND);
		mErasePaint.setStrokeWidth(STROKE_WIDTH_DP * context.getResources().getDisplayMetrics().density);
	}

	/** The cover, stretched over the whole card; setting it covers the card again. */
	public void setScratchDrawable(Drawable cover) {
		mCoverDrawable = cover;
		buildCover(getWidth(), getHeight());
	}

	public void setOnScratchCardVisiableListener(OnScratchCardVisiableListener listener) {
		mListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		buildCover(w, h);
	}

	private void buildCover(int width, int height) {
		mCover = null;
		mCoverCanvas = null;
		mColumns = (width + SAMPLE_STEP - 1) / SAMPLE_STEP;
		mCleared = new boolean[mColumns * ((height + SAMPLE_STEP - 1) / SAMPLE_STEP)];
		if (width > 0 && height > 0 && mCoverDrawable != null) {
			mCover = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			mCoverCanvas = new Canvas(mCover);
			mCoverDrawable.setBounds(0, 0, width, height);
			mCoverDrawable.draw(mCoverCanvas);
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mCover != null) {
			canvas.drawBitmap(mCover, 0, 0, null);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mCoverCanvas == null) {
			return false;
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mPath.reset();
			mPath.moveTo(x, y);
			// A tap without moving still clears a dot.
			mPath.lineTo(x + 0.1f, y);
			mLastX = x;
			mLastY = y;
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			mPath.lineTo(x, y);
			break;
		default:
			return true;
		}
		clear(mLastX, mLastY, x, y);
		mLastX = x;
		mLastY = y;
		mCoverCanvas.drawPath(mPath, mErasePaint);
		invalidate();
		if (event.getActionMasked() == MotionEvent.ACTION_UP && mListener != null) {
			mListener.OnScratchCardVisiable(getUncoveredShare());
		}
		return true;
	}

	/** Marks the sample points within half the stroke width of the segment (x0,y0)-(x1,y1). */
	private void clear(float x0, float y0, float x1, float y1) {
		float r = mErasePaint.getStrokeWidth() / 2;
		float dx = x1 - x0, dy = y1 - y0;
		float length2 = dx * dx + dy * dy;
		int rows = mCleared.length / mColumns;
		int left = Math.max(0, (int) ((Math.min(x0, x1) - r) / SAMPLE_STEP));
		int right = Math.min(mColumns - 1, (int) ((Math.max(x0, x1) + r) / SAMPLE_STEP));
		int top = Math.max(0, (int) ((Math.min(y0, y1) - r) / SAMPLE_STEP));
		int bottom = Math.min(rows - 1, (int) ((Math.max(y0, y1) + r) / SAMPLE_STEP));
		for (int row = top; row <= bottom; row++) {
			for (int col = left; col <= right; col++) {
				float px = col * SAMPLE_STEP, py = row * SAMPLE_STEP;
				// the nearest point of the segment to the sample point
				float t = length2 == 0 ? 0 : Math.max(0, Math.min(1, ((px - x0) * dx + (py - y0) * dy) / length2));
				float ex = x0 + t * dx - px, ey = y0 + t * dy - py;
				if (ex * ex + ey * ey <= r * r) {
					mCleared[row * mColumns + col] = true;
				}
			}
		}
	}

	/** Share of the sample points that strokes have cleared. */
	private float getUncoveredShare() {
		int clear = 0;
		for (boolean cleared : mCleared) {
			if (cleared) {
				clear++;
			}
		}
		return mCleared.length > 0 ? (float) clear / mCleared.length : 0;
	}
}
