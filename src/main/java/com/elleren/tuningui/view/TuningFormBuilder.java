/*
 * Builds the view for one dialog panel. It inflates a container, gives its TuningFormLayout the
 * available size, then walks the panel's members in order and appends one row for each member of a
 * recognised type, skipping the rest. Field members resolve their control and get a dropdown,
 * numeric, single-index array or plain text row. Close buttons, sliders, list items, dropdowns,
 * item holders and reference items each get their own inflated row. Some rows register a
 * MemberListener so that later active changes reach their views, and most rows built here carry an
 * action object as their tag.
 */
package com.elleren.tuningui.view;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.elleren.R;
import com.elleren.adapter.FilteredListAdapter;
import com.elleren.dialog3.CloseButtonMember;
import com.elleren.dialog3.DialogMember;
import com.elleren.dialog3.DialogPanel;
import com.elleren.dialog3.DropdownMember;
import com.elleren.dialog3.EcuRefItem;
import com.elleren.dialog3.FieldItem;
import com.elleren.dialog3.ItemListHolder;
import com.elleren.dialog3.ListItem;
import com.elleren.dialog3.MemberListener;
import com.elleren.dialog3.OrientedItem;
import com.elleren.ecu.EcuChannel;
import com.elleren.ecu.ScalarMap;
import com.elleren.ecu.config.BaseChannel;
import com.elleren.ecu.config.BitFieldValue;
import com.elleren.ecu.config.FormattedChannel;
import com.elleren.ecu.config.MapValue;
import com.elleren.ecu.config.OptionChannel;
import com.elleren.ecu.config.RangedChannel;
import com.elleren.ecu.config.Trackable;
import com.elleren.ecu.config.ValueBase;
import com.elleren.tuningui.action.ActivateAction;
import com.elleren.tuningui.action.DeactivateAction;
import com.elleren.tuningui.action.DisableAction;
import com.elleren.tuningui.action.EnableAction;
import com.elleren.tuningui.action.HideAction;
import com.elleren.tuningui.action.ReadonlyAction;
import com.elleren.tuningui.action.ShowAction;
import com.elleren.util.ColorGradient;
import com.elleren.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class TuningFormBuilder extends TuningRowFactory {
	private static final String LOG_TAG = "com.elleren.tuningui.view.i";


	/**
	 * Returns the outer container, not the inner form. Seventy and sixty are taken off the width
	 * and height first, so 800 by 480 reaches the layout as 730 by 420.
	 */
	static ViewGroup createForm(DialogPanel panel, LayoutInflater inflater, int width, int height, Context context) {
		ViewGroup container = (ViewGroup)inflater.inflate(R.layout.tuning_form_container, null);
		ViewGroup formContainer = (ViewGroup) container.findViewById(R.id.container);
		// The size must be set before any row is added, because TuningFormLayout.addView measures
		// each row against this width. A container of another type gets no size.
		if (formContainer instanceof TuningFormLayout) {
			((TuningFormLayout)formContainer).setAvailableSize(width - 70, height - 60);
		}

		// Rows appear in member order. A member of none of the types below adds nothing.
		for (DialogMember member : panel.getMembers()) {
			if (member instanceof FieldItem) {
				FieldItem field = (FieldItem) member;
				if (!field.isNoControl()) {
					// A control that resolves to null adds no row and logs nothing.
					Trackable tracker = field.getControl().resolve();
					if (tracker != null) {
						if (tracker instanceof ValueBase) {
							ValueBase valueBase = (ValueBase) tracker;
							Log.d(LOG_TAG, "Constant name:" + valueBase.name + " page:" + valueBase.getPage());
							// Bit field values become dropdown rows, map values get the array row
							// below, and any other value gets a numeric row.
							if (valueBase instanceof BitFieldValue) {
								formContainer.addView(TuningRowFactory.createSpinnerRow(valueBase, member, inflater));
							} else if (valueBase instanceof MapValue) {
								MapValue array = (MapValue) valueBase;
								boolean active = member.isActive();
								FieldItem constant = (FieldItem) member;
								ViewGroup row = (ViewGroup) inflater.inflate(R.layout.tuning_form_row_list_array_indice, null, false);
								List<Integer> indices = constant.getControl().getIndices();
								// Only exactly one index fills in the label and value. With null
								// or more indices, the row is still added with its inflated
								// defaults.
								if (indices != null && indices.size() == 1) {
									TextView label = (TextView) row.findViewById(R.id.label);
									label.setText(String.format("%s%s", constant.getLabel(), StringUtils.wrapInParens(array.getLabel())));
									if (member.isHidden()) {
										label.setEnabled(active);
									}
									// The generic ids are swapped for the tuning_ui ids only after
									// the lookups by label and value, so those lookups must come
									// first.
									label.setId(R.id.tuning_ui_label);
									TextView valueView = (TextView) row.findViewById(R.id.value);
									valueView.setId(R.id.tuning_ui_field);
									valueView.setText(Float.toString(array.getValueAt(indices.get(0), 0)));
									valueView.setTag(array);
									// A hidden member's value view starts disabled. Because
									// TextViewEnabler leaves it alone while hidden, it stays
									// disabled as long as the member is hidden.
									valueView.setEnabled(active && !member.isHidden());
									// This overrides the earlier hidden-only setting, so the label
									// always starts at the member's active state.
									label.setEnabled(active);
									// The setEnabled calls above set the initial state; the
									// listener covers later changes.
									field.setListener(new TextViewEnabler(member, valueView, label));
								} else if (indices != null) {
									indices.size();
								}
								row.setTag(new ShowAction(row));
								formContainer.addView(row);
							} else {
								formContainer.addView(TuningRowFactory.createNumericRow(valueBase, member, inflater));
							}
						} else if (tracker instanceof BaseChannel) {
							BaseChannel logChannel = (BaseChannel) tracker;
							if (logChannel instanceof OptionChannel) {
								formContainer.addView(TuningRowFactory.createSpinnerRow(logChannel, member, inflater));
							} else if (logChannel instanceof FormattedChannel) {
								formContainer.addView(TuningRowFactory.createNumericRow(logChannel, member, inflater));
							}
						}
					}
				} else if (!field.getLabel().isEmpty()) {
					// Inflating against formContainer without attaching gives the row its layout
					// params. Adding it through addView lets the layout measure and record it.
					ViewGroup textRow = (ViewGroup) inflater.inflate(R.layout.tuning_form_row_text, formContainer, false);
					formContainer.addView(textRow);
					((TextView) textRow.findViewById(R.id.label)).setText(field.getLabel());
				}
			} else if (member instanceof CloseButtonMember) {
				CloseButtonMember button = (CloseButtonMember) member;
				// A button without a target is logged and left out of the form.
				if (button.getTarget() != null) {
					boolean enabled = button.isActive();
					ViewGroup commandRow = (ViewGroup) inflater.inflate(R.layout.tuning_form_row_list_command_button, null, false);
					Button commandButton = (Button) commandRow.findViewById(R.id.commandButton);
					commandButton.setText(button.getLabel());
					commandButton.setTag(button);
					commandButton.setEnabled(enabled);
					// Keeps the button's enabled state in step with later active changes; the
					// initial state is set just above.
					button.setListener(new MemberListener() {
						@Override
						public void onChanged(boolean enabled) {
							commandButton.setEnabled(enabled);
						}
					});
					commandRow.setTag(new DisableAction(commandRow));
					formContainer.addView(commandRow);
				} else {
					Log.w(LOG_TAG, "Couldn't find controller command " + button.getName() + " for commandButton");
				}
			} else if (member instanceof OrientedItem) {
				OrientedItem slide = (OrientedItem) member;
				Trackable trackable = slide.getControl().resolve();
				if (trackable != null) {
					// The cast requires slider controls to resolve to a RangedChannel; any other
					// Trackable throws ClassCastException here.
					RangedChannel channel = (RangedChannel) trackable;
					boolean enabled = member.isActive();
					ViewGroup sliderRow = (ViewGroup) inflater.inflate(R.layout.tuning_form_row_list_slider, null, false);
					TextView sliderLabel = (TextView) sliderRow.findViewById(R.id.label);
					sliderLabel.setText(String.format("%s%s", slide.getLabel(), StringUtils.wrapInParens(channel.getLabel())));
					final SeekBar seekBar = (SeekBar) sliderRow.findViewById(R.id.value);
					seekBar.setTag(channel);
					seekBar.setMax(100);
					float value = channel.getValue();
					float minimum = channel.getMinimum();
					// Progress is the value's percentage of the channel range, truncated to an
					// int. For example, value 30 in a range of 10 to 50 gives 20 / 40 * 100 = 50.
					seekBar.setProgress((int) ((value - minimum) / (channel.getMaximum() - minimum) * (float) 100));
					final TextView sliderValue = (TextView) sliderRow.findViewById(R.id.seekBarValue);
					// The text is rebuilt from the integer progress by
					// ColorGradient.scaleFromPercent rather than read from the channel, so it
					// reflects the truncation.
					sliderValue.setText(Float.toString(ColorGradient.scaleFromPercent(seekBar.getProgress(), channel.getMinimum(), channel.getMaximum())));
					slide.setListener(new SliderValueEnabler(seekBar, sliderValue, sliderLabel));
					seekBar.setEnabled(enabled);
					sliderValue.setEnabled(enabled);
					sliderLabel.setEnabled(enabled);
					sliderRow.setTag(new DeactivateAction(sliderRow));
					formContainer.addView(sliderRow);
				} else {
					Log.w(LOG_TAG, "Couldn't find constant " + slide.getControlName() + " for Slider");
				}
			} else if (member instanceof ListItem) {
				ListItem listItem = (ListItem) member;
				ViewGroup ddRow = (ViewGroup) inflater.inflate(R.layout.tuning_form_row_list_spinner, null, false);
				((TextView) ddRow.findViewById(R.id.label)).setText(listItem.getLabel());
				// Spinner entries are the child map names in the order getChildren returns them,
				// with no placeholder.
				List names = new ArrayList();
				for (ScalarMap map : listItem.getChildren()) {
					names.add(map.getName());
				}
				FilteredListAdapter dad = new FilteredListAdapter(context, android.R.layout.simple_spinner_item, names, 0);
				dad.setDropDownLayoutId(android.R.layout.select_dialog_item);
				Spinner ddPull = (Spinner) ddRow.findViewById(R.id.spinner);
				ddPull.setAdapter(dad);
				ddPull.setTag(listItem);
				// No listener is registered for this row or the following dropdown rows, so they
				// do not follow later active changes.
				ddRow.setTag(new ActivateAction(ddRow));
				formContainer.addView(ddRow);
			} else if (member instanceof DropdownMember) {
				DropdownMember dropdownMember = (DropdownMember) member;
				ViewGroup ddpRow = (ViewGroup) inflater.inflate(R.layout.tuning_form_row_list_spinner, null, false);
				TextView pv = (TextView) ddpRow.findViewById(R.id.label);
				pv.setText(dropdownMember.getLabel());
				List ll = dropdownMember.getOptions();
				// Unlike the other dropdowns, this one uses a plain ArrayAdapter over the member's
				// option list as returned.
				ArrayAdapter ddpAdapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, ll);
				ddpAdapter.setDropDownViewResource(android.R.layout.select_dialog_item);
				Spinner ddpull = (Spinner) ddpRow.findViewById(R.id.spinner);
				ddpull.setAdapter(ddpAdapter);
				ddpull.setTag(dropdownMember);
				ddpRow.setTag(new EnableAction(ddpRow));
				formContainer.addView(ddpRow);
			} else if (member instanceof ItemListHolder) {
				ItemListHolder holder = (ItemListHolder) member;
				ViewGroup ddpRow = (ViewGroup) inflater.inflate(R.layout.tuning_form_row_list_spinner, null, false);
				TextView pv = (TextView) ddpRow.findViewById(R.id.label);
				pv.setText(holder.getLabel());
				List names = new ArrayList();
				// The placeholder takes position 0, so the channel at index i appears at spinner
				// position i + 1.
				names.add("<SELECT>");
				for (EcuChannel chan : holder.getItems()) {
					names.add(chan.getName());
				}
				FilteredListAdapter ddpAdapter = new FilteredListAdapter(context, android.R.layout.simple_spinner_item, names, 0);
				ddpAdapter.setDropDownLayoutId(android.R.layout.select_dialog_item);
				Spinner ddpull = (Spinner) ddpRow.findViewById(R.id.spinner);
				ddpull.setAdapter(ddpAdapter);
				ddpull.setTag(holder);
				ddpRow.setTag(new ReadonlyAction(ddpRow));
				formContainer.addView(ddpRow);
			} else if (member instanceof EcuRefItem) {

				EcuRefItem ecuRefItem = (EcuRefItem) member;
				ViewGroup ddpRow = (ViewGroup) inflater.inflate(R.layout.tuning_form_row_list_spinner, null, false);
				TextView pv = (TextView) ddpRow.findViewById(R.id.label);
				pv.setText(ecuRefItem.getLabel());
				List names = new ArrayList();

				Collection<String> optionList = ecuRefItem.getOptions().values();
				// only offer a placeholder entry when there is an actual choice
				if (optionList.size() > 1) {
					names.add("<SELECT>");
				}
				// With one option the list is just that option at position 0. With three options
				// it has four entries, placeholder first. With none it is empty.
				names.addAll(optionList);


				FilteredListAdapter ddpAdapter = new FilteredListAdapter(context, android.R.layout.simple_spinner_item, names, 0);
				ddpAdapter.setDropDownLayoutId(android.R.layout.select_dialog_item);
				Spinner ddpull = (Spinner) ddpRow.findViewById(R.id.spinner);

				ddpull.setAdapter(ddpAdapter);
				ddpull.setTag(ecuRefItem);

				ddpRow.setTag(new HideAction(ddpRow));

				formContainer.addView(ddpRow);
			}
		}

		return container;
	}
}
