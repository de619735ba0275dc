/*
 * A vertical LinearLayout stacks the header, the list or grid built by the subclass and a footer,
 * and hides the header by giving itself a top padding of minus the header's height. Touches pass
 * through onInterceptTouchEvent, which takes over a downward drag that starts at the content's
 * top, and then onTouchEvent, which scrolls the whole layout by half the finger's travel and moves
 * mState between the pull and release states. Every change into the resting, refreshing or
 * loading-more state goes through setState, which resets the scroll and redraws the header. The
 * scroll listener and gesture detector are set up once in init and drive the last-item and fling
 * callbacks.
 */
package com.arcsoft.show.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.arcsoft.show.R;

/**
 * A list or grid with a header that the user pulls down to refresh and a footer that shows while
 * the next page loads.
 * <p>
 * Pulling from the top of the content past the header's height and letting go shows the header
 * in its refreshing state and calls OnRefreshListener. setRefreshing() and setLoadingMore() show
 * the two busy states without calling any listener; isRefreshing() is true in both, and
 * onRefreshComplete() ends both. OnLastItemVisibleListener is called once each time the last item
 * comes into view, and again when items were added. OnFlingListener reports each vertical fling
 * over the view, bUp being true when the finger moves up.
 */
public abstract class PullToRefreshBase<T extends AbsListView> extends LinearLayout {

	public static interface OnRefreshListener {
		public void onRefresh();
	}

	public static interface OnLastItemVisibleListener {
		public void onLastItemVisible();
	}

	public static interface OnFlingListener {
		public void onFling(boolean bUp);
	}

	/**
	 * Divides the finger's travel: a 200-pixel drag scrolls the header 100 pixels into view.
	 */
	private static final float FRICTION = 2.0f;

	/**
	 * Only the pull and release states leave the layout scrolled; setState resets the scroll for
	 * every other state.
	 */
	private static final int STATE_RESET = 0;
	private static final int STATE_PULL_TO_REFRESH = 1;
	private static final int STATE_RELEASE_TO_REFRESH = 2;
	private static final int STATE_REFRESHING = 3;
	private static final int STATE_LOADING_MORE = 4;

	private int mState = STATE_RESET;
	private T mRefreshableView;
	private View mHeader;
	private ImageView mHeaderImage;
	private View mHeaderProgress;
	private TextView mHeaderText;
	private View mFooter;
	/**
	 * Measured once in init. It is both the hidden header's negative padding and the pull distance
	 * at which letting go starts a refresh.
	 */
	private int mHeaderHeight;

	private int mTouchSlop;
	/**
	 * The Y of the last ACTION_DOWN, set by both touch handlers; every drag distance is measured
	 * from it.
	 */
	private float mInitialY;
	private boolean mIsBeingDragged;
	private GestureDetector mGestureDetector;
	/**
	 * The item count at which the last-item listener last fired, or -1 while the last item is out
	 * of view. The listener therefore fires once per count while the last item stays visible.
	 */
	private int mLastNotifiedCount = -1;

