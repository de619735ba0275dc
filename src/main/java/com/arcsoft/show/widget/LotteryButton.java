package com.arcsoft.show.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The lottery button on the current champion's card. It reads "lottery" or "take prize", is
 * hidden with the countdown when the draw closes, and anchors the scratch-card popup.
 */
public class LotteryButton extends Button {

	public LotteryButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
