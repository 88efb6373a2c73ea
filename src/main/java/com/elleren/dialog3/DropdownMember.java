/*
 * A dropdown member whose options are the names of all numeric channels of the controller. The
 * current selection comes from the value of the selected field, read as a channel position.
 */
package com.elleren.dialog3;

import com.elleren.ecu.Controller;
import com.elleren.ecu.config.DataElement;
import com.elleren.ecu.config.NumericChannel;
import com.elleren.ecu.config.RangedChannel;
import com.elleren.ecu.config.Trackable;
import com.elleren.expression.ExpressionBuilder;
import com.elleren.expression.VariableRef;
import com.elleren.util.LabelCorrector;

import java.util.ArrayList;
import java.util.List;

public class DropdownMember extends DialogMember {
	private final VariableRef selectedValue;
	private final Controller dataSource;

	public DropdownMember(Controller dataSource, String label, String selectedField, String keyField, String validExpression) {
		this.dataSource = dataSource;
		setLabel(LabelCorrector.fixTypos(label));
		if (validExpression != null) {
			ExpressionBuilder builder = new ExpressionBuilder();
			model = builder.compile(validExpression, dataSource, null);
		}
		selectedValue = new VariableRef(selectedField, null, dataSource);

		new VariableRef(keyField, null, dataSource);
	}

	/**
	 * A new list is built on every call, in the order the controller returns its channels.
	 */
	public List<String> getOptions() {
		ArrayList<String> computed_options = new ArrayList<>();
		for (NumericChannel channel : dataSource.getNumericChannels()) {
			computed_options.add(channel.name);
		}

		return computed_options;
	}

	public int getSelectedIndex() {
		// For example, a RangedChannel value of 2.7 is truncated to 2, getChannelAt(2) returns a
		// channel, and that channel's name is looked up in the options. indexOf returns -1 if the
		// name is absent.
		Trackable selected = selectedValue.resolve();
		if (selected instanceof RangedChannel) {
			float value = ((RangedChannel)selected).getValue();
			DataElement entry = dataSource.getChannelAt((int)value);
			if (entry != null) {
				return getOptions().indexOf(entry.name);
			}
		}
		// Returned when the field does not resolve to a RangedChannel or when there is no channel
		// at that position.
		return 0;
	}
}
