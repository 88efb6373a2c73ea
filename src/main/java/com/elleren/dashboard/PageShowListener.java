/*
 * Set on the fade-in of a PageIndicatorCirclesView. When that animation ends, it calls the view's
 * fadeOut, so the dots show only briefly. The start and repeat callbacks do nothing.
 */
package com.elleren.dashboard;

import android.view.animation.Animation;

/**
 * Starts the page dots' fade-out once their fade-in has ended.
 */
final class PageShowListener implements Animation.AnimationListener {
	private final PageIndicatorCirclesView view;

	PageShowListener(PageIndicatorCirclesView view) {
		this.view = view;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		view.fadeOut();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
