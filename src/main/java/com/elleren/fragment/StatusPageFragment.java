/*
 * Shows a fixed list of connection and ECU status rows and redraws it whenever the shared data
 * store reports progress or a status change. onCreate subscribes to the data store and clears its
 * flag, and onDestroy unsubscribes. Each notification posts notifyDataSetChanged to the UI thread.
 * StatusAdapter builds every row from scratch from the current project, ECU definition, data store
 * and USB manager, one row per StatusRow constant in declaration order.
 */
package com.elleren.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elleren.ElleRenApplication;
import com.elleren.R;
import com.elleren.burst.UsbConnectionManager;
import com.elleren.definition.EcuVersion;
import com.elleren.ecu.Controller;
import com.elleren.notification.StatusListener;
import com.elleren.notification.ConnectionStatus;
import com.elleren.notification.StatusSource;
import com.elleren.project.persisted.Project;

public class StatusPageFragment extends Fragment implements StatusListener {

    public final static int DEFAULT_INDEX = 0;

    /**
     * Rows are inflated anew on every getView call and the passed-in view is not reused, so each
     * refresh reads current values.
     */
    class StatusAdapter extends BaseAdapter {

        // Gives listeners created for this adapter access to the owning fragment.
        StatusPageFragment getFragment() {
            return StatusPageFragment.this;
        }

        @Override
        public int getCount() {
            // One row per StatusRow constant; a new constant adds a row, which shows the layout's
            // default text unless it gets a case below.
            return StatusRow.values().length;
        }

        @SuppressLint("SetTextI18n")
        @Override
        public View getView(int index, View view,
                            ViewGroup viewGroup) {

            LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View result = inflater.inflate(R.layout.status_page_row, viewGroup, false);
            TextView headingTextView = (TextView) result.findViewById(R.id.heading);
            TextView statusTextView = (TextView) result.findViewById(R.id.detail);
            Project project = ElleRenApplication.getCurrentProject();
            Controller currentController = ElleRenApplication.getEcuDefinition();
            // Until an ECU definition exists, every row is returned with the layout's default
            // text.
            if (currentController == null) {
                return result;
            }
            switch (StatusRow.values()[index]) {
                case STATUS_OVERVIEW:
                    headingTextView.setText("");
                    statusTextView.setText("");
                    break;
                case AVERAGE_POLL_RATE:
                    headingTextView.setText(R.string.average_poll_rate);
                    statusTextView.setText(((ConnectionStatus) ElleRenApplication.getDataStore()).getProgressText());
                    break;
                case CONNECTION_STATE:
                    headingTextView.setText(R.string.connection_status);
                    // Reads from the store kept in onCreate; the text "See Status Page" is blanked
                    // rather than shown on this page.
                    String statusText = ((ConnectionStatus) controller).getStatusText();
                    if (statusText.equals("See Status Page"))
                        statusText = "";
                    String bottomLine = "";
                    // When the connection is unavailable, a red hint is appended, preceded by a
                    // line break only if there is status text. An unknown major ECU version gets
                    // the generic comms message; any other version gets the message naming the
                    // external ini folder.
                    if (!((ConnectionStatus) controller).isAvailable()) {
                        if (!statusText.equals("")) {
                            bottomLine = "<br />";
                        }
                        if (project.getECUSpecifics().getMajorECUVersion() == EcuVersion.UNKNOWN) {
                            bottomLine += "<font color='#EE0000'>" + getText(R.string.comms_problems) + "</font>";
                        } else {
                            bottomLine += "<font color='#EE0000'>A suitable .ini file isn't currently bundled with ElleRen for your ECU firmware version. " +
                                    "Please add one to the " + Environment.getExternalStoragePublicDirectory("") + "/ElleRen/ini/ folder.</font>";
                        }
                    }
                    // Html.fromHtml renders the br and font tags built above.
                    statusTextView.setText(Html.fromHtml(statusText + bottomLine));
                    break;
                case INI_ERRORS:
                    headingTextView.setText(R.string.ini_errors);
                    int numErrors = currentController.getIniErrors().size();

                    // The count is passed twice, once to pick the plural form and once to fill it,
                    // e.g. 0, 1 or 3 errors.
                    statusTextView.setText(getResources().getQuantityString(R.plurals.num_errors, numErrors, numErrors));
                    Button mButton = (Button) result.findViewById(R.id.futherInfo);
                    // The button is shown only when there are errors; its listener takes this
                    // adapter to reach the fragment.
                    if (numErrors > 0) {
                        mButton.setVisibility(View.VISIBLE);
                        mButton.setOnClickListener(new IniErrorsClickListener(this));
                    }
                    break;
                case CURRENT_PROJECT:
                    headingTextView.setText(R.string.current_project);
                    // A project without a name shows the no-project text.
                    if (project.getName() != null) {
                        statusTextView.setText(project.getName());
                    } else {
                        statusTextView.setText(R.string.no_project);
                    }
                    break;
                case ECU_VERSION:
                    headingTextView.setText(R.string.ecu_version);
                    if (currentController.getLastResponse() != null) {
                        statusTextView.setText(currentController.getLastResponse());
                    } else {
                        statusTextView.setText(R.string.none_yet);
                    }
                    break;
                case ECU_SIGNATURE:
                    headingTextView.setText(R.string.ecu_signature);
                    if (project.getSignature() != null) {
                        statusTextView.setText(project.getSignature());
                    } else {
                        statusTextView.setText(R.string.none_yet);
                    }
                    break;

                case LOADED_INI_FILE:
                    headingTextView.setText(R.string.loaded_ini_file);
                    if (project.getMatchedDefinitionFileName() != null) {
                        statusTextView.setText(project.getMatchedDefinitionFileName());
                    } else {
                        statusTextView.setText(R.string.none_yet);
                    }
                    break;
                case RECONNECT_COUNT:
                    headingTextView.setText(R.string.reconnects);
                    statusTextView.setText(Integer.toString(((ConnectionStatus) ElleRenApplication.getDataStore()).getReconnectCount()));
                    break;
                case USB_STATUS:
                    headingTextView.setText(R.string.usb_status);
                    // An unsupported device is reported before availability is checked.
                    UsbConnectionManager usbManager = UsbConnectionManager.INSTANCE;
                    if (!usbManager.isUsbSupported()) {
                        statusTextView.setText(R.string.usb_not_supported);
                    } else if (!usbManager.isUsbAvailable()) {
                        statusTextView.setText(R.string.usb_not_connected);
                    } else {
                        statusTextView.setText(R.string.usb_connected);
                    }
                    break;
            }
            return result;
        }

