/*
 * Fades each given view in from fully transparent to opaque over 500 ms after a 1500 ms delay,
 * with a separate animation for each view.
 */
package com.arcsoft.show.anims;

import android.view.View;
import android.view.animation.AlphaAnimation;

public class StartPageButtonsFadeOuter {
	public static void fadeOut(View... views) {
		AlphaAnimation anim;
		for (View view : views) {
			anim = new AlphaAnimation(0.0F, 1.0F);
			anim.setDuration(500);
			anim.setStartOffset(1500);
			view.startAnimation(anim);
		}
	}
}
