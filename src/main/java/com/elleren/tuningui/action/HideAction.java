/*
 * Action that, when applied to a tuning field binder, passes its stored view to the binder's
 * bindOptionSpinner method.
 */
package com.elleren.tuningui.action;

import android.content.Context;
import android.view.View;

import com.elleren.tuningui.panel.TuningFieldBinder;

public class HideAction extends ViewAction {
	public HideAction(View view){
		super(view);
	}
	@Override
	public void apply(TuningFieldBinder panel, Context context) {
		panel.bindOptionSpinner(view);
	}
}
