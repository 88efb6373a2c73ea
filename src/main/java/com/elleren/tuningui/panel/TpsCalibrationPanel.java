/*
 * Panel for throttle position calibration: it shows the closed- and full-throttle ADC counts read
 * through the current project's ECU specifics, and its button opens TPS entry with this panel.
 * applyCalibration stores new limits through those specifics, refreshes and logs both labels, and
 * on an advanced ECU also reports both limit writes and posts a burn of the minimum limit's page.
 */
package com.elleren.tuningui.panel;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elleren.ElleRenApplication;
import com.elleren.R;
import com.elleren.command.BurnPageCommand;
import com.elleren.ecu.Controller;
import com.elleren.log.DebugLog;
import com.elleren.project.persisted.Project;
import com.elleren.tuningui.TuningEventListener;

public class TpsCalibrationPanel extends TuningFieldBinder implements View.OnClickListener {
	private TextView minAdcView;
	private TextView maxAdcView;
	/**
	 * Kept from init, which must run before applyCalibration writes through it.
	 */
	private Controller ecuSettings;
	/**
	 * Hides the inherited tuningUi field; the methods here use this one, set in init.
	 */
	private TuningEventListener tuningUi;
	
	@Override
	public void init(TuningEventListener ui, ViewGroup panel, Context context, Controller ecuSettings, String multiplierField) {
		this.tuningUi = ui;
		this.ecuSettings = ecuSettings;
		minAdcView = (TextView)panel.findViewById(R.id.closedThrottleAdcCount);
		maxAdcView = (TextView)panel.findViewById(R.id.fullThrottleAdcCount);
		Project project = ElleRenApplication.getCurrentProject();
		minAdcView.setText(project.getECUSpecifics().getTpsMinAdcAsFormattedString(ecuSettings));
		maxAdcView.setText(project.getECUSpecifics().getTpsMaxAdcAsFormattedString(ecuSettings));
		panel.findViewById(R.id.button).setOnClickListener(this);
	}

	public void applyCalibration(int tpsmin, int tpsmax) {
		Project project = ElleRenApplication.getCurrentProject();
		project.getECUSpecifics().setTpsCalibration(tpsmin, tpsmax, ecuSettings);
		// Labels are reread after setting, so they show what the specifics stored rather than the
		// raw arguments.
		CharSequence minText = project.getECUSpecifics().getTpsMinAdcAsFormattedString(ecuSettings);
		CharSequence maxText = project.getECUSpecifics().getTpsMaxAdcAsFormattedString(ecuSettings);
		DebugLog.debug("Apply TPS calibration values: min " + minText + " max " + maxText);
		minAdcView.setText(minText);
		maxAdcView.setText(maxText);
		// persist calibration to ECU
		if (project.getECUSpecifics().isAdvancedECU()){
			tuningUi.onValueWritten(ecuSettings.getTpsMin());
			tuningUi.onValueWritten(ecuSettings.getTpsMax());
			// The burn is posted to the application handler rather than run here, and covers the
			// minimum limit's page.
			ElleRenApplication.postToHandler(new BurnPageCommand(null, ecuSettings, ecuSettings.getTpsMin().getPage()));
		}
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.button) {
			tuningUi.showTpsEntry(this, "tpsADC");
		}
	}
}