	private OnRefreshListener mOnRefreshListener;
	private OnLastItemVisibleListener mOnLastItemVisibleListener;
	private OnFlingListener mOnFlingListener;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	/** Builds the list or grid; attrs are the ones this view was inflated with. */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/**
	 * Children are added in their on-screen order, header, content, footer, because a vertical
	 * LinearLayout lays them out in the order of addView.
	 */
	private void init(Context context, AttributeSet attrs) {
		setOrientation(LinearLayout.VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		LayoutInflater inflater = LayoutInflater.from(context);

		mHeader = inflater.inflate(R.layout.pull_to_refresh_header, this, false);
		mHeaderImage = (ImageView) mHeader.findViewById(R.id.pull_to_refresh_image);
		mHeaderProgress = mHeader.findViewById(R.id.pull_to_refresh_progress);
		mHeaderText = (TextView) mHeader.findViewById(R.id.pull_to_refresh_text);
		mHeaderImage.setImageResource(R.drawable.pulltorefresh_down_arrow);
		addView(mHeader);

		mRefreshableView = createRefreshableView(context, attrs);
		// Height 0 with weight 1 lets the content take all the height the header and footer leave.
		addView(mRefreshableView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));

		// The footer reuses the header layout but shows only its spinner and the loading label.
		mFooter = inflater.inflate(R.layout.pull_to_refresh_header, this, false);
		mFooter.findViewById(R.id.pull_to_refresh_image).setVisibility(View.GONE);
		mFooter.findViewById(R.id.pull_to_refresh_progress).setVisibility(View.VISIBLE);
		((TextView) mFooter.findViewById(R.id.pull_to_refresh_text)).setText(R.string.pull_to_refresh_loading_label);
		mFooter.setVisibility(View.GONE);
		addView(mFooter);

		// Attributes are read only after all three views exist, because the header background and
		// text colour are applied to both header and footer.
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PullToRefresh);
			if (a.hasValue(R.styleable.PullToRefresh_adapterViewBackground)) {
				Drawable background = a.getDrawable(R.styleable.PullToRefresh_adapterViewBackground);
				if (background != null) {
					mRefreshableView.setBackgroundDrawable(background);
				}
			}
			if (a.hasValue(R.styleable.PullToRefresh_headerBackground)) {
				Drawable background = a.getDrawable(R.styleable.PullToRefresh_headerBackground);
				if (background != null) {
					mHeader.setBackgroundDrawable(background);
					mFooter.setBackgroundDrawable(background);
				}
			}
			if (a.hasValue(R.styleable.PullToRefresh_headerTextColor)) {
				int color = a.getColor(R.styleable.PullToRefresh_headerTextColor, 0xFF000000);
				mHeaderText.setTextColor(color);
				((TextView) mFooter.findViewById(R.id.pull_to_refresh_text)).setTextColor(color);
			}
			a.recycle();
		}

		// Measured before any layout pass so that updateHeader, called next, already knows how far
		// to push the header up.
		mHeader.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mHeaderHeight = mHeader.getMeasuredHeight();
		updateHeader();

		mRefreshableView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// With 20 items, first visible 15 and 5 visible, 15 + 5 >= 20, so the last item
				// counts as visible; an empty list never does.
				boolean lastVisible = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
				if (!lastVisible) {
					mLastNotifiedCount = -1;
				} else if (totalItemCount != mLastNotifiedCount) {
					mLastNotifiedCount = totalItemCount;
					if (mOnLastItemVisibleListener != null) {
						mOnLastItemVisibleListener.onLastItemVisible();
					}
				}
			}
		});

		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Only mostly vertical flings are reported, and a negative Y velocity means the
				// finger moves up. Returning false leaves the events to normal touch handling.
				if (mOnFlingListener != null && Math.abs(velocityY) > Math.abs(velocityX)) {
					mOnFlingListener.onFling(velocityY < 0);
				}
				return false;
			}
		});
	}

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	public void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
		mOnLastItemVisibleListener = listener;
	}

	public void setOnFlingListener(OnFlingListener listener) {
		mOnFlingListener = listener;
	}

	public boolean isRefreshing() {
		return mState == STATE_REFRESHING || mState == STATE_LOADING_MORE;
	}

	/** Shows the header in its refreshing state. No listener is called. */
	public void setRefreshing() {
		setState(STATE_REFRESHING);
	}

	/** Shows the footer while the next page loads. No listener is called. */
	public void setLoadingMore() {
		setState(STATE_LOADING_MORE);
	}

	/** Ends refreshing and loading more alike. */
	public void onRefreshComplete() {
		setState(STATE_RESET);
	}

	private void setState(int state) {
		mState = state;
		mFooter.setVisibility(state == STATE_LOADING_MORE ? View.VISIBLE : View.GONE);
		// During a pull the scroll offset follows the finger, so it must not be reset here.
		if (state != STATE_PULL_TO_REFRESH && state != STATE_RELEASE_TO_REFRESH) {
			scrollTo(0, 0);
		}
		updateHeader();
	}

	/** The header sits above the top edge except while refreshing; a pull scrolls it into view. */
	private void updateHeader() {
		// Padding 0 brings the header into view at rest only while refreshing; any other state,
		// loading more included, pushes it up by its own height so that only a pull shows it.
		setPadding(getPaddingLeft(), mState == STATE_REFRESHING ? 0 : -mHeaderHeight,
				getPaddingRight(), getPaddingBottom());
		boolean refreshing = mState == STATE_REFRESHING;
		mHeaderProgress.setVisibility(refreshing ? View.VISIBLE : View.GONE);
		mHeaderImage.setVisibility(refreshing ? View.GONE : View.VISIBLE);
		// The arrow turns to point up once letting go would refresh.
		mHeaderImage.setRotation(mState == STATE_RELEASE_TO_REFRESH ? 180 : 0);
		if (refreshing) {
			mHeaderText.setText(R.string.pull_to_refresh_refreshing_label);
		} else if (mState == STATE_RELEASE_TO_REFRESH) {
			mHeaderText.setText(R.string.pull_to_refresh_release_label);
		} else {
			mHeaderText.setText(R.string.pull_to_refresh_pull_label);
		}
	}

	/** True when the content is scrolled to its very top. */
	private boolean isReadyForPull() {
		// An empty adapter, or a list with no laid-out rows yet, counts as being at the top, so it
		// can still be pulled.
		if (mRefreshableView.getCount() == 0 || mRefreshableView.getChildCount() == 0) {
			return true;
		}
		// Measuring against the list's top padding means a first row that rests just below that
		// padding still counts as at the top.
		return mRefreshableView.getFirstVisiblePosition() == 0
				&& mRefreshableView.getChildAt(0).getTop() >= mRefreshableView.getPaddingTop();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The detector sees every event, including ones a child consumes, so flings over the list
		// are reported too; its result is ignored.
		mGestureDetector.onTouchEvent(event);
		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// While busy no drag starts, and events go on to the content.
		if (isRefreshing()) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mInitialY = event.getY();
			mIsBeingDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Only a downward move past the touch slop that starts at the content's top takes the
			// gesture from the content; from then on the remaining events come to onTouchEvent.
			if (!mIsBeingDragged && event.getY() - mInitialY > mTouchSlop && isReadyForPull()) {
				mIsBeingDragged = true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsBeingDragged = false;
			break;
		}
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isRefreshing()) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mInitialY = event.getY();
			// A down that reaches here, because no child took it, is kept only when a pull could
			// start, so that the later moves arrive.
			return isReadyForPull();
		case MotionEvent.ACTION_MOVE:
			// mIsBeingDragged is already true when onInterceptTouchEvent took the gesture;
			// otherwise the same slop and top checks run here.
			if (mIsBeingDragged || (event.getY() - mInitialY > mTouchSlop && isReadyForPull())) {
				mIsBeingDragged = true;
				// A finger above its starting point clamps to 0. With a 60-pixel header, a
				// 130-pixel drag gives pull 65, a scroll of -65 and the release state, while a
				// 100-pixel drag gives 50 and the pull state.
				int pull = (int) (Math.max(0, event.getY() - mInitialY) / FRICTION);
				scrollTo(0, -pull);
				int state = pull >= mHeaderHeight ? STATE_RELEASE_TO_REFRESH : STATE_PULL_TO_REFRESH;
				// The header is redrawn only when the state changes, not on every move.
				if (state != mState) {
					mState = state;
					updateHeader();
				}
				return true;
			}
			return false;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mIsBeingDragged) {
				mIsBeingDragged = false;
				// A cancel never refreshes, even past the threshold.
				if (mState == STATE_RELEASE_TO_REFRESH && event.getActionMasked() == MotionEvent.ACTION_UP) {
					// setState runs before the listener, so the listener sees isRefreshing() true
					// and may call onRefreshComplete straight away.
					setState(STATE_REFRESHING);
					if (mOnRefreshListener != null) {
						mOnRefreshListener.onRefresh();
					}
				} else {
					setState(STATE_RESET);
				}
				return true;
			}
			return false;
		}
		return false;
	}
}
