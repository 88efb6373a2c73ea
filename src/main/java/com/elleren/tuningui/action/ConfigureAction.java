/*
 * Action that, when applied, hands its stored view and the given context to the binder's
 * bindTuningSpinner method.
 */
package com.elleren.tuningui.action;

import android.content.Context;
import android.view.View;

import com.elleren.tuningui.panel.TuningFieldBinder;

public class ConfigureAction extends ViewAction {
	public ConfigureAction(View view){
		super(view);
	}
	@Override
	public void apply(TuningFieldBinder panel, Context context) {
		panel.bindTuningSpinner(view, context);
	}
}
