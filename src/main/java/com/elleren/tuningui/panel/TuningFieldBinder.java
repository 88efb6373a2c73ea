/*
 * Connects tuning-panel views to controller data elements and writes user edits back. Each bind
 * method reads the element stored in a view's tag and attaches a listener. bindTuningSpinner uses
 * this binder itself, so onItemSelected writes the chosen label, and it validates
 * squirts-per-cycle choices against cylinder count and alternation before writing the divider.
 * Field clicks store selectedField and selectedView and open the numeric entry, and onValueEntered
 * and refresh later act on that pair. Command buttons are gathered during binding, and
 * flushPendingButtons sends their value requests according to close mode. init must run first
 * because the listeners use tuningUi and config.
 */
package com.elleren.tuningui.panel;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.elleren.R;
import com.elleren.adapter.FilteredListAdapter;
import com.elleren.dialog3.CloseButtonMember;
import com.elleren.dialog3.DropdownMember;
import com.elleren.dialog3.EcuRefItem;
import com.elleren.dialog3.ItemListHolder;
import com.elleren.dialog3.ListItem;
import com.elleren.ecu.Controller;
import com.elleren.ecu.config.BitFieldValue;
import com.elleren.ecu.config.DataElement;
import com.elleren.ecu.config.FormattedChannel;
import com.elleren.ecu.config.OptionChannel;
import com.elleren.ecu.config.RangedChannel;
import com.elleren.ecu.config.ValueBase;
import com.elleren.tuningui.TuningEventListener;
import com.elleren.util.DataUtils;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;

public abstract class TuningFieldBinder implements AdapterView.OnItemSelectedListener {
    private static final String TAG = TuningFieldBinder.class.getName();

    /**
     * Set by init. The UI notifications in onValueEntered, onItemSelected, flushPendingButtons and
     * field clicks go through it.
     */
    TuningEventListener tuningUi;

    /**
     * Source for the cylinder, divider and alternate channels used in the squirts-per-cycle logic.
     * It is also set by init.
     */
    Controller config;
    /**
     * Filled by bindCommandButton in bind order and created lazily, so it is null until the first
     * button is bound.
     */
    private ArrayList<CloseButtonMember> pendingButtons;

    private final FieldClickListener fieldClickListener = new FieldClickListener();

    // Spinners whose first selection callback has already been skipped
    final HashSet<View> busyViews = new HashSet<>();

    /**
     * Set together with selectedView by FieldClickListener. It decides which branch onValueEntered
     * and refresh take.
     */
    DataElement selectedField;
    TextView selectedView;

    public void init(TuningEventListener listener, ViewGroup rootView, Context context,
                     Controller config, String currentPage) {
        this.tuningUi = listener;
        this.config = config;
    }

    /**
     * Shows the current value of the field last edited through the numeric entry again.
     */
    public void refresh() {
        // Only RangedChannel selections are reformatted here. Other field types keep their current
        // text.
        if (selectedView != null && selectedField instanceof RangedChannel) {
            selectedView.setText(((RangedChannel) selectedField).formatCurrent());
        }
    }

    public void bindEnumSpinner(View view) {
        Spinner spinner = view.findViewById(R.id.spinner);
        DropdownMember tag = (DropdownMember) spinner.getTag();
        // Restores the tag's stored index, then attaches a listener that is given this binder and
        // the tag.
        spinner.setSelection(tag.getSelectedIndex());
        spinner.setOnItemSelectedListener(new PositionSelectionListener(this, tag));
    }

    public void bindCommandButton(View view) {
        Button button = view.findViewById(R.id.commandButton);
        CloseButtonMember member = (CloseButtonMember) button.getTag();
        button.setOnClickListener(new ValueSyncClickListener(this, member));
        // Each bound button is also recorded, so flushPendingButtons can act on it later.
        if (pendingButtons == null) pendingButtons = new ArrayList<>();
        pendingButtons.add(member);
    }

    public void bindFieldClick(View view) {
        view.setOnClickListener(fieldClickListener);
    }

    public void bindOptionSpinner(View view) {
        Spinner spinner = view.findViewById(R.id.spinner);
        EcuRefItem tag = (EcuRefItem) spinner.getTag();
        spinner.setOnItemSelectedListener(new ComboSelectionListener(this, tag));
    }

    public void bindChoiceSpinner(View view) {
        Spinner spinner = view.findViewById(R.id.spinner);
        ListItem tag = (ListItem) spinner.getTag();
        spinner.setOnItemSelectedListener(new ProfileSelectionListener(this, tag));
    }

    public void bindSeekBar(View view) {
        SeekBar seekBar = view.findViewById(R.id.value);
        // The seek bar's tag holds its channel, and the listener also updates the separate value
        // text view.
        RangedChannel channel = (RangedChannel) seekBar.getTag();
        TextView textView = view.findViewById(R.id.seekBarValue);
        seekBar.setOnSeekBarChangeListener(new SeekBarValueListener(this, channel, textView));
    }

