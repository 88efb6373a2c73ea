/*
 * Shows the first step of picking a channel for one gauge source row, listing entries from
 * DesignNameAdapter. A tap opens ChannelListFragment with that entry's controller name and name as
 * its title and subtitle. When a channel is chosen there, the result is forwarded to this
 * fragment's listener and this list dismisses too, so both dialogs close together.
 * ComponentCallback is the single-method contract that both fragments share for returning the
 * chosen DashItem.
 */
package com.elleren.dashboard.adapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.elleren.ElleRenApplication;
import com.elleren.dashboard.button.SvgGauge;
import com.elleren.dashboard2.DashItem;
import com.elleren.ecu.provider.EcuDefinitionProvider;

/**
 * Select a channel for the selected component.
 */
public class ComponentChannelListFragment extends DialogFragment {
	private SvgGauge model;
	private ComponentCallback listener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps listener and model, which are set only in newInstance,
		// across configuration changes.
		setRetainInstance(true);
	}

	public static ComponentChannelListFragment newInstance(ComponentCallback listener, SvgGauge model) {
		ComponentChannelListFragment fragment = new ComponentChannelListFragment();
		fragment.listener = listener;
		fragment.model = model;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final FragmentActivity activity = getActivity();

		ListView listView = new ListView(activity);
		EcuDefinitionProvider ecuDefinition = ElleRenApplication.getCurrentProject().getECUDefinitionProvider();
		final DesignNameAdapter listAdapter = new DesignNameAdapter(activity, ecuDefinition, model);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener((parent, view, position, id) -> {
			FragmentManager fm = activity.getSupportFragmentManager();
			String title = listAdapter.getControllerName(position);
			String subtitle = listAdapter.getName(position);

			// ChannelListFragment dismisses itself after calling this lambda, and this lambda
			// closes the first list.
			ChannelListFragment.newInstance(title, subtitle, model, data -> {
				listener.onChannelSelected(data);
				ComponentChannelListFragment.this.dismiss();
			}).show(fm, "fragment_component_channel");
		});
		return listView;
	}

	public interface ComponentCallback {
		void onChannelSelected(DashItem data);
	}
}