        /**
         * Rows come straight from StatusRow, so items and ids are not used.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

    }

    /**
     * Declaration order is display order.
     */
    private enum StatusRow {
        STATUS_OVERVIEW,
        CURRENT_PROJECT,
        CONNECTION_STATE,
        ECU_SIGNATURE,
        ECU_VERSION,
        LOADED_INI_FILE,
        INI_ERRORS,
        AVERAGE_POLL_RATE,
        USB_STATUS,
        RECONNECT_COUNT,
    }

    /**
     * The data store taken in onCreate; the connection row reads it.
     */
    private StatusSource controller;
    private ListView listView;

    private void refreshStatus() {
        // Skipped when the fragment is not added, where getActivity may be null; notifications may
        // arrive off the UI thread, so the refresh is posted there.
        if (isAdded()) {
            getActivity().runOnUiThread(() -> ((StatusAdapter) listView.getAdapter()).notifyDataSetChanged());
        }
    }

    @Override
    public void onProgressChanged() {
        refreshStatus();
    }

    @Override
    public void onStatusChanged(StatusSource source) {
        refreshStatus();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opening the page clears the data store's flag and subscribes this fragment for updates.
        controller = ElleRenApplication.getDataStore();
        ((ConnectionStatus) controller).setFlagged(false);
        ((ConnectionStatus) controller).addListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A plain ListView built in code; refreshStatus reads the adapter back from it.
        listView = new ListView(getActivity());

        StatusAdapter adapter = new StatusAdapter();
        listView.setAdapter(adapter);

        return listView;
    }

    @Override
    public void onDestroy() {
        // The store is looked up again here rather than taken from controller.
        super.onDestroy();
        ((ConnectionStatus) ElleRenApplication.getDataStore()).removeListener(this);
    }

}
