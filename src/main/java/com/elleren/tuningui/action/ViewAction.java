/*
 * Base for actions that hold one view and, when applied, bind that view into a tuning field
 * binder.
 */
package com.elleren.tuningui.action;

import android.content.Context;
import android.view.View;

import com.elleren.tuningui.panel.TuningFieldBinder;

public abstract class ViewAction {
	protected View view;
	
	ViewAction(View view){
		this.view = view;
	}
	
	public abstract void apply(TuningFieldBinder panel, Context context);
}
