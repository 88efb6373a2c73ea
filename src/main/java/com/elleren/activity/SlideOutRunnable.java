/*
 * Slides the status overlay left by the logo's width in 150 ms and, through
 * SlideAnimationListener, brings the logo in by the same width.
 */
package com.elleren.activity;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public final class SlideOutRunnable implements Runnable {
  public SlideOutRunnable(ElleRenFragmentActivityBase activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    ElleRenFragmentActivityBase host = this.activity;
    // getWidth() is 0 before the logo is laid out, which would make both moves zero distance.
    int width = host.actionBarLogo.getWidth();
    int offset = host.actionBarLogo.getWidth();
    TranslateAnimation anim = new TranslateAnimation(0.0F, (float)(-width), 0.0F, 0.0F);
    anim.setFillAfter(true);
    anim.setDuration(150L);
    anim.setRepeatMode(0);
    anim.setAnimationListener(new SlideAnimationListener(host, offset));
    host.statusOverlay.startAnimation((Animation)anim);
  }

  public final ElleRenFragmentActivityBase activity;
}
