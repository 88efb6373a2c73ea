/*
 * Shows one form page of tuning settings and plugs into the tuning activity as a page listener for
 * refresh, undo, burn and selection changes. newInstance must be used so that the FormPage is
 * attached; the activity registers the fragment in onCreate and drops it in onDestroy. A handler
 * re-evaluates the page's enablers once a second while the form has switch entries. For the TPS
 * calibration dialog, burn writes a 256-entry linear throttle table to an include file and reloads
 * it.
 */
package com.elleren.tuningui.curve;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.elleren.ElleRenApplication;
import com.elleren.R;
import com.elleren.definition.EcuVersion;
import com.elleren.ecu.config.BitFieldValue;
import com.elleren.ecu.config.RangedChannel;
import com.elleren.ecu.config.ValueBase;
import com.elleren.expression.FunctionTable;
import com.elleren.project.persisted.Project;
import com.elleren.tuningui.TuningActivity;
import com.elleren.tuningui.TuningPageListener;
import com.elleren.tuningui.pages.FormPage;
import com.elleren.util.DataUtils;
import com.elleren.util.UndoStack;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class TuningFormFragment extends BaseTuningFragment implements TuningPageListener {

    /**
     * Set only by newInstance; the arguments bundle holds just its signature, entry name and id as
     * strings, so a fragment built any other way has a null page here.
     */
    private FormPage dialogInfo;

    private final ArrayList<EditText> editFields = new ArrayList<EditText>();
    private final ArrayList<Spinner> spinnerFields = new ArrayList<Spinner>();
    /**
     * Holds prior values so that undo can restore them one at a time, newest first.
     */
    private final UndoStack changeQueue = new UndoStack();

    /**
     * Stores the page's identifiers in the arguments so that the lifecycle log lines and the
     * refresh and burn checks can read the dialog name later.
     */
    public static TuningFormFragment newInstance(FormPage dialogInfo) {
        TuningFormFragment f = new TuningFormFragment();
        Bundle args = new Bundle();
        args.putString("ecu_definition_namespace", dialogInfo.getEcuSignature());
        args.putString("dialog", dialogInfo.getEntryName());
        args.putString("page", dialogInfo.getIdString());

        f.setArguments(args);
        f.dialogInfo = dialogInfo;
        return f;
    }

    /**
     * Returns early when the activity has not built its burn menu item yet.
     */
    @Override
    public void refresh() {
        MenuItem burnItem = ((TuningActivity) getActivity()).getBurnItem();
        if (burnItem == null) {
            return;
        }
        String mode = getArguments().getString("dialog");
        EcuVersion version = ElleRenApplication.getCurrentProject().getECUSpecifics().getMajorECUVersion();
        // The title reads "accept" only for the TPS calibration dialog on an MS1 ECU; any other
        // dialog or version gets "burn".
        if (!mode.equals("_ElleRen_std_calibrate_tps") || version != EcuVersion.MS1) {
            burnItem.setTitle(R.string.burn);
        } else {
            burnItem.setTitle(R.string.accept);
        }
    }

    /**
     * Does nothing when the queue is empty; otherwise restores one value and refreshes the
     * matching widget.
     */
    @Override
    public void undo() {
        if (!changeQueue.isEmpty()) {
            ValueBase item = changeQueue.undo();
            TuningActivity act = (TuningActivity) getActivity();
            if (item instanceof RangedChannel) {
                RangedChannel lastChange = (RangedChannel) item;
                for (EditText edit : editFields) {
                    RangedChannel origChange = (RangedChannel) edit.getTag();
                    // Fields are matched to the restored value by the name of the RangedChannel
                    // stored in their tag, so every field with that name is updated.
                    if (lastChange.name.equals(origChange.name)) {
                        edit.setText(lastChange.formatCurrent());
                    }
                }
                act.setCurrentPage(item.getPage());
            }
            else if (item instanceof BitFieldValue) {
                BitFieldValue lastChange = (BitFieldValue) item;

                // Search through the existing spinners for the one with the same name
                for (Spinner spinner : spinnerFields) {
                    BitFieldValue origChange = (BitFieldValue) spinner.getTag();
                    // If we found the changed BitFieldValue's associated spinner, fix the
                    // displayed bitOption
                    if (lastChange.name.equals(origChange.name)) {
                        // The spinner position is derived from the value's rounded number, its
                        // label list and its base value rather than used directly.
                        spinner.setSelection(DataUtils.countValidItems(
                                (int) lastChange.getRoundedValue(), lastChange.getLabels(), lastChange.getBaseValue()));
                    }
                }
                // Now change to the page of the value
                act.onPageChangedAndNotify(item.getPage());
            }
            // Undo is greyed out in the activity once the last change has been taken back.
            if (changeQueue.isEmpty()) {
                act.setUndoEnabled(false);
            }
        }
    }

    /**
     * Only the TPS calibration dialog does any work here; burn is a no-op for every other form.
     */
    @Override
    public void burn() {
        String mode = getArguments().getString("dialog");

        if (mode.equals("_ElleRen_std_calibrate_tps")) {
        }

        if (mode.equals("_ElleRen_std_calibrate_tps")) {
            Project project = ElleRenApplication.getCurrentProject();
            int lo_adc = project.getECUSpecifics().getMinTpsAdc();
            int hi_adc = project.getECUSpecifics().getMaxTpsAdc();
            // If the include file cannot be opened the error is logged and no table is written or
            // reloaded.
            PrintWriter p;
            try {
                p = new PrintWriter(
                        ElleRenApplication.getCurrentProject().getIncFileWriter("throttlefactor.inc"));
            } catch (java.io.FileNotFoundException e) {
                android.util.Log.e("TuningFormFragment", "Cannot write throttlefactor.inc", e);
                return;
            }

            String date = SimpleDateFormat.getDateTimeInstance().format(new Date());

            p.println(String.format(Locale.ENGLISH,
                    "; ElleRen-generated Linear Throttle Calibration" +
                            "\n; Written on %s\n;" +
                            "\n; Low ADC = %d High ADC = %d\n;\n"
                            + "THROTTLEFACTOR:\n\t\t\t; ADC",
                    date, lo_adc, hi_adc));

            // One DB line per ADC reading 0 to 255: readings at or below the low ADC give 0,
            // readings at or above the high ADC give 100, and readings in between scale linearly.
            // With low 20 and high 220, reading 120 gives 100*100/200 = 50. Multiplying before
            // dividing keeps integer precision; if low equals high the middle branch can never
            // run, so no division by zero occurs.
            for (int i = 0; i < 256; i++) {
                int per = 100;

                if (i <= lo_adc) {
                    per = 0;
                } else if (i < hi_adc) {
                    per = 100 * (i - lo_adc) / (hi_adc - lo_adc);
                }

                p.println(String.format("\tDB\t%3dT\t; %3d", per, i));
            }

            // Closing before loadTable makes sure the whole table is flushed to the file that
            // loadTable reads.
            p.close();
            FunctionTable.loadTable(
                    "throttlefactor.inc");
        }

    }

    @Override
    public void onSelectionChanged() {
        // A selection change elsewhere can change which form fields are enabled, so the enablers
        // are re-evaluated.
        dialogInfo.evaluateEnablers();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        android.util.Log.d("TuningFormFragment", "onCreate()");

        TuningActivity act = (TuningActivity) getActivity();
        // Registering here lets the activity call refresh, undo and burn on this form; onDestroy
        // removes the registration.
        act.addListener(this);

        // Refresh is only useful once the activity's menu exists; otherwise the title is set
        // later.
        if (act.getBurnItem() != null) {
            refresh();
        }
    }

    /**
     * Each message re-evaluates the enablers, clears any other pending message so only one is ever
     * queued, and schedules the next run in 1000 ms, forming a loop that runs until onDestroy
     * clears the handler.
     */
    Handler updateHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            dialogInfo.evaluateEnablers();
            updateHandler.removeCallbacksAndMessages(null);
            updateHandler.sendEmptyMessageDelayed(0, 1000);
            return true;
        }
    });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        android.util.Log.d("TuningFormFragment", "onCreateView()");

        // The polling loop is started only for forms that contain switch entries.
        if (dialogInfo.hasSwitchEntries()) {
            updateHandler.sendEmptyMessage(0);
        }

        return wrapWithTitle(container, inflater, dialogInfo.getViewForDisplay(), dialogInfo.getLabel());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TuningActivity act = (TuningActivity) getActivity();
        act.removeListener(this);
        dialogInfo.release();
        // Clearing the handler here ends the one-second loop so it no longer touches the released
        // page.
        updateHandler.removeCallbacksAndMessages(null);
        android.util.Log.d("TuningFormFragment", "onDestroy " + getArguments().getString("dialog"));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        android.util.Log.d("TuningFormFragment", "onDestroyView " + getArguments().getString("dialog"));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        android.util.Log.d("TuningFormFragment", "onDetach " + getArguments().getString("dialog"));
    }

    @Override
    public void onPause() {
        super.onPause();
        android.util.Log.d("TuningFormFragment", "onPause " + getArguments().getString("dialog"));
    }

    @Override
    public void onStop() {
        super.onStop();
        android.util.Log.d("TuningFormFragment", "onStop " + getArguments().getString("dialog"));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        android.util.Log.d("TuningFormFragment", "onCreateOptionsMenu");
        // Another fragment may already have inflated the burn item into the shared menu; inflating
        // again would duplicate it.
        boolean mExists = menu.findItem(R.id.burn) != null;

        if (mExists) {
            Log.d("TuningFormFragment", "burn menu already exists so not adding");
        } else {
            inflater.inflate(R.menu.tuning_form_menu, menu);
            // The burn item is an action view, so its label is set on the Button it holds.
            final Button burnButton = (Button) menu.findItem(R.id.burn).getActionView();
            burnButton.setText(R.string.burn);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        android.util.Log.d("TuningFormFragment", "onOptionsItemSelected");
        // Returning false leaves the item for other handlers such as the activity.
        return false;
    }
}
