package com.elleren.tuningui;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * Open the sliding menu after a delay.
 */
public final class MenuOpenTask implements Runnable {

	/** The activity. */
	public final TuningActivity activity;

	/**
	 * Instantiates a new menu open task.
	 * 
	 * @param activity
	 *            the activity
	 */
	public MenuOpenTask(TuningActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// slidingMenu is read when the task runs, not when it is posted; null means the layout has
		// none.
		SlidingMenu slidingMenu = activity.slidingMenu;
		if (slidingMenu != null)
			slidingMenu.showMenu();
	}
}
