/*
 * Dashboard button component: renders an SVG button whose label and main colour come from a
 * ButtonComponentModel, runs the model's DashboardAction on tap, and fills and reads the editor
 * dialog. populateEditor fills the rows from the model and seeds selectedColour; colour picks
 * update only selectedColour through applyColour, while a picked tune path goes straight to the
 * model; applyEditorValues then writes action, colour and text back. It reports no data sources
 * and no gauges.
 */
package com.elleren.dashboard.button;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.elleren.R;
import com.elleren.dashboard.action.DashboardAction;
import com.elleren.dashboard.adapter.ChannelSelectionListener;
import com.elleren.dashboard.persistence.ButtonComponentModel;
import com.elleren.dashboard.persistence.ComponentModelBase;
import com.elleren.dashboard2.DashItem;
import com.elleren.ecu.Controller;
import com.elleren.ecu.provider.ComponentContext;
import com.trevorpage.tpsvg.SVGParserRenderer;

import java.util.List;

public class ButtonComponentEditor extends SvgGauge {

    //Default colour
    private int selectedColour = 0xFF5BB8DF;

    //No real definition to send since we have no inputs.
    @Override
    public DashItem getPrimaryDefinition(Controller controller) {
        return null;
    }

    //No real definition to send since we have no inputs.
    @Override
    public List<DashItem> listSources(Controller controller) {
        return null;
    }

    //No real definition to send since we have no inputs.
    @Override
    public List<DashItem> getDefinitions() {
        return null;
    }

    //No real definition to send since we have no inputs.
    @Override
    public void setSources(List<? extends DashItem> sourceDefinitions) {
    }

    private ButtonComponentEditor() {
        super();
    }

    @Override
    public String getAssetFolder() {
        return "svg_buttons";
    }

    /**
     * Builds a new button with the button_1.svg drawing at position 250,250 and size 500 by 200,
     * defaulting to the LOGGING_START action and the same colour as selectedColour's default.
     */
    public static GaugeBase createButtonComponent()
    {
        ButtonComponentEditor gauge = new ButtonComponentEditor();

        gauge.loadSvg("button_1.svg");

        gauge.setPosition(250, 250);

        gauge.setSize(500, 200, true);

        ButtonComponentModel buttonModel = (ButtonComponentModel)gauge.model;
        buttonModel.setMainButtonColour(0xFF5BB8DF);
        buttonModel.setAction(DashboardAction.LOGGING_START);

        return gauge;
    }

    public ButtonComponentEditor(ButtonComponentModel model) {
        super(model);
    }

    /**
     * The model itself is passed to the action so TUNE_LOAD can read its file path.
     */
    @Override
    public boolean onTap() {
        ButtonComponentModel buttonModel = (ButtonComponentModel)model;
        buttonModel.getAction().execute(buttonModel);
        return true;
    }

    @Override
    public boolean advanceAnimation() {
        return true;
    }

    @Override
    public boolean animTextElement(String animationId, int pathIndex, Matrix animFamilyTransform, Paint fill, Paint strokeFill, SVGParserRenderer.Textstring outTextResult, float centerX, float centerY)
    {
        // Only the "_animfunctext" element is rewritten: the buffer is cleared, then filled with
        // the custom text if non-empty, else the action's description; for example empty custom
        // text with TUNE_LOAD draws "Load tune". Other elements are left as they are.
        if (animationId.equals("_animfunctext"))
        {
            outTextResult.string.setLength(0);
            ButtonComponentModel buttonModel = (ButtonComponentModel)model;

            /*
             * If a label has been supplied either as part of the persisted state or as a freshly
             * entered string, this is used, otherwise the default string of the action is used.
             */
            String supplied_label = buttonModel.getCustomButtonText();
            if (null != supplied_label && supplied_label.length() > 0)
                outTextResult.string.append(supplied_label);
            else
                outTextResult.string.append(buttonModel.getAction().toString());
        }

        return false;
    }

    @Override
    protected ComponentModelBase createModel()
    {
        return new ButtonComponentModel();
    }

