/*
 * Shows one curve editor screen. It reads the dialog, page and definition index from the launching
 * Intent's extras and places a TuningFormFragment for them in the tuning_form container. Back
 * plays a slide-right animation, and burn and undo handling come from TuningActivityBase.
 */
package com.elleren.activity;

import android.os.Bundle;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.elleren.R;
import com.elleren.fragment.TuningFormFragment;

public class CurveEditorActivity extends TuningActivityBase {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tuning_form_layout);
		// The extras must hold dialog, page and ecu_definition_index; the fragment is built from
		// these three values.
		String dialog = getIntent().getExtras().getString("dialog");
		String page = getIntent().getExtras().getString("page");
		int defIndex = getIntent().getExtras().getInt("ecu_definition_index");
		FragmentManager fm = getSupportFragmentManager();
		fm.findFragmentById(R.id.tuning_form);
		TuningFormFragment tff = TuningFormFragment.newInstance(defIndex, dialog, page, null);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// replace swaps out any fragment already in the container, so only one form is shown.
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