    public void bindListSpinner(View view) {
        final Spinner spinner = view.findViewById(R.id.spinner);
        ItemListHolder tag = (ItemListHolder) spinner.getTag();
        spinner.setOnItemSelectedListener(new ItemSelectionListener(this, tag));
    }

    public void bindTuningSpinner(View view, Context context) {
        Spinner spinner = view.findViewById(R.id.tuning_ui_spinner);
        DataElement channel = (DataElement) spinner.getTag();
        FilteredListAdapter adapter;
        // ValueBase channels are treated as bit fields whose labels are offset by their base
        // value. Other channels are option lists starting at 0.
        if (channel instanceof ValueBase) {
            BitFieldValue p = (BitFieldValue) channel;
            adapter = new FilteredListAdapter(context,
                    R.layout.tuning_spinner_item,
                    p.getLabels(),
                    p.getBaseValue()
            );
        } else {
            OptionChannel optionChannel = (OptionChannel) channel;
            adapter = new FilteredListAdapter(context,
                    R.layout.tuning_spinner_item,
                    optionChannel.getLabels(),
                    0
            );
        }
        adapter.setDropDownLayoutId(android.R.layout.select_dialog_item);
        spinner.setAdapter(adapter);
        int selected;
        // For squirts-per-cycle channels the selection is not the stored value but the label for
        // cylinders divided by the divider.
        if (channel.name.startsWith("ElleRen_squirts_per_cycle")) {
            // The shown value is derived from the cylinder count and the cylinders per squirt
            BitFieldValue p = (BitFieldValue) channel;
            String paramName = channel.name;
            String paramIndex = String.valueOf(p.getPage());
            // Names ending in _1 and _2 use fixed indexes. Other squirt channels use their page
            // number as the index.
            if (paramName.equals("ElleRen_squirts_per_cycle_1")) {
                paramIndex = "1";
            } else if (paramName.equals("ElleRen_squirts_per_cycle_2")) {
                paramIndex = "2";
            }
            int cylinders = (int) DataUtils.getNCylinders(config, paramIndex).getRoundedValue();
            int sc = (int) DataUtils.getDivider(config, paramIndex).getRoundedValue();
            // A divider of 0 becomes 1 so the division below cannot throw. For example, 8
            // cylinders with a divider of 4 selects the label "2".
            if (sc == 0) {
                sc = 1;
            }
            selected = DataUtils.findIndexWithOffset(String.valueOf(cylinders / sc), p.getLabels(), 0);
            spinner.setSelection(selected);
        } else {
            if (channel instanceof ValueBase) {
                selected = (int) ((BitFieldValue) channel).getRoundedValue();
                // toSourcePosition maps the stored value to the adapter position of its label.
                selected = adapter.toSourcePosition(selected);
                spinner.setSelection(selected);
            } else {
                selected = (int) channel.getValue();
                selected = adapter.toSourcePosition(selected);
                spinner.setSelection(selected);
            }
        }
        // Because of busyViews, the first selection callback this binder receives from each
        // spinner writes nothing.
        spinner.setOnItemSelectedListener(this);
        // A click on the surrounding row is passed on to the spinner.
        view.setOnClickListener(new SpinnerClickListener(spinner));
    }

    public void flushPendingButtons() {
        // With no command buttons bound there is nothing to send.
        if (pendingButtons == null) return;
        for (CloseButtonMember btn : pendingButtons) {
            // Mode 1 always requests the target's value, mode 2 only when the button is active and
            // mode 3 only when it is inactive. Any other mode sends nothing.
            switch (btn.getCloseMode()) {
                case 1:
                    tuningUi.sendValueRequest(btn.getTarget());
                    break;
                case 2:
                    if (btn.isActive()) {
                        tuningUi.sendValueRequest(btn.getTarget());
                    }
                    break;
                case 3:
                    if (!btn.isActive()) {
                        tuningUi.sendValueRequest(btn.getTarget());
                    }
                    break;
            }
        }
    }

