/*
 * Offers a list of component types to create, inside an AlertDialog with a custom title, message
 * and list layout. Without debug mode, only "Gauge" is listed and a message mentions the other
 * types. With debug mode, all four types appear and the message is empty.
 * ComponentTypeClickListener turns a tapped position into a component, so the order of titles here
 * defines what each position means.
 */
package com.elleren.dashboard.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.elleren.DebugOverride;
import com.elleren.R;

import java.util.ArrayList;

public class NewComponentDialog extends DialogFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final ArrayList<String> titles = new ArrayList<String>();
		titles.add("Gauge");
		// Three separate checks of the same flag keep the order Gauge, Indicator, Histogram,
		// Button, which ComponentTypeClickListener relies on.
		if (DebugOverride.isDebugEnabled())
			titles.add("Indicator");
		if (DebugOverride.isDebugEnabled())
			titles.add("Histogram");
		if (DebugOverride.isDebugEnabled())
			titles.add("Button");
		final String[] data = titles.toArray(new String[titles.size()]);
		final Context context = getActivity();
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle("New component");

		final LayoutInflater inflater = LayoutInflater.from(getActivity());
		final View titleMessageAndListView = inflater.inflate(R.layout.dialog_with_title_message_and_list, null);
		alertDialogBuilder.setView(titleMessageAndListView);

		final String message;
		if (!DebugOverride.isDebugEnabled())
			message = "In ElleRen Pro, histograms, buttons and indicators are also available.";
		else
			message = "";
		((TextView) titleMessageAndListView.findViewById(R.id.message)).setText(message);

		ListView listView = (ListView) titleMessageAndListView.findViewById(R.id.list);
		listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, data));
		// The listener receives this dialog so it can reach the target fragment and dismiss the
		// dialog after a tap.
		listView.setOnItemClickListener(new ComponentTypeClickListener(this));

		return alertDialogBuilder.create();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The dialog closes whenever the host pauses instead of surviving in the background.
		dismiss();
	}
}
