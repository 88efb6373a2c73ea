/*
 * Shows a menu of actions for the current dashboard page: change its background, add a page after
 * it, or delete it. The delete entry is left out when the controller holds one page or fewer, so
 * this menu never removes the last page. Every action works through the target DashboardFragment,
 * which is reached by casting. Changing the background opens BackgroundSettingsFragment with that
 * same target. Deleting first asks for confirmation in a second AlertDialog.
 */
package com.elleren.dashboard.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.elleren.dashboard.DashboardFragment;
import com.elleren.dashboard.editor.DashboardController;
import com.elleren.dashboard.editor.DashboardPage;

public class PageSettingsDialog extends DialogFragment {
	private DashboardController model;
	private DashboardPage page;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// model and page are set only in newInstance, so retaining the instance keeps them across
		// configuration changes.
		setRetainInstance(true);
	}

	public static PageSettingsDialog newInstance(DashboardController model, DashboardPage page) {
		PageSettingsDialog pageSettingsDialog = new PageSettingsDialog();
		pageSettingsDialog.page = page;
		pageSettingsDialog.model = model;
		return pageSettingsDialog;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		CharSequence[] options = new CharSequence[]{"Change background", "Add new page", "Delete current page"};
		// Copying just the first two options keeps positions 0 and 1 meaning the same in the
		// switch below.
		if (model.getPages().size() <= 1) {
			CharSequence[] reducedOptions = new CharSequence[2];
			System.arraycopy(options, 0, reducedOptions, 0, reducedOptions.length);
			options = reducedOptions;
		}
		final FragmentActivity activity = getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Current page settings");
		builder.setItems(options, (dialog, which) -> {
			DashboardFragment targetFragment = ((DashboardFragment) getTargetFragment());

			switch (which) {
				case 0:
					FragmentManager fm = activity.getSupportFragmentManager();
					BackgroundSettingsFragment fragment = BackgroundSettingsFragment.newInstance(page);
					// The same target is passed on so the background dialog can call refreshView
					// on the DashboardFragment when accepted.
					fragment.setTargetFragment(getTargetFragment(), 0);
					fragment.show(fm, "fragment_dashboard_background_settings");

					break;
				case 1:
					// The value returned by insertAfter for the current page is handed to
					// selectWidget together with the controller.
					targetFragment.selectWidget(model, model.insertAfter(page));
					break;
				case 2:
					AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(activity);
    				confirmBuilder.setTitle("Confirm delete");
    				confirmBuilder.setMessage("Are you sure you want to delete the current dashboard page?");
    				confirmBuilder.setNegativeButton("Cancel",null);
    				// The page is removed only on "Yes". "Cancel" has no listener and just closes
    				// the confirmation.
    				confirmBuilder.setPositiveButton("Yes", (confirmDialog, button) -> targetFragment.removeWidget(model, page));

    				AlertDialog alert = confirmBuilder.create();
    				alert.show();
					break;
			}
		});
		return builder.create();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The menu closes whenever the host pauses.
		dismiss();
	}
}
