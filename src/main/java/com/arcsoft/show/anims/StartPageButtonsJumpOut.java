package com.arcsoft.show.anims;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;

public class StartPageButtonsJumpOut {
	/**
	 * Each view gets its own animation: it pops out from its centre over 400 ms, one after the
	 * other from 1 s on, so the last view's animation ends last (at 2.2 s).
	 */
	public static void jumpOut(View... views) {
		ScaleAnimation anim;
		for (int i = 0; i < views.length; i++) {
			anim = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
			anim.setInterpolator(new OvershootInterpolator());
			anim.setDuration(400);
			anim.setStartOffset(1000 + 200 * i);
			views[i].startAnimation(anim);
		}
	}
}
