/*
 * Action that, when applied to a tuning field binder, passes its stored view to the binder's
 * bindEnumSpinner method.
 */
package com.elleren.tuningui.action;

import android.content.Context;
import android.view.View;

import com.elleren.tuningui.panel.TuningFieldBinder;

public class EnableAction extends ViewAction {
	public EnableAction(View view){
		super(view);
	}
	@Override
	public void apply(TuningFieldBinder panel, Context context) {
		panel.bindEnumSpinner(view);
	}
}