    public void onValueEntered(String value) {
        if (selectedField instanceof RangedChannel) {
            final TextView source = this.selectedView;
            RangedChannel channel = (RangedChannel) source.getTag();
            if (channel != null) {
                try {
                    // The text is parsed with the default locale's number format. A ParseException
                    // leaves both the channel and the text unchanged.
                    float curValue = DecimalFormat.getInstance().parse(value).floatValue();
                    // The value is written at index 0, the text is reformatted from the channel,
                    // and the UI is told about the write and its page.
                    channel.setValue(0, curValue);
                    source.setText(channel.formatCurrent());
                    tuningUi.onValueWritten(channel);
                    tuningUi.onPageSelected(channel.getPage());
                } catch (ParseException e) {
                }
            }
        } else if (selectedField instanceof FormattedChannel) {
            final TextView source = this.selectedView;
            FormattedChannel channel = (FormattedChannel) source.getTag();
            if (channel != null) {
                try {
                    double curValue = DecimalFormat.getInstance().parse(value).floatValue();
                    // The value is truncated to int, so "12.7" stores 12. Only the text is
                    // refreshed here, and no write notification is sent.
                    channel.setValue((int) curValue);
                    source.setText(channel.getText());
                } catch (ParseException e) {
                }
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
        // HashSet.add returns true only the first time a spinner is seen, so that first callback
        // returns early. Later callbacks continue.
        if (busyViews.add(adapterView)) {
            return;
        }
        DataElement channel = (DataElement) adapterView.getTag();
        FilteredListAdapter mAdapter = (FilteredListAdapter) adapterView.getAdapter();
        // The label text at the chosen position is stored directly in option channels.
        String constantValue = mAdapter.getText(pos);
        if (channel instanceof OptionChannel) {
            OptionChannel optionChannel = (OptionChannel) channel;
            optionChannel.setValue(constantValue);
        } else {
            BitFieldValue p = (BitFieldValue) channel;
            int selected = (int) p.getRoundedValue();
            // countValidItems gives the position the current value occupies. Selecting that same
            // position writes nothing.
            int stringCurValue = DataUtils.countValidItems(selected, p.getLabels(), p.getBaseValue());
            if (adapterView.getSelectedItemPosition() == stringCurValue) {
                Log.d(TAG, "Spinner is already at constant value, skipping");
                return;
            }
            boolean sync = true;
            if (p.name.startsWith("ElleRen_squirts_per_cycle")) {
                // The _1 and _2 variants use a fixed index
                String paramIndex = Integer.toString(p.getPage());
                if (p.name.equals("ElleRen_squirts_per_cycle_1")) {
                    paramIndex = "1";
                } else if (p.name.equals("ElleRen_squirts_per_cycle_2")) {
                    paramIndex = "2";
                }
                // The chosen label text is read as the squirt count.
                int squirtCount = Integer.parseInt(constantValue);
                RangedChannel squirtField = DataUtils.getDivider(config, paramIndex);
                int cylindersCount = (int) DataUtils.getNCylinders(config, paramIndex).getRoundedValue();
                int shouldBeAlternated = (int) DataUtils.getAlternate(config, paramIndex).getRoundedValue();

                // Example: 8 cylinders with 2 squirts gives 4 per cycle, and alternation passes
                // because 4 < 8 and 8 % 8 == 0. 6 cylinders with 4 squirts fails the divisor test,
                // and 8 with 1 squirt fails alternation because 8 is not below 8.
                int curCylindersPerCycle = cylindersCount / squirtCount;
                if (cylindersCount % squirtCount > 0) {
                    tuningUi.showInvalidSquirtsError(cylindersCount + " cylinders is not valid with " + squirtCount + " squirts. Number of squirts should be an integer divisor of cylinder count.");
                    sync = false;
                } else if (shouldBeAlternated == 1 && !(curCylindersPerCycle < cylindersCount && cylindersCount % (curCylindersPerCycle * 2) == 0)) {
                    tuningUi.showInvalidSquirtsError("Cannot alternate this number of squirts per engine cycle with this number of cylinders.");
                    sync = false;
                }
                if (sync) {
                    // The divider receives the cylinders per squirt. The squirt channel itself is
                    // only reported further down.
                    squirtField.setValue(0, curCylindersPerCycle);
                    tuningUi.onValueWritten(squirtField);
                } else {
                    // After this removal, the callback from the reverting setSelection is caught
                    // by the add check instead of writing.
                    busyViews.remove(adapterView);
                    int sc = (int) DataUtils.getDivider(config, paramIndex).getRoundedValue();
                    if (sc == 0) {
                        sc = 1;
                    }
                    // Reverts to the label that matches the stored divider. A result of -1 means
                    // no label matches, and the rejected choice stays shown.
                    pos = DataUtils.findIndexWithOffset(String.valueOf(cylindersCount / sc), p.getLabels(), 0);
                    if (pos == -1) {
                        return;
                    }
                    adapterView.setSelection(pos);
                }
            } else {
                // Any other bit field stores the chosen label text.
                p.setLabelValue(constantValue);
            }
            if (sync) {
                // An accepted choice reports the channel and then its page.
                tuningUi.onValueWritten(p);
                tuningUi.onPageChangedAndNotify(p.getPage());
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    /**
     * Records which field the numeric entry targets. refresh and onValueEntered rely on
     * selectedField and selectedView.
     */
    private class FieldClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            final TextView value = view.findViewById(R.id.tuning_ui_field);
            // Clicks on disabled fields are ignored, and the earlier selection is kept.
            if (!value.isEnabled()) return;
            final TextView nameView = view.findViewById(R.id.tuning_ui_label);

            selectedField = (DataElement) value.getTag();
            selectedView = value;
            // Opens the numeric entry with the field's label and current text, passing this
            // binder.
            tuningUi.showNumericEntry(TuningFieldBinder.this, nameView.getText().toString(), value.getText().toString());
        }
    }
}
