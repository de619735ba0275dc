/*
 * Drives a search bar whose views are found by id inside a given root view, and reports searches
 * to an OnSearchListener. Tapping the input narrows its background and reveals the cancel and
 * clear controls and a cover view. Cancel or the cover restores the full width and empties the
 * text. Submitting a non-blank query hides the cover and the keyboard. showSearchBar and
 * hideSearchBar separately slide main_container by the bar's height, using margins plus a 300 ms
 * TranslateAnimation, and flags keep each pair of calls alternating.
 */
package com.arcsoft.show.view;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SearchBarController {
    /**
     * Root view in which every id is looked up, both in the constructor and on each call, so it
     * must contain all the ids used here.
     */
    private View mView;
    private View mSearchbar;
    private OnSearchListener mListener;
    private EditText mSearchInput;
    private String mLastText;
    private Activity mActivity;
    /**
     * Starts true, so a showSearchBar call made before any hideSearchBar returns at once.
     */
    private boolean mIsSearchBarShown = true;
    /**
     * Set when a show or hide animation starts and cleared when it ends; showSearchBar and
     * hideSearchBar return early while it is true.
     */
    private boolean mIsPlayingAnimation = false;
    private boolean mIsSearchBarReduced = false;
    /**
     * Set by a submitted search; the next click on the input only clears it instead of narrowing
     * the bar.
     */
    private boolean mIsActionSearch;
    /**
     * Pixels that reduceSearchBar added to the background's right margin; expandSearchBar
     * subtracts the same amount.
     */
    private int mReducedMargin;

    public SearchBarController(Activity activity, View view,
            OnSearchListener l) {
        mActivity = activity;
        mView = view;
        mListener = l;
        mSearchbar = mView.findViewById(com.arcsoft.show.R.id.search_bar);
        mSearchInput = (EditText) mView.findViewById(com.arcsoft.show.R.id.search_bar_input);
        mSearchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                // Only IME_ACTION_UNSPECIFIED starts a search; any other action id, such as
                // IME_ACTION_SEARCH, falls to default and does nothing.
                switch (actionId) {
                case EditorInfo.IME_ACTION_UNSPECIFIED:
                    String input = mSearchInput.getText().toString().trim();
                    // The input is trimmed first, so empty or whitespace-only text starts no
                    // search and leaves the cover and the keyboard as they are.
                    if (!"".equals(input)) {
                        if (mListener != null) {
                            mListener.onStartSearch(input);
                        }
                        mIsActionSearch = true;
                        // Only the cover is hidden here; the bar stays narrow with cancel and
                        // clear shown, because mIsSearchBarReduced is not changed.
                        mView.findViewById(com.arcsoft.show.R.id.view_cover).setVisibility(View.GONE);
                        
                        InputMethodManager imm = (InputMethodManager) 
                                mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mSearchInput.getWindowToken(), 0);
                    }
                    break;

                default:
                    break;
                }
                // Returning false leaves the event unconsumed, so the default handling for the
                // action still runs.
                return false;
            }
        });
        mSearchInput.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The first click after a submit only resets the flag. Later clicks call
                // reduceSearchBar, which returns at once while the bar is already narrow.
                if (mIsActionSearch) {
                    mIsActionSearch = false;
                } else {
                    reduceSearchBar();
                }
            }
        });
        mView.findViewById(com.arcsoft.show.R.id.search_bar_cancel).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The listener is told first; expandSearchBar then hides the keyboard and
                        // empties the input.
                        if (mListener != null) {
                            mListener.onCancelSearch();
                        }
                        expandSearchBar();
                   
                    }
                });
        mView.findViewById(com.arcsoft.show.R.id.view_cover).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Tapping the cover restores the bar without calling onCancelSearch.
                expandSearchBar();
            }
        });
        mView.findViewById(com.arcsoft.show.R.id.btn_clear_text_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				 // Clearing the text leaves the bar narrow and sends nothing to the listener.
				 mSearchInput.setText("");	
			}
		});
        mView.findViewById(com.arcsoft.show.R.id.btn_clear_text_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				 // Same action as the control above, bound to the second clear view.
				 mSearchInput.setText("");	
			}
		});
        
    }

    public interface OnSearchListener {
        /**
         * 点击进行查询的方法 此事件监听方法由EditText的编辑器动作事件提供
         * 
         * @param queryString 查询的关键字符串
         */
        public void onStartSearch(String queryString);

        /**
         * 点击取消查询的方法 此事件监听方法由cancel按钮点击事件提供
         */
        public void onCancelSearch();
    }

    /**
     * 显示搜索框
     */
    public void showSearchBar() {
        if (mIsSearchBarShown || mIsPlayingAnimation) {
            return;
        }
        mIsSearchBarShown = true;
        
        // The distance is the bar's current height. Before the bar is laid out this is 0, and the
        // container then changes place without sliding.
        int moveDiatance = mSearchbar.getHeight();

        final View container = mView.findViewById(com.arcsoft.show.R.id.main_container);
        RelativeLayout.LayoutParams searchBarParams = 
                (RelativeLayout.LayoutParams) container.getLayoutParams();
        // Example with an 80 px bar: while hidden the container has topMargin -80. Here topMargin
        // becomes 0 and bottomMargin -80. The animation starts the drawing 80 px higher and slides
        // it down over 300 ms, and onAnimationEnd sets bottomMargin back to 0.
        searchBarParams.topMargin = 0;
        searchBarParams.bottomMargin = -moveDiatance;
        
        container.setLayoutParams(searchBarParams);
        TranslateAnimation animation = new TranslateAnimation(
                0, 0, -moveDiatance, 0);
        animation.setDuration(300);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                mIsPlayingAnimation = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mIsPlayingAnimation = false;
                
                RelativeLayout.LayoutParams searchBarParams = 
                        (RelativeLayout.LayoutParams) container.getLayoutParams();
                // The negative bottom margin lasts only for the animation; setting both margins to
                // 0 gives the resting layout.
                searchBarParams.topMargin = 0;
                searchBarParams.bottomMargin = 0;
                
                container.setLayoutParams(searchBarParams);
            }
        });

        container.startAnimation(animation);
    }

    /**
     * 隐藏搜索框
     */
    public void hideSearchBar() {
        if (!mIsSearchBarShown || mIsPlayingAnimation) {
            return;
        }
        mIsSearchBarShown = false;
        int moveDiatance = mSearchbar.getHeight();
        
        final View container = mView.findViewById(com.arcsoft.show.R.id.main_container);
        RelativeLayout.LayoutParams searchBarParams = 
                (RelativeLayout.LayoutParams) container.getLayoutParams();
        // Example with an 80 px bar: topMargin -80 moves the container up at once. The animation
        // from +80 to 0 starts the drawing at its old place and slides it up. bottomMargin is left
        // unchanged.
        searchBarParams.topMargin = -moveDiatance;
        
        container.setLayoutParams(searchBarParams);
        TranslateAnimation animation = new TranslateAnimation(
                0, 0, moveDiatance, 0);
        animation.setDuration(300);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                mIsPlayingAnimation = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // No margin change is needed here, because the final layout was set before the
                // animation started.
                mIsPlayingAnimation = false;
            }
        });

        container.startAnimation(animation);

    }
    
    /**
     * 缩小搜索框操作
     */
    public void reduceSearchBar() {
        // reduceSearchBar and expandSearchBar only alternate, so expand subtracts only a margin
        // that reduce added, and the margin returns to its earlier value.
        if (mIsSearchBarReduced) {
            return;
        }
        mIsSearchBarReduced = true;
        final View backView = mView.findViewById(com.arcsoft.show.R.id.edit_text_backGround);
        final View cancleView = mView.findViewById(com.arcsoft.show.R.id.search_bar_cancel);
        final View clearView = mView.findViewById(com.arcsoft.show.R.id.btn_clear_text_layout);
        final View coverView = mView.findViewById(com.arcsoft.show.R.id.view_cover);
        float width = backView.getWidth();
        // The new width is 6/7 of the old one, and the int cast of the difference truncates. For
        // example, 350 px gives 300 px and a margin of 50, while 100 px gives 85.71 px and a
        // margin of 14.
        float w2 = width * 6 / 7;
        // The X scale runs from 7/6 to 1 with pivot 0 at the left edge. The narrowed view is first
        // drawn at its old width (300 × 7/6 = 350) and then shrinks toward the left.
        ScaleAnimation animation = new ScaleAnimation(
                7f / 6, 1.0f, 
                1.0f, 1.0f,
                0, 0);
        animation.setDuration(300);
        animation.setAnimationListener(new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation) {
                // The cover appears when the animation starts, while cancel and clear appear only
                // once it ends.
                coverView.setVisibility(View.VISIBLE);
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
                
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                cancleView.setVisibility(View.VISIBLE);
                clearView.setVisibility(View.VISIBLE);
            }
        });
        
        RelativeLayout.LayoutParams lp = 
                (RelativeLayout.LayoutParams) backView.getLayoutParams();
        // The width was read before the margin changes, because setLayoutParams leads to a new
        // layout pass.
        mReducedMargin = (int) (width - w2);
        lp.rightMargin += mReducedMargin;
        backView.setLayoutParams(lp);
        
        backView.startAnimation(animation);
        
        mLastText = mSearchInput.getText().toString();
    }
    
    /**
     * 还原搜索框大小操作
     */
    public void expandSearchBar() {
        if (!mIsSearchBarReduced) {
            return;
        }
        mIsSearchBarReduced = false;
        
        final View backView = mView.findViewById(com.arcsoft.show.R.id.edit_text_backGround);
        final View cancleView = mView.findViewById(com.arcsoft.show.R.id.search_bar_cancel);
        final View clearView = mView.findViewById(com.arcsoft.show.R.id.btn_clear_text_layout);
        final View coverView = mView.findViewById(com.arcsoft.show.R.id.view_cover);
        // Reverses reduceSearchBar. The margin loses what reduceSearchBar added to it, so a 600 px
        // bar goes back to 700 px, and the scale of 6/7 starts the drawing at the narrow width.
        ScaleAnimation animation = new ScaleAnimation(
                6f / 7, 1.0f, 
                1.0f, 1.0f,
                0, 0);
        animation.setDuration(300);
        
        // Unlike reduceSearchBar, these controls are hidden at once, before the animation.
        // INVISIBLE keeps cancel and clear in the layout, while GONE removes the cover from it.
        cancleView.setVisibility(View.INVISIBLE);
        clearView.setVisibility(View.INVISIBLE);
        coverView.setVisibility(View.GONE);
        RelativeLayout.LayoutParams lp = 
                (RelativeLayout.LayoutParams) backView.getLayoutParams();
        lp.rightMargin -= mReducedMargin;
        backView.setLayoutParams(lp);
        
        backView.startAnimation(animation);
        
        // Every expand hides the keyboard and empties the input, so cancelling or tapping the
        // cover discards the typed query.
        InputMethodManager imm = (InputMethodManager) 
                mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchInput.getWindowToken(), 0);
        mSearchInput.setText("");
    }

}
