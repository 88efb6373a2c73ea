/*
 * Shows one table editor screen. It reads the definition index, dialog and page from the Intent
 * extras and places a TableEditorFragment for them in the tuning_form container. Back plays a
 * slide-right animation, and burn and undo behaviour comes from TuningActivityBase.
 */
package com.elleren.activity;

import android.os.Bundle;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.elleren.R;
import com.elleren.fragment.TableEditorFragment;

public class TableEditorActivity extends TuningActivityBase {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tuning_form_layout);
        // All three extras must be present; they select which definition, dialog and page the
        // fragment edits.
        int defIndex = getIntent().getExtras().getInt("ecu_definition_index");
        String dialog = getIntent().getExtras().getString("dialog");
        String page = getIntent().getExtras().getString("page");
        FragmentManager fm = getSupportFragmentManager();
        fm.findFragmentById(R.id.tuning_form);
        TableEditorFragment tff = TableEditorFragment.newInstance(defIndex, dialog, page, null);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // replace swaps out any fragment already in the container, so only one editor is shown.
        ft.replace(R.id.tuning_form, tff);
        ft.setTransition(4096);
        ft.commit();
    }
    
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    	overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
    }
}
