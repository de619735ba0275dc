/*
 * Draws the grid from one pixel scroll offset in content coordinates, which touch scrolling,
 * scrollTo and scrollToImage all set through the clamping scrollTo(int, int). onLayout derives the
 * square cell size from the width, and row geometry comes from getRowTop and getBlockHeight.
 * onDraw paints only the visible rows: a cached bitmap if there is one, otherwise a grey cell and
 * a single loader request whose result fills the cache and redraws. setImageList and stop empty
 * the cache and the request set, so start must come after setImageList and setLoader.
 */
package com.arcsoft.show.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.LruCache;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.arcsoft.show.R;
import com.arcsoft.show.photopicker.IImage;
import com.arcsoft.show.photopicker.IImageList;
import com.arcsoft.show.photopicker.ImageLoader;

import java.util.HashSet;

/**
 * A vertically scrolling grid of the thumbnails of an IImageList, lineGrid cells a row (default 4)
 * with spacing between them and startPadding/endPadding above and below. It draws only while
 * started, loads thumbnails through the ImageLoader, and tells its Listener of taps, scrolling
 * (in rows) and each layout.
 */
public class GridViewSpecial extends View {

	public interface Listener {
		void onImageTapped(int index);

		/** orientation 0 is vertical, the only one this grid scrolls in */
		void onLayoutComplete(boolean changed, int orientation);

		/** position in rows from the top */
		void onScroll(float position);
	}

	private Listener mListener;
	private IImageList mImageList;
	private ImageLoader mLoader;
	private boolean mRunning;
	/**
	 * -1 highlights no cell; any other index in view gets a translucent overlay in onDraw.
	 */
	private int mPressedIndex = -1;
	private final int mColumns;
	private final int mSpacing;
	private final int mStartPadding;
	private final int mEndPadding;
	private int mCellSize;
	/**
	 * Keyed by cell index; without sizeOf overridden it holds at most 64 bitmaps.
	 */
	private final LruCache<Integer, Bitmap> mCache = new LruCache<Integer, Bitmap>(64);
	/**
	 * Indexes already handed to the loader, so that redrawing a grey cell does not request it
	 * again on every frame.
	 */
	private final HashSet<Integer> mRequested = new HashSet<Integer>();
	private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint mFillPaint = new Paint();
	private final GestureDetector mGestureDetector;

