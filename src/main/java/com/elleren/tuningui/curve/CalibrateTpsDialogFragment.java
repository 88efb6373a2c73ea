/*
 * Dialog that records the lowest and highest readings of one data element while it is shown, for
 * throttle calibration. onCreate looks the element up from the "ecuDefinitionIndex" and
 * "triggerOffsetVariableName" arguments, registers as its observer and seeds both limits with the
 * current reading. Each change notification is posted to a Handler, which widens the limits,
 * enables the activity's burn item and redraws the progress bar. OK passes the limits to the
 * activity as a TpsCalibrationListener; onDestroy unregisters the observer and drops pending
 * messages.
 */
package com.elleren.tuningui.curve;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

import com.elleren.ElleRenApplication;
import com.elleren.R;
import com.elleren.definition.EcuVersion;
import com.elleren.ecu.config.ChangeListener;
import com.elleren.ecu.config.DataElement;
import com.elleren.tuningui.TuningActivity;

@SuppressLint({"DefaultLocale", "InflateParams"})
public class CalibrateTpsDialogFragment extends DialogFragment implements ChangeListener {

    public static final int DEFAULT_VALUE = 0;
    private ProgressBar progressBar;
    private DataElement tpsChannel;
    // Running extremes of the readings, in the channel's own units, truncated to int.
    private int maxAdc;
    private int minAdc;

	// Built with the Handler(Callback) constructor, so messages run on the looper of the thread
	// that constructs the fragment; observer callbacks from other threads are moved there before
	// touching views.
	Handler handler = new Handler(new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			float tpsValue = tpsChannel.getValue();
			EcuVersion version = ElleRenApplication.getCurrentProject().getECUSpecifics().getMajorECUVersion();
			boolean isLegacy = version == EcuVersion.MS1;
			// The host activity must be a TuningActivity for the burn item lookup.
			TuningActivity activity = (TuningActivity)getActivity();
			MenuItem burnItem = activity.getBurnItem();
			// Example: limits seeded at 100; a reading of 80.7 sets minAdc to 80 and enables burn,
			// then 512.3 sets maxAdc to 512; a reading of 300 changes neither.
			if (tpsValue < minAdc)
			{
				minAdc = (int) tpsValue;
				burnItem.setEnabled(true);
			}
			if (tpsValue > maxAdc)
			{
				maxAdc = (int) tpsValue;
				burnItem.setEnabled(true);
			}
			int adcCount = (int)tpsValue;
			// The bar runs from 0 to the highest reading so far, so the current reading shows as a
			// fraction of that maximum.
			progressBar.setMax(maxAdc);
			progressBar.setProgress(adcCount);
			return true;
		}
	});

    @Override
	public void onChanged() {
		// progressBar exists only after onCreateDialog, so readings arriving before the dialog
		// view is built are dropped and do not move the limits.
		if (tpsChannel != null) {
			if (progressBar != null) {
				handler.sendEmptyMessage(0);
			}
		}
	}

	public interface TpsCalibrationListener {

    	void onCalibrated(int min, int max);
    	
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	Bundle arguments = getArguments();
        String ecuDefinitionIndex = arguments.getString("ecuDefinitionIndex");
        tpsChannel = ElleRenApplication.getCurrentProject().getECUDefinitionProvider().getEcu(ecuDefinitionIndex)
                .findDataElement(arguments.getString("triggerOffsetVariableName"));
		tpsChannel.addObserver(this);
        // Both limits start at the same rounded reading, e.g. 100.4 gives 100, so the range is
        // empty until the value moves.
        minAdc = Math.round(tpsChannel.getValue());
        maxAdc = Math.round(tpsChannel.getValue());
    }
    
    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(R.string.calibrate_tps).setPositiveButton("OK", (dialog, which) -> {
            // The host activity must also implement TpsCalibrationListener or this cast throws
            // when OK is pressed.
            TpsCalibrationListener listener = (TpsCalibrationListener) getActivity();
            listener.onCalibrated(minAdc, maxAdc);
        }).setNegativeButton("Cancel", CloseListener.instance);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        ViewGroup dialogView = (ViewGroup) inflater.inflate(R.layout.calibrate_tps_dialog, null);
        progressBar = (ProgressBar) dialogView.findViewById(R.id.progressBar);
        builder.setView(dialogView);
        dialogView.findViewById(R.id.tps_dialog_closed_adc_count);
        dialogView.findViewById(R.id.tps_dialog_full_adc_count);
        return builder.create();
    }

    @Override
	public void onDestroy() {
    	super.onDestroy();
    	// Unregistering and clearing queued messages keeps the handler from running against a
    	// destroyed dialog.
    	tpsChannel.removeObserver(this);
    	handler.removeCallbacksAndMessages(null);
    }


}