    @Override
    public boolean animElement(String animationId, int pathIndex, Path path, Matrix compoundAnimationTransform, Paint fill, Paint strokeFill) {
        // Only the stroke paint of the main surface takes the model colour; the fill paint is
        // unchanged.
        if (animationId.equals("_animbuttonmainsurface")) {
            ButtonComponentModel buttonModel = (ButtonComponentModel)model;
            strokeFill.setColor(buttonModel.getMainButtonColour());
        }

        return false;
    }

    /**
     * Relies on populateEditor having seeded selectedColour from the model; otherwise the colour
     * written here is the default or one left from an earlier edit. invalidateCache is called once
     * the model has changed.
     */
    @Override
    public void applyEditorValues(ViewGroup modal) {
        Spinner actionSpinner = (Spinner) modal.findViewById(R.id.button_action_spinner);
        EditText customText = (EditText) modal.findViewById(R.id.button_custom_text_value);

        ButtonComponentModel buttonModel = (ButtonComponentModel)model;
        buttonModel.setAction((DashboardAction) actionSpinner.getSelectedItem());
        buttonModel.setMainButtonColour(selectedColour);
        buttonModel.setCustomButtonText (customText.getText().toString ());

        invalidateCache();
    }

    @Override
    public boolean arcParams(String animationId, Path animPath, float x, float y, RectF backgroundOutlineBounds) {
        return false;
    }

    @Override
    public int getGaugeCount()
    {
        return 0;
    }

    @Override
    public void populateEditor(ViewGroup editor, Context context, ChannelSelectionListener channelChangeListener)
    {
        editor.findViewById(R.id.button_action_row).setVisibility(View.VISIBLE);
        editor.findViewById(R.id.button_custom_text_row).setVisibility(View.VISIBLE);

        editor.findViewById(R.id.file_path_row).setVisibility(View.VISIBLE);
        final TextView filePathView = (TextView)editor.findViewById(R.id.file_path_value);
        final TextView filePathLabel = (TextView)editor.findViewById(R.id.file_path_label);

        final ButtonComponentModel model = (ButtonComponentModel)this.model;
        filePathView.setText(model.getFilePath());
        filePathView.setOnClickListener(new ButtonFilePathClickListener(filePathView, model));

        final Spinner actionSpinner = (Spinner)editor.findViewById(R.id.button_action_spinner);
        // The adapter holds DashboardAction.values() in declaration order, so each action's
        // ordinal is its spinner position, which setSelection below relies on.
        ArrayAdapter<DashboardAction> channelAdaptor = new ArrayAdapter(context, android.R.layout.simple_list_item_1, DashboardAction.values());
        actionSpinner.setAdapter(channelAdaptor);

        int actionId = model.getAction().ordinal();

        // The file path view and label are shown only while TUNE_LOAD is selected. The listener is
        // set before setSelection so the selection made below also reaches it.
        actionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                int newStatus = (actionSpinner.getSelectedItem() == DashboardAction.TUNE_LOAD) ? View.VISIBLE : View.GONE;
                filePathView.setVisibility(newStatus);
                filePathLabel.setVisibility(newStatus);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        actionSpinner.setSelection(actionId);

        editor.findViewById(R.id.main_colour_row).setVisibility(View.VISIBLE);
        final View mainColourSelector = editor.findViewById(R.id.main_colour_block);
        mainColourSelector.setBackgroundColor(model.getMainButtonColour());
        // Clicking the swatch opens a picker whose choice reaches applyColour, not the model.
        mainColourSelector.setOnClickListener(new ButtonColourClickListener(this, context, mainColourSelector));

        // Reset to the model's colour so that closing the editor without picking keeps the current
        // colour when applyEditorValues runs.
        selectedColour = model.getMainButtonColour();

        ((EditText)editor.findViewById(R.id.button_custom_text_value)).setText(model.getCustomButtonText());
    }

    /**
     * Changes the swatch and the pending colour only; the model gets it in applyEditorValues.
     */
    public void applyColour(View colourView, int colour)
    {
        colourView.setBackgroundColor(colour);
        selectedColour = colour;
    }

    @Override
    public GaugeBase cloneFor(ComponentContext context)
    {
        return new ButtonComponentEditor(new ButtonComponentModel((ButtonComponentModel) model));
    }
}
