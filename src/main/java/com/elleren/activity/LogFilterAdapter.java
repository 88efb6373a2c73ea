/*
 * Lists every setting of the current ECU definition as a check row and toggles its value string in
 * the project's filtered-log set. The constructor fetches the set and the settings once; getView
 * binds each row and its click handler to that set.
 */
package com.elleren.activity;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.elleren.ElleRenApplication;
import com.elleren.R;
import com.elleren.ecu.Controller;
import com.elleren.ecu.Setting;

import java.util.Collections;
import java.util.List;
import java.util.Set;

class LogFilterAdapter extends BaseAdapter {

    private final List<Setting> entries;
    private final Set<String> filteredEntries;
    private final LayoutInflater inflater;


    LogFilterAdapter() {
        filteredEntries = ElleRenApplication.getCurrentProject().getFilteredLogEntries();
        Controller ecuDef= ElleRenApplication.getEcuDefinition();
        // Without an ECU definition the list is empty rather than failing.
        entries = ecuDef != null ? ecuDef.getSettings() : Collections.emptyList();
        inflater = LayoutInflater.from(ElleRenApplication.getAppContext());
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @SuppressLint({"InflateParams", "ViewHolder"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a fresh row and ignores convertView, so no state from a recycled row
        // carries over.
        convertView = inflater.inflate(R.layout.log_filter_list_item, null);

        final CheckedTextView ctv = convertView.findViewById(R.id.log_filter_ctv);
        // The value string is both the label and the set key, so two settings with the same value
        // share one check state.
        final String loggedField = entries.get(position).getValue();
        ctv.setText(loggedField);
        ctv.setChecked(filteredEntries.contains(loggedField));
        ctv.setOnClickListener(v -> {
            boolean checked = !ctv.isChecked();
            if (checked) {
                filteredEntries.add(loggedField);
            } else {
                filteredEntries.remove(loggedField);
            }
            ctv.setChecked(checked);
        });
        return convertView;
    }
}
