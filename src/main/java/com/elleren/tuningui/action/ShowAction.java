/*
 * Action that, when applied to a tuning field binder, passes its stored view to the binder's
 * bindFieldClick method.
 */
package com.elleren.tuningui.action;

import android.content.Context;
import android.view.View;

import com.elleren.tuningui.panel.TuningFieldBinder;

public class ShowAction extends ViewAction {
	public ShowAction(View view){
		super(view);
	}
	@Override
	public void apply(TuningFieldBinder panel, Context context) {
		panel.bindFieldClick(view);
	}
}
