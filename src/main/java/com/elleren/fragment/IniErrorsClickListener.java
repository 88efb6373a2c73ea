/*
 * Shows an alert listing the current ECU definition's INI parse errors when its view is clicked,
 * using the activity of the adapter's fragment as the dialog context. Each error becomes one line
 * built from its line number, key and text, and tapping a line dismisses the dialog.
 */
package com.elleren.fragment;

import android.app.AlertDialog;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.elleren.ElleRenApplication;
import com.elleren.definition.IniError;
import com.elleren.ecu.Controller;

import java.util.List;

public final class IniErrorsClickListener implements View.OnClickListener {
    public final StatusPageFragment.StatusAdapter adapter;

    @Override
    public final void onClick(View v) {
        Fragment owner = adapter.getFragment();
        AlertDialog.Builder builder = new AlertDialog.Builder(owner.getActivity());
        builder.setTitle("INI File errors");
        Controller currentDefinition = ElleRenApplication.getEcuDefinition();
        // With no definition loaded, the dialog still shows, with only its title.
        if (currentDefinition != null) {
            List<IniError> errors = currentDefinition.getIniErrors();
            String[] errorStrings = new String[errors.size()];
            for (int i = 0; i < errors.size(); i++) {
                IniError error = errors.get(i);
                errorStrings[i] = String.format("Line %d : %s : %s", Integer.valueOf(error.getLineNumber()), error.getKey(), error.getText());
            }
            builder.setItems(errorStrings, DismissOnClickListener.INSTANCE);
        }
        builder.show();
    }

    public IniErrorsClickListener(StatusPageFragment.StatusAdapter adapter) {
        this.adapter = adapter;
    }
}
