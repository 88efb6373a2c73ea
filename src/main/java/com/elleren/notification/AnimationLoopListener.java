/*
 * Restarts an AnimationSet from its own end callback so the set plays in an endless loop; only the
 * end callback acts, and the set it restarts is the one passed in.
 */
package com.elleren.notification;

import android.view.animation.Animation;
import android.view.animation.AnimationSet;

/**
 * Animation listener which restarts its animation set when it ends, so that it loops.
 */
class AnimationLoopListener implements Animation.AnimationListener {
    final AnimationSet animationSet;
    private boolean restarting;

    AnimationLoopListener(ConnectionStatus connectionStatus, AnimationSet animationSet) {
        this.animationSet = animationSet;
        this.restarting = false;

    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (!restarting) {
            // Reset rewinds the set before start, so each pass replays from its first frame.
            animationSet.reset();
            animationSet.start();
            restarting = true;

        }
        restarting = false;

    }
    @Override
    public void onAnimationRepeat(Animation animation) {}

}
