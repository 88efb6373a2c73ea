/*
 * Shows required fuel in display units and converts it back to the value the ECU stores. The
 * display value is the stored value times the injector count, divided by the divisor and by one
 * plus the alternate value; recalcReqFuel derives it, and pushReqFuel inverts it, writes it and
 * reports the write. Edits come from numeric entry opened by clicking the figure, from setReqFuel,
 * or from observed changes to the divisor, injector count or alternate fields.
 */
package com.elleren.tuningui.panel;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elleren.ElleRenApplication;
import com.elleren.R;
import com.elleren.ecu.Controller;
import com.elleren.ecu.config.BitFieldValue;
import com.elleren.ecu.config.ChangeListener;
import com.elleren.ecu.config.RangedChannel;
import com.elleren.tuningui.TuningEventListener;
import com.elleren.util.ColorGradient;
import com.elleren.util.DataUtils;

public class ReqFuelPanel extends TuningFieldBinder implements View.OnClickListener, ChangeListener {
	private RangedChannel reqFuel;
	private TextView reqFuelView;
	private TextView reqFuelDownloadedView;
	private RangedChannel divisorField;
	private BitFieldValue nInjectors;
	private BitFieldValue dutyCycle;
	/**
	 * Required fuel in display units; pushReqFuel converts this back into the stored value.
	 */
	private double reqFuelValue;
	
	@Override
	public void init(TuningEventListener ui, ViewGroup panel, Context context,
			Controller ecuSettings, String multiplierField) {
		this.tuningUi = ui;
		reqFuelView = (TextView)panel.findViewById(R.id.req_fuel);
		reqFuelDownloadedView = (TextView)panel.findViewById(R.id.req_fuel_downloaded);
		Button button = (Button)panel.findViewById(R.id.req_fuel_button); 
		// The plain name is used when the ECU defines it, otherwise the name with the multiplier
		// suffix appended.
		this.reqFuel = (RangedChannel)ecuSettings.findVariable(ecuSettings.findVariable("reqFuel") != null? "reqFuel" :
			"reqFuel" + multiplierField);
		this.divisorField = DataUtils.getDivider(ecuSettings, multiplierField);
		this.nInjectors = (BitFieldValue)ecuSettings.findVariable(ecuSettings.findVariable("nInjectors") != null? "nInjectors" :
			"nInjectors" + multiplierField);
		this.dutyCycle = DataUtils.getAlternate(ecuSettings, multiplierField);
		
		// If any of the four fields is missing the panel stays unbound, with no observers, no
		// click handlers and no values shown.
		if (reqFuel == null || divisorField == null || nInjectors == null || dutyCycle == null){
			return;
		}
		
		reqFuelDownloadedView.setText(reqFuel.formatCurrent());
		// Observers are added before the first calculation; a later change to any of these fields
		// on the main thread calls pushReqFuel.
		divisorField.addObserver(this);
		nInjectors.addObserver(this);
		dutyCycle.addObserver(this);
		recalcReqFuel();

		button.setOnClickListener(new ShowPickerClickListener(this, context));
		reqFuelView.setTag(reqFuel);
		reqFuelView.setOnClickListener(this);
	}
	
	private void recalcReqFuel(){
		int divisor = (int)divisorField.getRoundedValue();
		// A zero divisor is treated as 1 so the division below stays defined.
		if (divisor == 0){
			divisor = 1;
		}
		int injectorCount = (int)nInjectors.getRoundedValue();
		double scaledDutyCycle = 1f + dutyCycle.getValue();
		// Example: 8 injectors, divisor 2, alternate 0 and stored 10 give 8 / (2 * 1) * 10 = 40.
		double reqFuelScaled = (double)injectorCount / ((double)divisor * scaledDutyCycle) * reqFuel.getValue();
		reqFuelValue = reqFuelScaled;
		reqFuelView.setText(String.valueOf(ColorGradient.roundTo(reqFuelValue, 2)));
	}
	
	/**
	 * Scale the required fuel value back to MS3 units
	 */
	private void pushReqFuel(){
		int divisor = (int)divisorField.getRoundedValue();
		if (divisor == 0){
			divisor = 1;
		}
		int injectorCount = (int)nInjectors.getRoundedValue();
		double scaledDutyCycle = 1f + dutyCycle.getValue();
		// Inverse of recalcReqFuel: with divisor 2, alternate 0, 8 injectors and display 40, this
		// stores 2 * 1 * 40 / 8 = 10.
		double ms3ReqFuel = (double)divisor * scaledDutyCycle * reqFuelValue / (double)injectorCount;
		reqFuel.setValue(0, (float)ms3ReqFuel);
		reqFuelDownloadedView.setText(String.valueOf(ColorGradient.roundTo(reqFuel.getValue(), 2)));
		tuningUi.onValueWritten(reqFuel);
		tuningUi.onPageSelected(reqFuel.getPage());
		// Recalculating refreshes the displayed figure from the value the channel now holds.
		recalcReqFuel();
	}

	@Override
	public void onChanged() {
		// pushReqFuel updates text views, so it runs only on the UI thread.
		if (!Thread.currentThread().equals(Looper.getMainLooper().getThread())){
			// Comes from different thread, ignore
			return;
		}
		// A change to divisor, injector count or alternate keeps the display figure fixed and
		// rewrites the stored value to match.
		pushReqFuel();
	}
	
	@Override
	public void onValueEntered(String value) {
		try {
			// Parsing comes first, so non-numeric input throws before anything is written.
			reqFuelValue = Float.parseFloat(value);
			super.onValueEntered(value);
			pushReqFuel();
		} catch (NumberFormatException e) {
			// invalid number
		}
	}

	public void setReqFuel(double newValue) {
		reqFuelValue = newValue;
		// The unrounded text is replaced by the rounded figure when pushReqFuel ends in
		// recalcReqFuel.
		reqFuelView.setText(String.valueOf(newValue));
		pushReqFuel();
	}

	@Override
	public void onClick(View view) {
		// Opens numeric entry prefilled with the shown figure, passing this panel, then records
		// the figure as the selected view with no selected field.
		tuningUi.showNumericEntry(this, ElleRenApplication.getAppContext().getString(R.string.required_fuel), reqFuelView.getText().toString());
		selectedView = reqFuelView;
		selectedField = null;
	}

}
