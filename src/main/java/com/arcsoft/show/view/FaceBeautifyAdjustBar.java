package com.arcsoft.show.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.arcsoft.show.R;

/**
 * The three-position bar of the beautify screen: left, centre and right (weak, normal, strong).
 * It starts at the centre; a tap on another position selects it, moves the knob (fb_adjust_btn)
 * over it and tells the listener.
 */
public class FaceBeautifyAdjustBar extends RelativeLayout {

	public interface AdjustBarListener {
		void onAdjustLeft();

		void onAdjustCenter();

		void onAdjustRight();
	}

	private AdjustBarListener mListener;
	private View[] mPositions;
	private View mKnob;
	private int mSelected = 1;

	public FaceBeautifyAdjustBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(AdjustBarListener listener) {
		mListener = listener;
	}

	/**
	 * Looks up the positions and the knob among the children inflated from the layout.
	 */
	public void initAdjustBar() {
		mPositions = new View[] { findViewById(R.id.fb_adjust_left), findViewById(R.id.fb_adjust_center),
				findViewById(R.id.fb_adjust_right) };
		mKnob = findViewById(R.id.fb_adjust_btn);
		for (int i = 0; i < mPositions.length; i++) {
			final int position = i;
			mPositions[i].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					select(position);
				}
			});
			mPositions[i].setSelected(i == mSelected);
		}
	}

	private void select(int position) {
		if (position == mSelected) {
			return;
		}
		mPositions[mSelected].setSelected(false);
		mSelected = position;
		View target = mPositions[position];
		target.setSelected(true);
		mKnob.setTranslationX((target.getLeft() + target.getRight() - mKnob.getLeft() - mKnob.getRight()) / 2f);
		if (mListener != null) {
			switch (position) {
			case 0:
				mListener.onAdjustLeft();
				break;
			case 1:
				mListener.onAdjustCenter();
				break;
			default:
				mListener.onAdjustRight();
				break;
			}
		}
	}
}
