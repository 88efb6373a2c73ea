/*
 * Lays out a tooltip panel with two rows of buttons for choosing how much a table edit changes a
 * cell: a fixed increment row (multiples of a base step) and a percentage scale row. At any time
 * one button across both rows is shown as selected. A click records the choice in the shared
 * ScaleSettings for this table and makes the table editor refresh. Each time the view is built,
 * the panel is set to hide itself two seconds later.
 */
package com.elleren.tuningui.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.elleren.R;
import com.elleren.tooltip.ToolTipManager;
import com.elleren.tooltip.ToolTipProvider;
import com.elleren.tuningui.ScaleSettings;
import com.elleren.tuningui.curve.TableEditorFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class StepModeView extends ToolTipProvider {

    private LinearLayout incrementButtons;
    private LinearLayout scaleButtons;
    /**
     * Holds five increment values (1, 5, 10, 20 and 50 times the base step), indexed like the
     * increment buttons; the layout therefore must not have more than five increment buttons.
     */
    private final ArrayList<Double> incrementValues;
    private final ArrayList<Integer> scaleValues;
    private Button selectedButton;

    public interface StepModeListener {

    }

    private final Handler handler;
    private final StepModeListener listener;
    private final String tableName;

    /**
     * The listener is later cast to TableEditorFragment on every click, so it must be one. A base
     * step of 0.1 gives button labels 0.10, 0.50, 1.00, 2.00 and 5.00, written with the default
     * locale's decimal mark.
     */
    public StepModeView(String tableName, double baseStep, StepModeListener listener) {
        super();
        this.tableName = tableName;
        this.listener = listener;

        incrementValues = new ArrayList<>();
        incrementValues.add(baseStep);
        incrementValues.add(baseStep * 5);
        incrementValues.add(baseStep * 10);
        incrementValues.add(baseStep * 20);
        incrementValues.add(baseStep * 50);

        scaleValues = new ArrayList<>();
        scaleValues.add(1);
        scaleValues.add(5);
        scaleValues.add(10);
        scaleValues.add(20);
        scaleValues.add(50);

        // The handler holds this view only weakly, so a pending hide message does not keep it
        // alive.
        handler = new StepModeHandler(this);
    }

    @Override
    public View createView(Context context) {
        // The global step mode flag picks which row shows the initial selection: in step mode it
        // is the scale button at the stored step index, otherwise the increment button at the
        // stored multiplier index.
        ScaleSettings settings = ScaleSettings.INSTANCE;
        View view = LayoutInflater.from(context).inflate(R.layout.table_editor_step_mode_3, null);
        incrementButtons = view.findViewById(R.id.increment_buttons);
        scaleButtons = view.findViewById(R.id.scale_buttons);

        for (int i = 0; i < incrementButtons.getChildCount(); i++) {
            final int index = i;
            // One selected button is shared across both rows, so a click in either row clears the
            // other row's highlight before it marks the clicked button.
            incrementButtons.getChildAt(i).setOnClickListener(clicked -> {
                if (selectedButton != null) {
                    selectedButton.setSelected(false);
                }
                selectedButton = (Button) clicked;
                selectedButton.setSelected(true);
                // The index is saved under this table's name, and the editor then refreshes so the
                // new step takes effect.
                ScaleSettings.INSTANCE.setMultiplierIndex(tableName, index);
                ((TableEditorFragment) listener).refreshAll();
            });
            if (!settings.isStepMode() && i == settings.getMultiplierIndex()) {
                selectedButton = (Button) incrementButtons.getChildAt(i);
                selectedButton.setSelected(true);
            }
            ((Button) incrementButtons.getChildAt(i)).setText(String.format("%.2f", incrementValues.get(i)));
        }
        for (int i = 0; i < scaleButtons.getChildCount(); i++) {
            final int index = i;
            scaleButtons.getChildAt(i).setOnClickListener(clicked -> {
                if (selectedButton != null) {
                    selectedButton.setSelected(false);
                }
                selectedButton = (Button) clicked;
                selectedButton.setSelected(true);
                ScaleSettings.INSTANCE.setStepIndex(tableName, index);
                ((TableEditorFragment) listener).refreshAll();
            });
            // This mirrors the increment loop: a scale button at index 2 reads "10%" and is
            // preselected only when step mode is on and the stored step index is 2.
            if (settings.isStepMode() && i == settings.getStepIndex()) {
                selectedButton = (Button) scaleButtons.getChildAt(i);
                selectedButton.setSelected(true);
            }
            ((Button) scaleButtons.getChildAt(i)).setText(String.format("%d%%", scaleValues.get(i)));
        }
        // Remove any outstanding callbacks to prevent from closing prematurely
        handler.removeCallbacksAndMessages(null);
        // Set a callback to hide the view in two seconds
        handler.sendEmptyMessageDelayed(0, 2000);

        return view;
    }

    /**
     * Every message, whatever its content, hides the owning tooltip through the ToolTipManager.
     */
    static class StepModeHandler extends Handler {
        WeakReference<StepModeView> owner;

        StepModeHandler(StepModeView owner) {
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            StepModeView owner = this.owner.get();
            ToolTipManager.INSTANCE.hide(owner);
        }
    }
}
