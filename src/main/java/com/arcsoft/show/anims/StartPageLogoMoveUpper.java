/*
 * Slides a view up into its laid-out position over 500 ms with easing, after a 1000 ms delay. The
 * slide starts two of the view's own heights below that position.
 */
package com.arcsoft.show.anims;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.TranslateAnimation;

public class StartPageLogoMoveUpper {
	public static void moveUp(View view) {
		TranslateAnimation anim = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, 0.0f, 
			Animation.RELATIVE_TO_SELF, 0.0f,			
			Animation.RELATIVE_TO_SELF, 2.0f,
			Animation.RELATIVE_TO_SELF, 0.0f
		);
		anim.setInterpolator(new AccelerateDecelerateInterpolator());
		anim.setDuration(500);
		anim.setStartOffset(1000);

		view.startAnimation(anim);
	}
}
