/*
 * Panel with two buttons, both wired to onClick; a click on the first opens the trigger
 * calibration dialog for the triggerOffset and advance fields, passing this panel. onChanged does
 * nothing.
 */
package com.elleren.tuningui.panel;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.elleren.ElleRenApplication;
import com.elleren.R;
import com.elleren.ecu.Controller;
import com.elleren.ecu.config.ChangeListener;
import com.elleren.tuningui.TuningEventListener;

public class TriggerOffsetPanel extends TuningFieldBinder implements View.OnClickListener, ChangeListener {
	/**
	 * Hides the inherited tuningUi field; onClick uses this one, set in init.
	 */
	private TuningEventListener tuningUi;

	@Override
	public void init(TuningEventListener ui, ViewGroup panel, Context context,
			Controller ecuSettings, String multiplierField) {
		this.tuningUi = ui;
		ElleRenApplication.getCurrentProject();
		panel.findViewById(R.id.button).setOnClickListener(this);
		panel.findViewById(R.id.button_2).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.button) {
			tuningUi.showCaltrigDialog(this, "triggerOffset", "advance");
		}
	}

	@Override
	public void onChanged() {
	}
	

}
