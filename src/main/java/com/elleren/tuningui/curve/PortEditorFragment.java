/*
 * Editor for a single output port entry, the row editorIndex, across eight MapValue constants
 * whose variable names come from fields of a GaugeDefinition looked up by the "editor" argument.
 * onCreate resolves the constants, onCreateView builds and fills the widgets from the stored
 * values, and setListeners then attaches listeners and enables the second condition's widgets.
 * Most listeners compare the widget's value with the stored one and return early when they match,
 * so programmatic selections and checks do not rewrite values. Column 0 holds the primary
 * condition and column 1 the secondary; writes go through setValueAndNotify and are reported to
 * the host TuningEventListener only while callbacksEnabled is true.
 */
package com.elleren.tuningui.curve;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.Switch;
import android.widget.TextView;

import com.elleren.ElleRenApplication;
import com.elleren.R;
import com.elleren.ecu.Controller;
import com.elleren.ecu.config.MapValue;
import com.elleren.ecu.config.NumericChannel;
import com.elleren.ecu.config.ScaledChannel;
import com.elleren.ecu.config.ValueBase;
import com.elleren.ecu.definition.GaugeDefinition;
import com.elleren.tuningui.TuningEventListener;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint("UseSwitchCompatOrMaterialCode")
public class PortEditorFragment extends BaseTuningFragment {

    /**
     * Row of every constant that this editor reads and writes; the second index of getValueAt and
     * setValueAndNotify is the column.
     */
    private int editorIndex;
    private String portLabel;
    private View rootView;
    private Switch portEnabledSwitch;
    private Switch powerOnSwitch;
    private Switch activeSwitch;
    private Spinner outputChannelSpinner;
    private Spinner opSpinner;
    private EditText thresholdEdit;
    private EditText hysteresisEdit;
    private Spinner additionalSpinner;
    private Spinner outputChannel2Spinner;
    private Spinner op2Spinner;
    private EditText threshold2Edit;
    private EditText hysteresis2Edit;
    private TextView portText;
    private GaugeDefinition editorDefinition;
    private Controller ecuDefinitions;
    private MapValue portEnabledConstant;
    private MapValue powerOnConstant;
    private MapValue activeConstant;
    private MapValue outputChannelConstant;
    private MapValue opConstant;
    private MapValue thresholdConstant;
    private MapValue hysteresisConstant;
    private MapValue additionalConstant;
    /**
     * Channels chosen for column 0 (primary) and column 1 (secondary); the text watchers read them
     * at each edit so typed numbers are scaled by the current choice.
     */
    private final PortValueHolder outputSelection = new PortValueHolder();
    /**
     * Default-locale format, so fields show and parse with the device's decimal separator.
     */
    private final NumberFormat numberFormat = DecimalFormat.getInstance();
    /**
     * False until the very end of setListeners, so every programmatic change made while building
     * the view goes unreported to the activity.
     */
    private boolean callbacksEnabled = false;
    public static final int ZERO = 0;
    