	public GridViewSpecial(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GridViewSpecial);
		mStartPadding = a.getDimensionPixelSize(R.styleable.GridViewSpecial_startPadding, 0);
		mEndPadding = a.getDimensionPixelSize(R.styleable.GridViewSpecial_endPadding, 0);
		mSpacing = a.getDimensionPixelSize(R.styleable.GridViewSpecial_spacing, 4);
		// At least one column, so the divisions by mColumns below never divide by zero.
		mColumns = Math.max(1, a.getInt(R.styleable.GridViewSpecial_lineGrid, 4));
		a.recycle();
		setFocusable(true);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true lets the detector receive the rest of the gesture, without which
				// taps and scrolls would never be reported.
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Event coordinates are relative to the view; adding the scroll offset gives the
				// content coordinates indexAt expects.
				int index = indexAt(e.getX(), e.getY() + getScrollY());
				if (index >= 0 && mListener != null) {
					mListener.onImageTapped(index);
				}
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// dy is the previous position minus the current one, so the content follows the
				// finger; scrollBy ends in the clamping scrollTo(int, int).
				scrollBy(0, (int) dy);
				return true;
			}
		});
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	public void setImageList(IImageList list) {
		mImageList = list;
		mCache.evictAll();
		mRequested.clear();
	}

	public void setLoader(ImageLoader loader) {
		mLoader = loader;
	}

	public void start() {
		mRunning = true;
		requestLayout();
		invalidate();
	}

	public void stop() {
		mRunning = false;
		mCache.evictAll();
		mRequested.clear();
	}

	public void setPressedIndex(int index) {
		mPressedIndex = index;
		invalidate();
	}

	public void scrollTo(float position) {
		// position is in rows: 2.5 rows with a block height of 104 scrolls to 260 pixels.
		scrollTo(0, Math.round(position * getBlockHeight()));
	}

	/**
	 * Scrolls just enough to show the row of index whole.
	 */
	public void scrollToImage(int index) {
		int top = getRowTop(index / mColumns);
		if (top < getScrollY()) {
			scrollTo(0, top);
		} else if (top + mCellSize > getScrollY() + getHeight()) {
			scrollTo(0, top + mCellSize - getHeight());
		}
	}

	@Override
	public void scrollTo(int x, int y) {
		// Keeps the offset between 0 and getMaxScroll(), with no horizontal scroll.
		super.scrollTo(0, Math.max(0, Math.min(y, getMaxScroll())));
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// The block height is 0 before the first layout when spacing is 0, and dividing by it
		// would give infinity or NaN.
		if (mListener != null && getBlockHeight() > 0) {
			mListener.onScroll(t * 1f / getBlockHeight());
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Width 420, spacing 4, 4 columns: (420 - 5 * 4) / 4 = 100-pixel cells, so each block is
		// 104.
		mCellSize = Math.max(1, (getWidth() - mSpacing * (mColumns + 1)) / mColumns);
		// A new size changes the maximum scroll, so the current offset is clamped again.
		scrollTo(0, getScrollY());
		if (mRunning && mListener != null) {
			mListener.onLayoutComplete(changed, 0);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	private int getBlockHeight() {
		return mCellSize + mSpacing;
	}

	private int getRowTop(int row) {
		// Start padding 10, spacing 4, cells 100: row 2 starts at 10 + 4 + 2 * 104 = 222.
		return mStartPadding + mSpacing + row * getBlockHeight();
	}

	private int getCount() {
		return mImageList == null ? 0 : mImageList.getCount();
	}

	private int getMaxScroll() {
		// Rows round up: 10 images in 4 columns make 3 rows, and getRowTop(3) is the spacing below
		// the last row.
		int rows = (getCount() + mColumns - 1) / mColumns;
		return Math.max(0, getRowTop(rows) + mEndPadding - getHeight());
	}

	/**
	 * The index of the cell at content point (x, y), or -1 for spacing or past the end.
	 */
	private int indexAt(float x, float y) {
		int col = (int) ((x - mSpacing) / getBlockHeight());
		// Floor rather than a cast, so a point just above the first row gives row -1 and not 0.
		int row = (int) Math.floor((y - getRowTop(0)) / getBlockHeight());
		if (col < 0 || col >= mColumns || row < 0 || x - mSpacing - col * getBlockHeight() >= mCellSize
				|| y - getRowTop(row) >= mCellSize) {
			return -1;
		}
		int index = row * mColumns + col;
		return index < getCount() ? index : -1;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!mRunning || getCount() == 0) {
			return;
		}
		// lastRow may lie past the last row; the loop bound limits drawing to existing indexes.
		int firstRow = Math.max(0, (getScrollY() - getRowTop(0)) / getBlockHeight());
		int lastRow = (getScrollY() + getHeight() - getRowTop(0)) / getBlockHeight();
		Rect dst = new Rect();
		for (int index = firstRow * mColumns; index < Math.min(getCount(), (lastRow + 1) * mColumns); index++) {
			int left = mSpacing + (index % mColumns) * getBlockHeight();
			int top = getRowTop(index / mColumns);
			dst.set(left, top, left + mCellSize, top + mCellSize);
			Bitmap b = mCache.get(index);
			if (b != null) {
				// centre crop
				int side = Math.min(b.getWidth(), b.getHeight());
				// A 200x100 bitmap gives side 100 and sx 50, so its middle square is drawn.
				int sx = (b.getWidth() - side) / 2, sy = (b.getHeight() - side) / 2;
				canvas.drawBitmap(b, new Rect(sx, sy, sx + side, sy + side), dst, mBitmapPaint);
			} else {
				mFillPaint.setColor(Color.DKGRAY);
				canvas.drawRect(dst, mFillPaint);
				requestThumbnail(index);
			}
			if (index == mPressedIndex) {
				mFillPaint.setColor(0x6033B5E5);
				canvas.drawRect(dst, mFillPaint);
			}
		}
	}

	private void requestThumbnail(final int index) {
		if (mLoader == null || mRequested.contains(index)) {
			return;
		}
		IImage image = mImageList.getImageAt(index);
		if (image == null) {
			return;
		}
		mRequested.add(index);
		// Kept so the callback can tell whether setImageList replaced the list meanwhile.
		final IImageList list = mImageList;
		mLoader.getBitmap(image, new ImageLoader.LoadedCallback() {
			@Override
			public void run(Bitmap result) {
				// A thumbnail of a list that was replaced or stopped meanwhile is dropped.
				if (list == mImageList && mRunning && result != null) {
					mCache.put(index, result);
					invalidate();
				}
			}
		});
	}
}
