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
 * each stroke the listener hears which share of the card, 0 to 1, is uncovered.
 */
public class ScratchCard extends View {

	public interface OnScratchCardVisiableListener {
		public void OnScratchCardVisiable(float visiable);
	}

	private static final float STROKE_WIDTH_DP = 30;
	/** Every SAMPLE_STEP-th pixel in each direction is counted for the uncovered share. */
	private static final int SAMPLE_STEP = 4;

	private Drawable mCoverDrawable;
	private Bitmap mCover;
	private Canvas mCoverCanvas;
	private Paint mErasePaint;
	private Path mPath = new Path();
	private float mLastX, mLastY;
	private OnScratchCardVisiableListener mListener;

	public ScratchCard(Context context) {
		super(context);
		init(context);
	}

	public ScratchCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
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
			break;
		case MotionEvent.ACTION_MOVE:
			mPath.quadTo(mLastX, mLastY, (x + mLastX) / 2, (y + mLastY) / 2);
			break;
		case MotionEvent.ACTION_UP:
			mPath.lineTo(x, y);
			break;
		default:
			return true;
		}
		mLastX = x;
		mLastY = y;
		mCoverCanvas.drawPath(mPath, mErasePaint);
		invalidate();
		if (event.getActionMasked() == MotionEvent.ACTION_UP && mListener != null) {
			mListener.OnScratchCardVisiable(getUncoveredShare());
		}
		return true;
	}

	/** Share of the card whose cover is fully erased, counted on a grid of sample pixels. */
	private float getUncoveredShare() {
		int width = mCover.getWidth();
		int height = mCover.getHeight();
		int[] row = new int[width];
		int total = 0;
		int clear = 0;
		for (int y = 0; y < height; y += SAMPLE_STEP) {
			mCover.getPixels(row, 0, width, 0, y, width, 1);
			for (int x = 0; x < width; x += SAMPLE_STEP) {
				total++;
				if (Color.alpha(row[x]) == 0) {
					clear++;
				}
			}
		}
		return total > 0 ? (float) clear / total : 0;
	}
}
