/*
 * Builds the view for one tuning dialog panel, chosen by the panel's title. Four reserved titles
 * (required fuel, trigger wizard, TPS calibration, real time clock) each get a fixed form
 * assembled by hand from row layouts inside a shared container. Any other title goes to
 * TuningFormBuilder. Each result is tagged with an id that says which kind of form it is, and is
 * set to fill its parent before it is returned.
 */
package com.elleren.tuningui.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elleren.R;
import com.elleren.dialog3.DialogPanel;

public class FormLayoutCreator {
    /**
     * The title decides everything: a null title makes the string switch throw
     * NullPointerException, and any title other than the four reserved ones falls through to the
     * generic builder.
     */
    public static ViewGroup createForm(String tag, DialogPanel dialogPanel,
                                       LayoutInflater inflater, int viewWidth,
                                       int viewHeight, Context context) {
        String title = dialogPanel.getTitle();
        Log.d("FormLayoutCreator", String.format("Requesting to make a form called %s", title));
        ViewGroup panel_layout = null;

        switch (title) {
            case "_ElleRen_required_fuel": //Required Fuel
            {
                // The container is inflated with no parent, so the caller must attach the returned
                // view; rows are added to the inner R.id.container view, not to this outer one.
                ViewGroup form_layout = (ViewGroup)inflater.inflate(R.layout.tuning_form_container, null);
                panel_layout = form_layout.findViewById(R.id.container);
                if (panel_layout instanceof TuningFormLayout)
                {
                    TuningFormLayout layout= (TuningFormLayout)panel_layout;
                    // The size passed on is the given view size less 70 horizontally and 60
                    // vertically, so a 1080 by 720 area becomes 1010 by 660; a container of any
                    // other class skips this step.
                    layout.setAvailableSize(viewWidth - 70, viewHeight - 60);
                }
                // Each row is inflated against panel_layout with attachToRoot false, so it picks
                // up that parent's layout params and is then added explicitly by addView.
                ViewGroup row1 = (ViewGroup) inflater
                        .inflate(R.layout.tuning_form_row_list_numeric, panel_layout, false);
                ((TextView) row1.findViewById(R.id.label)).setText(context.getResources().getText(R.string.required_fuel_per_cylinder));
                // Every numeric row template uses the same R.id.value, so each value view is given
                // its own id here; other code can then find each field by id within this form
                // without the rows clashing.
                row1.findViewById(R.id.value).setId(R.id.req_fuel);
                panel_layout.addView(row1);

                // This row's value copies the label's default text colour and is set italic, which
                // makes it look different from the editable value in the row above.
                ViewGroup row2 = (ViewGroup) inflater
                        .inflate(R.layout.tuning_form_row_list_numeric, panel_layout, false);
                ((TextView) row2.findViewById(R.id.label)).setText(context
                        .getResources().getText(R.string.required_fuel_scaled_downloaded));
                ((TextView) row2.findViewById(R.id.value)).setTextColor(((TextView) row2.findViewById(R.id.label)).getTextColors().getDefaultColor());
                ((TextView) row2.findViewById(R.id.value)).setTypeface(null, Typeface.ITALIC);
                row2.findViewById(R.id.value).setId(R.id.req_fuel_downloaded);
                panel_layout.addView(row2);

                // The button row template's button is renamed to R.id.req_fuel_button so it can be
                // found apart from other forms' buttons.
                ViewGroup row3 = (ViewGroup) inflater
                        .inflate(R.layout.tuning_form_row_list_button, panel_layout, false);
                ((TextView) row3.findViewById(R.id.button)).setText(context
                        .getResources().getText(R.string.calculate_required_fuel));
                row3.findViewById(R.id.button).setId(R.id.req_fuel_button);
                panel_layout.addView(row3);

                // The id marks which special form this is; panel_layout is then pointed at the
                // outer container so that it, not the inner row holder, is sized and returned.
                form_layout.setId(R.id.tuning_ui_form_special_reqfuel);
                panel_layout = form_layout;
                break;
            }

            case "_ElleRen_std_trigwiz": // Trigger wizard
            {
                ViewGroup form_layout = (ViewGroup)inflater.inflate(R.layout.tuning_form_container, null);
                panel_layout = form_layout.findViewById(R.id.container);
                if (panel_layout instanceof TuningFormLayout)
                {
                    TuningFormLayout layout= (TuningFormLayout)panel_layout;
                    layout.setAvailableSize(viewWidth - 70, viewHeight - 60);
                }

                ViewGroup row1 = (ViewGroup) inflater
                        .inflate(R.layout.tuning_form_row_list_large_numeric, panel_layout, false);
                ((TextView) row1.findViewById(R.id.label)).setText(context.getResources().getText(R.string.advance));
                row1.findViewById(R.id.value).setId(R.id.advanceDisplay);
                panel_layout.addView(row1);

                ViewGroup row2 = (ViewGroup) inflater
                        .inflate(R.layout.tuning_form_row_list_numeric, panel_layout, false);
                ((TextView) row2.findViewById(R.id.label)).setText(context
                        .getResources().getText(R.string.trigger_offset));
                row2.findViewById(R.id.value).setId(R.id.triggerOffset);
                panel_layout.addView(row2);

                ViewGroup row3 = (ViewGroup) inflater
                        .inflate(R.layout.tuning_form_row_list_button, panel_layout, false);
                ((Button) row3.findViewById(R.id.button)).setText(context
                        .getResources().getText(R.string.increment_offset));
                // The button row has a second button; here it gets the decrement label and is made
                // visible, while the first button carries the increment label.
                Button rightButton = ((Button) row3.findViewById(R.id.button_2));
                rightButton.setText(context.getResources().getText(R.string.decrement_offset));
                rightButton.setVisibility(View.VISIBLE);
                panel_layout.addView(row3);

                form_layout.setId(R.id.tuning_ui_form_special_trigwiz);
                panel_layout = form_layout;
                break;
            }

            case "_ElleRen_std_calibrate_tps": // TPS Calibration
            {
                ViewGroup form_layout = (ViewGroup)inflater.inflate(R.layout.tuning_form_container, null);
                panel_layout = form_layout.findViewById(R.id.container);
                if (panel_layout instanceof TuningFormLayout)
                {
                    TuningFormLayout layout= (TuningFormLayout)panel_layout;
                    layout.setAvailableSize(viewWidth - 70, viewHeight - 60);
                }

                ViewGroup row1 = (ViewGroup) inflater
                        .inflate(R.layout.tuning_form_row_list_numeric, panel_layout, false);
                ((TextView) row1.findViewById(R.id.label)).setText(context.getResources().getText(R.string.closed_throttle_adc_count));
                row1.findViewById(R.id.value).setId(R.id.closedThrottleAdcCount);
                panel_layout.addView(row1);

                ViewGroup row2 = (ViewGroup) inflater
                        .inflate(R.layout.tuning_form_row_list_numeric, panel_layout, false);
                ((TextView) row2.findViewById(R.id.label)).setText(context.getResources().getText(R.string.full_throttle_adc_count));
                row2.findViewById(R.id.value).setId(R.id.fullThrottleAdcCount);
                panel_layout.addView(row2);

                ViewGroup row3 = (ViewGroup) inflater
                        .inflate(R.layout.tuning_form_row_list_button, panel_layout, false);
                ((TextView) row3.findViewById(R.id.button)).setText(context.getResources().getText(R.string.perform_tps_calibration));
                // Unlike the other forms, this button keeps the template's R.id.button id.
                panel_layout.addView(row3);

                form_layout.setId(R.id.tuning_ui_form_special_tps);
                panel_layout = form_layout;
                break;
            }

            case "_ElleRen_rtc": // Real Time Clock
            {
                ViewGroup form_layout = (ViewGroup)inflater.inflate(R.layout.tuning_form_container, null);
                panel_layout = form_layout.findViewById(R.id.container);
                if (panel_layout instanceof TuningFormLayout)
                {
                    TuningFormLayout layout= (TuningFormLayout)panel_layout;
                    layout.setAvailableSize(viewWidth - 70, viewHeight - 60);
                }

                // The whole clock form is one prebuilt layout added as a single row.
                ViewGroup row1 = (ViewGroup) inflater
                        .inflate(R.layout.ms3_rtc, panel_layout, false);
                panel_layout.addView(row1);

                form_layout.setId(R.id.tuning_ui_form_special_rtc);
                panel_layout = form_layout;
                break;
            }
            default:
            {
                // The generic form gets a shared id, so all user defined panels look the same to
                // code that checks the id.
                panel_layout = TuningFormBuilder.createForm(dialogPanel, inflater, viewWidth, viewHeight, context);
                panel_layout.setId(R.id.tuning_ui_form_regular_user_defined);
                break;
            }
        }
        //Sets all the layouts to fill parent
        panel_layout.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        // For the four special forms the returned view is the outer container that holds the rows,
        // not the inner container.
        return panel_layout;
    }
}
