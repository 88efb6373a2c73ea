/*
 * As the status overlay starts sliding out, slides the action bar logo in from offset pixels to
 * the left over 150 ms.
 */
package com.elleren.activity;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

class SlideAnimationListener implements Animation.AnimationListener {

    SlideAnimationListener(ElleRenFragmentActivityBase activity, int offset) {
        this.activity = activity;
        this.offset = offset;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // Runs from x = -offset to 0: with offset 120 the logo starts 120 pixels left of its
        // place, and fill-after holds the end position.
        TranslateAnimation logoAnimation = new TranslateAnimation(-offset, 0.0F, 0.0F, 0.0F);
        logoAnimation.setDuration(150L);
        logoAnimation.setFillAfter(true);
        logoAnimation.setRepeatMode(0);
        activity.actionBarLogo.startAnimation(logoAnimation);
    }

    final ElleRenFragmentActivityBase activity;
    final int offset;
}
