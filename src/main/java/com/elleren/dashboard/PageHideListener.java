package com.elleren.dashboard;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides the page dots once their fade-out has ended, so the next selection fades them in again.
 */
final class PageHideListener implements Animation.AnimationListener {
	private final PageIndicatorCirclesView view;

	PageHideListener(PageIndicatorCirclesView view) {
		this.view = view;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		view.setVisibility(View.INVISIBLE);
		view.fading = false;
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
