/*
 * Shows the second step of channel picking: a list of channels from the current project's ECU
 * definition, built by ChannelAdapter using the title, subtitle and gauge passed to newInstance. A
 * tap hands the DashItem for that row to the callback, and then this dialog dismisses itself.
 */
package com.elleren.dashboard.adapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.elleren.ElleRenApplication;
import com.elleren.dashboard.button.SvgGauge;
import com.elleren.ecu.provider.EcuDefinitionProvider;

public class ChannelListFragment extends DialogFragment {
	private SvgGauge model;
	private ComponentChannelListFragment.ComponentCallback listener;
	private String title;
	private String subtitle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fields are set in newInstance rather than in an arguments bundle, so retaining the
		// instance keeps them across configuration changes.
		setRetainInstance(true);
	}

	public static ChannelListFragment newInstance(String title, String subtitle, SvgGauge model, ComponentChannelListFragment.ComponentCallback listener) {
		ChannelListFragment fragment = new ChannelListFragment();
		fragment.listener = listener;
		fragment.title = title;
		fragment.subtitle = subtitle;
		fragment.model = model;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final FragmentActivity activity = getActivity();

		ListView listView = new ListView(activity);
		EcuDefinitionProvider ecuDefinition = ElleRenApplication.getCurrentProject().getECUDefinitionProvider();
		final ChannelAdapter listAdapter = new ChannelAdapter(activity, ecuDefinition, title, subtitle, model);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener((parent, view, position, id) -> {
			// The callback runs before dismiss, so the listener can close the earlier dialog in
			// the same step.
			listener.onChannelSelected(listAdapter.getDashItem(position));
			ChannelListFragment.this.dismiss();
		});
		
		return listView;
	}
}
