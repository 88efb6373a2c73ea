/*
 * Binds a panel by running the action kept in each child's tag: after the base init, each tagged
 * child's ViewAction applies itself to this binder.
 */
package com.elleren.tuningui.panel;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.elleren.ecu.Controller;
import com.elleren.tuningui.TuningEventListener;
import com.elleren.tuningui.action.ViewAction;

public class ActionGroupBinder extends TuningFieldBinder {
	@Override
	public void init(TuningEventListener ui, ViewGroup panel, Context context, Controller ecuSettings, String multiplierField) {
		super.init(ui, panel, context, ecuSettings, multiplierField);
		this.tuningUi = ui;
		
		// Only direct children are visited; views nested deeper are not searched.
		for(int i=0; i < panel.getChildCount(); i++){
			View sub = panel.getChildAt(i); 
			Object res = sub.getTag();
			// Untagged children are skipped; any other tag must be a ViewAction for the cast to
			// succeed.
			if (res == null){
				continue;
			}
			((ViewAction)res).apply(this, context);
		}
	}
}
