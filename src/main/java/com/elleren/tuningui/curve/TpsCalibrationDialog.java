/*
 * Records the lowest and highest throttle position sensor readings seen while the dialog is open,
 * and passes both to the hosting activity on OK. onCreate finds the sensor element named in the
 * fragment arguments, subscribes to its changes and seeds both extremes with its current reading.
 * Each change becomes a message for updateHandler, which widens the extremes, refreshes the labels
 * and progress bar, and on MS1 enables the activity's burn item. onDestroy unsubscribes and drops
 * queued messages.
 */
package com.elleren.tuningui.curve;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.elleren.ElleRenApplication;
import com.elleren.R;
import com.elleren.definition.EcuVersion;
import com.elleren.ecu.config.ChangeListener;
import com.elleren.ecu.config.DataElement;
import com.elleren.tuningui.TuningActivity;

@SuppressLint("DefaultLocale")
public class TpsCalibrationDialog extends DialogFragment implements ChangeListener {

    /**
     * Changes can arrive before onCreateDialog has built the views, so they are ignored until
     * progressBar exists. Otherwise the work is posted to updateHandler, which runs on the looper
     * of the thread that constructed the fragment.
     */
    @Override
    public void onChanged() {
        if (sensor != null && progressBar != null) {
            updateHandler.sendEmptyMessage(0);
        }
    }

    public interface TpsCalibrationCallback {
        void onCalibrate(int closedValue, int fullValue);
    }

    public static final int DEFAULT_VALUE;

    private DataElement sensor;

    private int closedAdc;
    private int fullAdc;

    private ProgressBar progressBar;
    private TextView closedAdcText;
    private TextView fullAdcText;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle args = getArguments();
        String ecuDefinitionIndex = args.getString("ecuDefinitionIndex");
        sensor = ElleRenApplication
                .getCurrentProject()
                .getECUDefinitionProvider()
                .getEcu(ecuDefinitionIndex)
                .findDataElement(args.getString("tpsVariableName"));
        sensor.addObserver(this);
        // Both extremes start at the same rounded reading, so the first lower or higher reading
        // moves one of them; for example, 512.6 seeds both at 513.
        this.closedAdc = Math.round(sensor.getValue());
        this.fullAdc = Math.round(sensor.getValue());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertDialogBuilder =
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.calibrate_tps)
                        .setPositiveButton("OK",
                                (dialog, id) ->
                                        ((TpsCalibrationCallback) getActivity()).onCalibrate(closedAdc, fullAdc))
                        .setNegativeButton("Cancel", DismissListener.instance);

        FragmentActivity activity = getActivity();
        ViewGroup newView = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.calibrate_tps_dialog, null);
        progressBar = newView.findViewById(R.id.progressBar);
        alertDialogBuilder.setView(newView);

        closedAdcText = newView.findViewById(R.id.tps_dialog_closed_adc_count);
        fullAdcText = newView.findViewById(R.id.tps_dialog_full_adc_count);
        closedAdcText.setText(String.format("%d", closedAdc));
        fullAdcText.setText(String.format("%d", fullAdc));

        return alertDialogBuilder.create();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sensor.removeObserver(this);
        // Drops any queued update so that handleMessage cannot touch the views or the activity
        // after the fragment is gone.
        updateHandler.removeCallbacksAndMessages(null);
    }

    // Tracks the lowest and highest TPS readings seen and updates the display.
    Handler updateHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            float tpsValue = sensor.getValue();
            boolean isMs1 = ElleRenApplication.getCurrentProject().getECUSpecifics().getMajorECUVersion() == EcuVersion.MS1;

            MenuItem burnButton = ((TuningActivity) TpsCalibrationDialog.this.getActivity()).getBurnItem();

            // Readings are truncated here, while the seed was rounded: a reading of 400.7 sets
            // closedAdc to 400.
            if (tpsValue < closedAdc) {
                closedAdc = (int) tpsValue;
                closedAdcText.setText(String.format("%d", closedAdc));

                if (isMs1) {
                    burnButton.setEnabled(true);
                }
            }

            if (tpsValue > fullAdc) {
                fullAdc = (int) tpsValue;
                fullAdcText.setText(String.format("%d", fullAdc));

                if (isMs1) {
                    burnButton.setEnabled(true);
                }
            }

            // The bar's maximum follows the highest reading, so a reading equal to fullAdc shows
            // as full; with fullAdc at 240, a reading of 120 fills half the bar.
            progressBar.setMax(fullAdc);
            progressBar.setProgress((int) tpsValue);
            return true;
        }

    });

    static {
        DEFAULT_VALUE = 0;
    }
}