    private class PortEnabledSwitchListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            // Compared as ints: a stored 1.0 with the switch checked returns early, while a stored
            // 0.0 with the switch checked writes 1.
            float value = isChecked ? 1 : 0;
            int intValue = (int) portEnabledConstant.getValueAt(editorIndex, ZERO);
            if ((int) value == intValue) {
                return;
            }
            portEnabledConstant.setValueAndNotify(editorIndex, ZERO, value);
            notifyConstantChanged(portEnabledConstant);
        }
    }

    private class PowerOnSwitchListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton button, boolean checked) {
            // Any positive stored value counts as on, so a stored 2 with the switch checked is
            // left untouched.
            float floatValue = powerOnConstant.getValueAt(editorIndex, ZERO);
            if ((floatValue > 0) == checked) {
                return;
            }
            applyPowerOn(PortEditorFragment.this, checked);
        }
    }

    private class ActiveSwitchListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton button, boolean checked) {
            boolean isChecked = activeConstant.getValueAt(editorIndex, ZERO) > 0;
            if (isChecked == checked) {
                return;
            }
            applyActive(PortEditorFragment.this, checked);
        }
    }

    /**
     * Static helpers that write 1.0 or 0.0 into column 0 and then report the write.
     */
    static void applyPowerOn(PortEditorFragment fragment, boolean checked) {
        fragment.powerOnConstant.setValueAndNotify(fragment.editorIndex, ZERO, checked ? 1.0F : 0.0F);
        fragment.notifyConstantChanged(fragment.powerOnConstant);
    }

    static void applyActive(PortEditorFragment fragment, boolean checked) {
        fragment.activeConstant.setValueAndNotify(fragment.editorIndex, ZERO, checked ? 1.0F : 0.0F);
        fragment.notifyConstantChanged(fragment.activeConstant);
    }
    
    /**
     * The constant is already changed before this call; the flag only suppresses the report to the
     * activity, which gets the written value and then its page.
     */
    private void notifyConstantChanged(ValueBase constant) {
        if (callbacksEnabled) {
            TuningEventListener listener = (TuningEventListener)getActivity();
            listener.onValueWritten(constant);
            listener.onPageSelected(constant.getPage());
        }
    }

    /**
     * Linear search for the channel whose offset equals the stored value; returns -1 when no
     * channel in the adapter has that offset.
     */
    private int findOutputIndex(int outputChoice, Spinner outputChannelSpinner) {
        SpinnerAdapter outputChoiceAdapter = outputChannelSpinner.getAdapter();
        int adpterCount = outputChoiceAdapter.getCount();
        for (int i = 0; i < adpterCount; i++) {
            ScaledChannel aChannel = (ScaledChannel) outputChoiceAdapter.getItem(i);
            if (aChannel.offset == outputChoice) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A space is appended so an empty option does not throw on charAt(0); an empty option
     * therefore matches the space character (32). Example: options "<", ">", "" and a stored 62
     * ('>') give index 1, and a stored 32 gives index 2.
     */
    private int findCharIndex(int charValue, Spinner opSpinner) {
        SpinnerAdapter opSpinnerAdapter = opSpinner.getAdapter();
        int opCount = opSpinnerAdapter.getCount();
        for (int i = 0; i < opCount; i++) {
            String aString = opSpinnerAdapter.getItem(i) + " ";
            if (charValue == aString.charAt(0)) {
                return i;
            }
        }
        return -1;
    }

    private class AdditionalSelectListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            // Choosing the first item disables the second-condition widgets; any other position
            // enables them.
            boolean useOutputChannel = position != ZERO;
            char currentValue = (char) additionalConstant.getValueAt(editorIndex, ZERO);
            // The stored value is the first character of the chosen item, or a space for an empty
            // item, which matches the 32 test in setListeners.
            String aString = adapterView.getItemAtPosition(position) + " ";
            char theChar = aString.charAt(0);
            // When the character already matches, the enable state of the second-condition widgets
            // is left as it is.
            if (theChar == currentValue) {
                return;
            }
            additionalConstant.setValueAndNotify(editorIndex, ZERO, theChar);
            notifyConstantChanged(additionalConstant);
            setOutputFieldsEnabled(PortEditorFragment.this, useOutputChannel);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

    }

    /**
     * Writes a field's number into one column of a constant. The number is converted to raw by the
     * channel currently chosen for that column; nothing is written while no channel is chosen.
     */
    private class ValueTextWatcher implements TextWatcher {

        private final MapValue constant;
        private final ScaledChannel channel;
        private final int index;

        ValueTextWatcher(ScaledChannel theChannel, MapValue constantToSet, int indexIn) {
            this.constant = constantToSet;
            this.index = indexIn;
            this.channel = theChannel;
        }

        @Override
        public void afterTextChanged(Editable editable) {
            String value = editable.toString();
            try {
                // NumberFormat.parse reads the longest valid prefix, so "12abc" writes 12, while
                // empty text or a lone "-" throws and the edit is ignored.
                Number number = numberFormat.parse(value);
                float floatValue = number.floatValue();
                // Column 0 scales with the primary channel and column 1 with the secondary.
                ScaledChannel current = index == ZERO ? outputSelection.getPrimary()
                        : outputSelection.getSecondary();
                if (current == null) {
                    return;
                }
                // The displayed value is turned back into the raw stored value by the chosen
                // channel.
                float valueToSet = current.toRaw(floatValue);
                constant.setValueAndNotify(editorIndex, index, valueToSet);
                notifyConstantChanged(constant);
            } catch (ParseException e) {
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * Reads the column's raw bytes from both constants and formats them in the given channel's
     * units.
     */
    private void updateEditTexts(ScaledChannel channel, EditText thresholdEditText,
                                 EditText hysterisisEditText, int index) {
        float threshold = channel.valueAt(thresholdConstant.getBytes(editorIndex, index), 0);
        String thresholdString = numberFormat.format(threshold);
        // No change notifications while the fields are filled in here
        boolean enabled = callbacksEnabled;
        callbacksEnabled = false;
        thresholdEditText.setText(thresholdString);
        float hysteresis = channel.valueAt(hysteresisConstant.getBytes(editorIndex, index), 0);
        hysterisisEditText.setText(numberFormat.format(hysteresis));
        callbacksEnabled = enabled;
    }

    private class OutputChannelSelectListener implements
            android.widget.AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            ScaledChannel theChoice = (ScaledChannel) adapterView
                    .getItemAtPosition(position);
            // Identity comparison: reselecting the channel already held is a no-op, which absorbs
            // the callback triggered by setSelection during setup.
            if (theChoice != outputSelection.getPrimary()) {
                // The selection is stored before the fields are refreshed so the watchers fired by
                // setText scale with the new channel.
                outputSelection.setPrimary(theChoice);
                // The channel's offset is what gets stored, and findOutputIndex maps it back to a
                // spinner position.
                outputChannelConstant.setValueAndNotify(editorIndex, ZERO, theChoice.offset);
                // The stored threshold and hysteresis bytes are reinterpreted in the new channel's
                // units and shown.
                updateEditTexts(outputSelection.getPrimary(), thresholdEdit,
                        hysteresisEdit, 0);
                notifyConstantChanged(outputChannelConstant);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

    }

    /**
     * Same steps as the primary listener, applied to the secondary selection and column 1.
     */
    private class OutputChannel2SelectListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            ScaledChannel theChoice = (ScaledChannel) adapterView.getItemAtPosition(position);
            if (theChoice != outputSelection.getSecondary()) {
                outputSelection.setSecondary(theChoice);
                outputChannelConstant.setValueAndNotify(editorIndex, 1, theChoice.offset);
                updateEditTexts(outputSelection.getSecondary(), threshold2Edit, hysteresis2Edit, 1);
                notifyConstantChanged(outputChannelConstant);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Enables or disables all four widgets of the second condition together.
     */
    static void setOutputFieldsEnabled(PortEditorFragment theDialog,
                                       boolean enabled) {
        theDialog.outputChannel2Spinner.setEnabled(enabled);
        theDialog.op2Spinner.setEnabled(enabled);
        theDialog.threshold2Edit.setEnabled(enabled);
        theDialog.hysteresis2Edit.setEnabled(enabled);
    }

    private class OpSelectListener implements AdapterView.OnItemSelectedListener {

        /**
         * Column written by this listener: 0 for the first operator spinner, 1 for the second.
         */
        private final int index;

        OpSelectListener(int indexIn) {
            this.index = indexIn;
        }

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            String op = (String) adapterView.getItemAtPosition(position);
            // Empty options are skipped, so selecting one writes nothing.
            if (op.length() > 0) {
                char charValue = op.charAt(0);
                if (charValue != (char) opConstant.getValueAt(editorIndex, index)) {
                    opConstant.setValueAndNotify(editorIndex, index, charValue);
                    notifyConstantChanged(opConstant);
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // "index" defaults to 0 when absent.
        portLabel = getArguments().getString("label");
        editorIndex = getArguments().getInt("index", ZERO);
        String editor = getArguments().getString("editor");
        ecuDefinitions = ElleRenApplication.getCurrentProject().getECUDefinitionProvider().getMainEcu();
        editorDefinition = ecuDefinitions.findGaugeDefinition(editor);
        // The gauge definition's fields are used only as variable names for the port constants,
        // and each lookup result is cast to MapValue.
        portEnabledConstant = (MapValue) ecuDefinitions.findVariable(editorDefinition.getUnits());
        powerOnConstant = (MapValue) ecuDefinitions.findVariable(editorDefinition.getHighWarning());
        activeConstant = (MapValue) ecuDefinitions.findVariable(editorDefinition.getLowDanger());
        outputChannelConstant = (MapValue) ecuDefinitions.findVariable(editorDefinition.getTitle());
        opConstant = (MapValue) ecuDefinitions.findVariable(editorDefinition.getLowValue());
        thresholdConstant = (MapValue) ecuDefinitions.findVariable(editorDefinition.getHighValue());
        hysteresisConstant = (MapValue) ecuDefinitions.findVariable(editorDefinition.getLowWarning());
        additionalConstant = (MapValue) ecuDefinitions.findVariable(editorDefinition.getHighDanger());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.port_edit_control_layout, container, false);
        portEnabledSwitch = (Switch) rootView.findViewById(R.id.portEnabled);
        powerOnSwitch = (Switch) rootView.findViewById(R.id.powerOnValue);
        activeSwitch = (Switch) rootView.findViewById(R.id.activeValue);
        outputChannelSpinner = (Spinner) rootView.findViewById(R.id.outputChannel);
        opSpinner = (Spinner) rootView.findViewById(R.id.Op);
        thresholdEdit = (EditText) rootView.findViewById(R.id.Threshold);
        hysteresisEdit = (EditText) rootView.findViewById(R.id.hysteresis);
        outputChannel2Spinner = (Spinner) rootView.findViewById(R.id.outputChannel2);
        op2Spinner = (Spinner) rootView.findViewById(R.id.Op2);
        threshold2Edit = (EditText) rootView.findViewById(R.id.threshold2);
        hysteresis2Edit = (EditText) rootView.findViewById(R.id.hysteresis2);
        additionalSpinner = (Spinner) rootView.findViewById(R.id.additional);
        portText = (TextView) rootView.findViewById(R.id.Port);
        // Only ScaledChannel entries can be chosen, because selection and scaling rely on offset,
        // toRaw and valueAt.
        List<NumericChannel> pages = ecuDefinitions.getNumericChannels();
        List<ScaledChannel> scaledChannels = new ArrayList<ScaledChannel>();
        for (NumericChannel aChannel : pages) {
            if (aChannel instanceof ScaledChannel) {
                scaledChannels.add((ScaledChannel) aChannel);
            }
        }
        Collections.sort(scaledChannels,NameComparator.NAME_ORDER);
        // The application context is used for the adapters rather than the activity.
        Context context = ElleRenApplication.getAppContext();
        ArrayAdapter<ScaledChannel> channelChoiceAdapter = new ArrayAdapter<ScaledChannel>(context, android.R.layout.simple_spinner_item,
                scaledChannels);
        // Both channel spinners share one adapter, so a position found through
        // outputChannelSpinner is valid for outputChannel2Spinner as well.
        outputChannelSpinner.setAdapter(channelChoiceAdapter);
        outputChannel2Spinner.setAdapter(channelChoiceAdapter);
        ArrayAdapter<String> opSpinnerAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item,
                editorDefinition.getOptions());
        opSpinner.setAdapter(opSpinnerAdapter);
        op2Spinner.setAdapter(opSpinnerAdapter);
        ArrayAdapter<String> additionalSpinnerAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item,
                editorDefinition.getNotes());
        additionalSpinner.setAdapter(additionalSpinnerAdapter);
        portText.setText(portLabel);
        // No listeners are attached yet, so these setChecked calls fire nothing.
        portEnabledSwitch.setChecked(portEnabledConstant.getValueAt(editorIndex, ZERO) > 0);
        powerOnSwitch.setChecked(powerOnConstant.getValueAt(editorIndex, ZERO) > 0);
        activeSwitch.setChecked(activeConstant.getValueAt(editorIndex, ZERO) > 0);
        int notification = (int) outputChannelConstant.getValueAt(editorIndex, ZERO);
        // The stored column-0 value is an offset, mapped here to a spinner position; -1 means no
        // listed channel has that offset.
        int index = findOutputIndex(notification, outputChannelSpinner);
        // The secondary channel is looked up only when the primary was found; otherwise both
        // selections stay null and the watchers skip writes.
        if (index > -1) {
            outputSelection.setPrimary((ScaledChannel) outputChannelSpinner.getAdapter().getItem(index));
            updateEditTexts(outputSelection.getPrimary(),thresholdEdit, hysteresisEdit, 0);
            outputChannelSpinner.setSelection(index);
            int output2 = (int) outputChannelConstant.getValueAt(editorIndex, 1);
            index = findOutputIndex(output2, outputChannelSpinner);
            if (index > -1) {
                outputSelection.setSecondary((ScaledChannel)outputChannel2Spinner.getAdapter().getItem(index));
                updateEditTexts(outputSelection.getSecondary(), threshold2Edit, hysteresis2Edit, 1);
                outputChannel2Spinner.setSelection(index);
            }
        }
        // Operators are stored as character codes and matched against the first character of each
        // option.
        int opIndex = findCharIndex((int)opConstant.getValueAt(editorIndex,0),opSpinner);
        opSpinner.setSelection(opIndex);
        opIndex = findCharIndex((int)opConstant.getValueAt(editorIndex,1),op2Spinner);
        op2Spinner.setSelection(opIndex);
        int additionalIndex = findCharIndex((int)additionalConstant.getValueAt(editorIndex,ZERO),additionalSpinner);
        additionalSpinner.setSelection(additionalIndex);
        // This runs after outputSelection is filled; each ValueTextWatcher converts with the
        // channel currently chosen for its column.
        setListeners();
        return rootView;
    }

    /**
     * Listeners are attached only after every widget holds its stored value, so building the view
     * does not trigger writes through them.
     */
    private void setListeners() {
        Log.d("PortEditorFragment", String.format("setListeners : %s constant %d",portText,thresholdEdit.hashCode()));
        portEnabledSwitch.setOnCheckedChangeListener(new PortEnabledSwitchListener());
        activeSwitch.setOnCheckedChangeListener(new ActiveSwitchListener());
        powerOnSwitch.setOnCheckedChangeListener(new PowerOnSwitchListener());
        outputChannelSpinner.setOnItemSelectedListener(new OutputChannelSelectListener());
        opSpinner.setOnItemSelectedListener(new OpSelectListener(ZERO));
        thresholdEdit.addTextChangedListener(new ValueTextWatcher(outputSelection.getPrimary(), thresholdConstant, ZERO));
        hysteresisEdit.addTextChangedListener(new ValueTextWatcher(outputSelection.getPrimary(), hysteresisConstant, ZERO));
        additionalSpinner.setOnItemSelectedListener(new AdditionalSelectListener());
        outputChannel2Spinner.setOnItemSelectedListener(new OutputChannel2SelectListener());
        op2Spinner.setOnItemSelectedListener(new OpSelectListener(1));
        threshold2Edit.addTextChangedListener(new ValueTextWatcher(outputSelection.getSecondary(), thresholdConstant, 1));
        hysteresis2Edit.addTextChangedListener(new ValueTextWatcher(outputSelection.getSecondary(), hysteresisConstant, 1));
        
        portEnabledConstant.getValueAt(editorIndex, PortEditorFragment.ZERO);
        // The primary widgets are always enabled; the second condition's widgets depend on the
        // additional value.
        powerOnSwitch.setEnabled(true);
        activeSwitch.setEnabled(true);
        outputChannelSpinner.setEnabled(true);
        opSpinner.setEnabled(true);
        thresholdEdit.setEnabled(true);
        hysteresisEdit.setEnabled(true);
        additionalSpinner.setEnabled(true);
        float value = additionalConstant.getValueAt(editorIndex, PortEditorFragment.ZERO);
        // A stored space (32) in the additional constant means no second condition, so its widgets
        // stay disabled.
        boolean enabled = (int) value != 32;
        outputChannel2Spinner.setEnabled(enabled);
        op2Spinner.setEnabled(enabled);
        threshold2Edit.setEnabled(enabled);
        hysteresis2Edit.setEnabled(enabled);
                
        // Set last, so from here on every user change is also reported to the activity.
        callbacksEnabled = true;        
    }

}
