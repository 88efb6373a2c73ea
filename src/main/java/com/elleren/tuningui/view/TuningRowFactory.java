/*
 * Builds single form rows for dialog fields: one for a spinner and one for a numeric value. Each
 * builder inflates a row layout with no parent and labels it from the dialog item, adding the
 * field's own label in parentheses when the field is a ValueBase. It gives the widgets shared ids,
 * stores the data field on the widget, and registers an enabler so that later item changes update
 * enabled state. The row's tag holds the action its click should run.
 */
package com.elleren.tuningui.view;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.elleren.R;
import com.elleren.dialog3.DialogMember;
import com.elleren.dialog3.FieldItem;
import com.elleren.ecu.config.BitFieldValue;
import com.elleren.ecu.config.DataElement;
import com.elleren.ecu.config.FormattedChannel;
import com.elleren.ecu.config.RangedChannel;
import com.elleren.ecu.config.ValueBase;
import com.elleren.tuningui.action.ConfigureAction;
import com.elleren.tuningui.action.ShowAction;
import com.elleren.util.StringUtils;

/**
 * Factory that creates View components from a Channel
 */
@SuppressLint("InflateParams")
abstract class TuningRowFactory {

	/**
	 * The item must be a FieldItem. The spinner is enabled only when the item is active and not
	 * hidden, while the label follows activity alone.
	 */
	@SuppressLint("SetTextI18n")
	static ViewGroup createSpinnerRow(DataElement field, DialogMember item, LayoutInflater inflater) {
		boolean isActive = item.isActive();

		FieldItem spinner = (FieldItem) item;

		ViewGroup row = (ViewGroup) inflater.inflate(R.layout.tuning_form_row_list_spinner, null, false);

		TextView label = (TextView) row.findViewById(R.id.label);
		if (field instanceof ValueBase) {
			// A ValueBase field is expected here to also be a BitFieldValue, or the cast fails.
			BitFieldValue value = (BitFieldValue) field;
			String localeValue = value.getLabel();
			label.setText(spinner.getLabel() + StringUtils.wrapInParens(localeValue));
		} else {
			label.setText(spinner.getLabel());
		}
		if (item.isHidden()) {
			label.setEnabled(isActive);
		}

		label.setId(R.id.tuning_ui_label);
		Spinner widget = (Spinner) row.findViewById(R.id.spinner);
		// Every row reuses the same label and widget ids, so lookups by id must be done within a
		// single row.
		widget.setId(R.id.tuning_ui_spinner);

		widget.setTag(field);
		widget.setEnabled(isActive && !item.isHidden());
		label.setEnabled(isActive);

		// The enabler keeps the spinner and label in step when the item's active or hidden state
		// changes later.
		spinner.setListener(new SpinnerEnabler(item, widget, label));
		row.setTag(new ConfigureAction(row));
		return row;
	}

	/**
	 * The value text comes from a RangedChannel's formatted current value when the field is a
	 * ValueBase, and otherwise from a FormattedChannel's text, so the field must be one of these
	 * two.
	 */
	static ViewGroup createNumericRow(DataElement field, DialogMember item, LayoutInflater inflater) {
		boolean isActive = item.isActive();

		FieldItem uiItem = (FieldItem) item;

		ViewGroup row = (ViewGroup) inflater.inflate(R.layout.tuning_form_row_list_numeric, null, false);

		/* LABEL HANDLING */
		TextView label = row.findViewById(R.id.label);
		if (field instanceof ValueBase) {
			String localeValue = ((RangedChannel) field).getLabel();
			label.setText(String.format("%s%s", uiItem.getLabel(), StringUtils.wrapInParens(localeValue)));
		} else {
			label.setText(uiItem.getLabel());
		}
		if (item.isHidden()) {
			label.setEnabled(isActive);
		}
		label.setId(R.id.tuning_ui_label);

		/* FIELD HANDLING */
		TextView textView = row.findViewById(R.id.value);
		if (field instanceof ValueBase) {
			String value = ((RangedChannel) field).formatCurrent();
			textView.setText(value);
		} else {
			textView.setText(String.valueOf(((FormattedChannel) field).getText()));
		}

		textView.setId(R.id.tuning_ui_field);
		textView.setTag(field);
		textView.setEnabled(isActive && !item.isHidden());
		label.setEnabled(isActive);

		// The row's tag is a ShowAction here, whereas spinner rows get a ConfigureAction.
		uiItem.setListener(new ControllerLabelEnabler(item, label, textView));
		row.setTag(new ShowAction(row));
		return row;
	}
}
