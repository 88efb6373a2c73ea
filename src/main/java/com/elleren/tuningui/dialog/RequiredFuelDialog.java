/*
 * Collects engine displacement, cylinder count, injector flow and air/fuel ratio, converts their
 * units, checks their ranges and computes a required-fuel value for the owner of the
 * PickerCallback given to setListener. onCreate inflates the layout and caches the input views,
 * and onClick reads those views when OK is pressed, so setListener and onCreate must both have run
 * before a click. Each out-of-range value opens its own alert and leaves the dialog open, while
 * Cancel closes it without a result.
 */
package com.elleren.tuningui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.elleren.R;
import com.elleren.tuningui.panel.PickerCallback;
import com.elleren.util.ColorGradient;

public class RequiredFuelDialog extends Dialog implements View.OnClickListener {
    /**
     * onClick computes a result only when its error count equals this value.
     */
    public static final int NO_ERROR = 0;

    private Callback listener;
    private TextView displacementField;
    private TextView cylindersField;
    private TextView injectorFlowField;
    private TextView airFuelRatioField;
    private RadioGroup displacementUnitsGroup;
    private RadioGroup injectorUnitsGroup;

    public RequiredFuelDialog(Context context) {
        super(context);
    }

    /**
     * Returns true and shows an OK-only alert naming the field, its limits and the entered value
     * when the value lies outside the inclusive range [min, max]. An in-range value returns false
     * and shows nothing.
     */
    private boolean checkRange(double value, double min, double max, String fieldName) {
        boolean error = false;
        if (value < min || value > max) {
            error = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(fieldName + " should be between " + min + " and " + max + ". You currently have it set to " + value)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle("Out of bound required fuel parameter")
                    .setCancelable(true)
                    .setPositiveButton("OK",
                            DismissListener.INSTANCE);
            AlertDialog alert = builder.create();
            alert.show();
        }
        return error;
    }

    public void setListener(Callback listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.bt_ok) {
            // Any checked id other than rbCID, including no selection, divides by 16.38706, so an
            // entry of 4300 becomes 262.4 and then 262 after the int cast below.
            double displacementScaler = displacementUnitsGroup.getCheckedRadioButtonId() == R.id.rbCID ? 1 : 16.38706;
            // Any choice other than rbLbHr divides the flow by 10.5, so an entry of 315 becomes
            // 30.
            double injectorScaler = injectorUnitsGroup.getCheckedRadioButtonId() == R.id.rbLbHr ? 1 : 10.5;
            int numErrors = 0;

            // Empty or unparseable text keeps this default. The range check below runs on the raw
            // entry, before any unit conversion.
            double engineDisplacement = 262;
            try {
                engineDisplacement =
                        Double.parseDouble(displacementField.getText().toString());
            } catch (NumberFormatException ex) {
                // keep the default value
            }
            if (checkRange(engineDisplacement, 1, 25000, "Engine displacement")) {
                numErrors++;
            }
            engineDisplacement = (int) (engineDisplacement / displacementScaler); // convert to cubic inches
            double injectorFlow = 1000;
            try {
                injectorFlow =
                        Double.parseDouble(injectorFlowField.getText().toString());
            } catch (NumberFormatException ex) {
                // keep the default value
            }
            if (checkRange(injectorFlow, 1, 2000, "Injectors flow")) {
                numErrors++;
            }
            injectorFlow = injectorFlow / injectorScaler; // convert to lb/hr
            double afr = 1.0;
            try {
                afr = Double.parseDouble(airFuelRatioField.getText().toString());
            } catch (NumberFormatException ex) {
                // keep the default value
            }
            if (checkRange(afr, 1, 25, "Air/Fuel Ratio")) {
                numErrors++;
            }
            // Cylinders are parsed and checked only after the other three fields pass. A bad count
            // returns with the dialog still open.
            if (numErrors == NO_ERROR) {
                int numberOfCylinders = 8;
                try {
                    numberOfCylinders = Integer.parseInt(cylindersField.getText().toString());
                } catch (NumberFormatException ex) {
                    // keep the default value
                }
                if (checkRange(numberOfCylinders, 1, Integer.MAX_VALUE, "Number of cylinders")) {
                    return;
                }
                // Required fuel, rounded to one decimal place
                double reqFuelFactor;
                double timeBase = 3.6E07;

                reqFuelFactor = 4.27793e-05;
                // Example: 262 cubic inches, 8 cylinders, an AFR of 14.7 and 30 lb/hr give 262 ×
                // 3.6E07 × 4.27793e-05 ≈ 403494, divided by 3528, which is about 114.37. The next
                // line divides that by 10 and rounds it to 11.4.
                double result = (engineDisplacement * timeBase * reqFuelFactor) / (numberOfCylinders * afr * injectorFlow);
                // The rounded value goes to the PickerCallback owner through setReqFuel, and then
                // the dialog is dismissed.
                result = ColorGradient.roundTo(result / 10.0, 1);
                ((PickerCallback) listener).owner.setReqFuel(result);
                dismiss();
            }
        } else if (id == R.id.bt_cancel) {
            // Dialog.cancel runs any cancel listener before dismissing.
            cancel();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.required_fuel_dialog);
        setTitle(R.string.required_fuel_calculator);
        // onClick reads these cached views, and they are assigned only here.
        displacementField = findViewById(R.id.engineDisplacement);
        cylindersField = findViewById(R.id.numberOfCylinders);
        injectorFlowField = findViewById(R.id.injectorFlow);
        airFuelRatioField = findViewById(R.id.airFuelRatio);
        displacementUnitsGroup = findViewById(R.id.displacementUnits);
        injectorUnitsGroup = findViewById(R.id.injectorFlowUnits);

        Button okButton = findViewById(R.id.bt_ok);
        // Both buttons route to this dialog's onClick, which dispatches on the view id.
        okButton.setOnClickListener(this);

        Button cancelButton = findViewById(R.id.bt_cancel);
        cancelButton.setOnClickListener(this);
    }

    /**
     * Empty type accepted by setListener. onClick casts the stored value to PickerCallback to
     * reach its owner.
     */
    public interface Callback {
    }
}
