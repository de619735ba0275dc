package com.arcsoft.show.view.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.arcsoft.show.R;

import java.util.LinkedList;
import java.util.List;

/**
 * A vertical picker wheel: five items are visible and the middle one is the current item. The
 * user drags or flings the items; on release the nearest item settles in the middle. Every change
 * of the current item, by the user or by setCurrentItem, calls the changing listeners at once.
 * Cyclic wheels wrap around at both ends.
 */
public class WheelView extends View {
	private static final int VISIBLE_ITEMS = 5;
	private static final float TEXT_SIZE_DP = 18;
	private static final int ITEM_COLOR = 0xFF777777;
	private static final int VALUE_COLOR = 0xFF000000;

	private WheelAdapter mAdapter;
	private int mCurrentItem;
	private boolean mCyclic;
	private List<OnWheelChangedListener> mChangingListeners = new LinkedList<OnWheelChangedListener>();

	private Paint mItemPaint;
	private Paint mValuePaint;
	private Drawable mBackground;
	private Drawable mCenter;
	private int mItemHeight;
	private int mSidePadding;

	/** How far the items are dragged from rest, in pixels; positive moves earlier items in. */
	private float mScrollOffset;
	private float mLastY;
	private int mLastScrollerY;
	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mMinFlingVelocity;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		mItemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mItemPaint.setTextSize(TEXT_SIZE_DP * density);
		mItemPaint.setTextAlign(Paint.Align.CENTER);
		mItemPaint.setColor(ITEM_COLOR);
		mValuePaint = new Paint(mItemPaint);
		mValuePaint.setColor(VALUE_COLOR);
		mValuePaint.setFakeBoldText(true);
		mItemHeight = (int) (TEXT_SIZE_DP * density * 2);
		mSidePadding = (int) (10 * density);
		mBackground = context.getResources().getDrawable(R.drawable.wheel_bg);
		mCenter = context.getResources().getDrawable(R.drawable.wheel_val);
		mScroller = new Scroller(context);
		mMinFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
	}

	public WheelAdapter getAdapter() {
		return mAdapter;
	}

	/** A current item past the new end moves to the last item. */
	public void setAdapter(WheelAdapter adapter) {
		mAdapter = adapter;
		int count = getItemsCount();
		if (mCurrentItem >= count) {
			mCurrentItem = Math.max(count - 1, 0);
		}
		mScrollOffset = 0;
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		mCyclic = cyclic;
		invalidate();
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	/** An index out of range wraps around on a cyclic wheel and is ignored otherwise. */
	public void setCurrentItem(int index) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		if (index < 0 || index >= count) {
			if (!mCyclic) {
				return;
			}
			index = ((index % count) + count) % count;
		}
		if (index != mCurrentItem) {
			int old = mCurrentItem;
			mCurrentItem = index;
			invalidate();
			for (OnWheelChangedListener listener : mChangingListeners) {
				listener.onChanged(this, old, index);
			}
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		mChangingListeners.add(listener);
	}

	private int getItemsCount() {
		return mAdapter != null ? mAdapter.getItemsCount() : 0;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0;
		for (int i = 0; i < getItemsCount(); i++) {
			String item = mAdapter.getItem(i);
			if (item != null) {
				width = Math.max(width, (int) Math.ceil(mValuePaint.measureText(item)));
			}
		}
		width += 2 * mSidePadding + getPaddingLeft() + getPaddingRight();
		int height = mItemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		mBackground.setBounds(0, 0, width, height);
		mBackground.draw(canvas);

		int count = getItemsCount();
		float centerY = height / 2f;
		// The band marks the current item under its text.
		mCenter.setBounds(0, (int) (centerY - mItemHeight / 2f), width, (int) (centerY + mItemHeight / 2f));
		mCenter.draw(canvas);
		if (count > 0) {
			float textOffset = -(mItemPaint.ascent() + mItemPaint.descent()) / 2;
			int half = VISIBLE_ITEMS / 2 + 1;
			for (int i = -half; i <= half; i++) {
				int index = mCurrentItem + i;
				if (index < 0 || index >= count) {
					if (!mCyclic) {
						continue;
					}
					index = ((index % count) + count) % count;
				}
				String item = mAdapter.getItem(index);
				if (item == null) {
					continue;
				}
				float y = centerY + i * mItemHeight + mScrollOffset;
				Paint paint = Math.abs(y - centerY) < mItemHeight / 2f ? mValuePaint : mItemPaint;
				canvas.drawText(item, width / 2f, y + textOffset, paint);
			}
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getItemsCount() == 0) {
			return false;
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mScroller.forceFinished(true);
			mLastY = event.getY();
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			doScroll(event.getY() - mLastY);
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			int velocity = (int) mVelocityTracker.getYVelocity();
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(velocity) > mMinFlingVelocity) {
				mLastScrollerY = 0;
				mScroller.fling(0, 0, 0, velocity, 0, 0, -mItemHeight * 100, mItemHeight * 100);
				invalidate();
			} else {
				justify();
			}
			break;
		}
		return true;
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			int y = mScroller.getCurrY();
			doScroll(y - mLastScrollerY);
			mLastScrollerY = y;
			if (mScroller.isFinished()) {
				justify();
			} else {
				invalidate();
			}
		}
	}

	/** Moves the items by delta pixels, stepping the current item each whole item height. */
	private void doScroll(float delta) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		mScrollOffset += delta;
		int steps = (int) (mScrollOffset / mItemHeight);
		int target = mCurrentItem - steps;
		if (mCyclic) {
			target = ((target % count) + count) % count;
		} else if (target < 0) {
			steps = mCurrentItem;
			target = 0;
		} else if (target >= count) {
			steps = mCurrentItem - count + 1;
			target = count - 1;
		}
		mScrollOffset -= steps * mItemHeight;
		// At the ends of a plain wheel the items go no further than one item past the end.
		if (Math.abs(mScrollOffset) > mItemHeight) {
			mScrollOffset = Math.signum(mScrollOffset) * mItemHeight;
		}
		setCurrentItem(target);
		invalidate();
	}

	/** Settles the nearest item in the middle. */
	private void justify() {
		if (mScrollOffset > mItemHeight / 2f) {
			setCurrentItem(mCurrentItem - 1);
		} else if (mScrollOffset < -mItemHeight / 2f) {
			setCurrentItem(mCurrentItem + 1);
		}
		mScrollOffset = 0;
		invalidate();
	}
}
