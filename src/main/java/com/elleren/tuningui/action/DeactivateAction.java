/*
 * Action that, when applied to a tuning field binder, passes its stored view to the binder's
 * bindSeekBar method.
 */
package com.elleren.tuningui.action;

import android.content.Context;
import android.view.View;

import com.elleren.tuningui.panel.TuningFieldBinder;

public class DeactivateAction extends ViewAction {
	public DeactivateAction(View view){
		super(view);
	}
	@Override
	public void apply(TuningFieldBinder panel, Context context) {
		panel.bindSeekBar(view);
	}
}
