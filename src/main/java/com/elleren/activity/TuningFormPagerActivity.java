/*
 * Tuning screen that shows the dialogs of the current definition as swipeable tabs. It selects the
 * requested dialog and page in the definition's dialog state, sets up a TuningFormViewPager for
 * them, and attaches a TabPageIndicator. Back plays a slide-right animation.
 */
package com.elleren.activity;

import android.os.Bundle;

import com.elleren.AppState;
import com.elleren.R;
import com.elleren.definition.EcuConfig;
import com.elleren.view.TuningFormViewPager;
import com.viewpagerindicator.TabPageIndicator;

public class TuningFormPagerActivity extends TuningActivityBase {

	/**
	 * Incremented for each pager created, so every pager gets a distinct view id.
	 */
	private static int nextPagerId = 35791;
	private EcuConfig definition;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tuning_form_viewpager);

		definition = AppState.getInstance().getCurrentDefinition();
		int defIndex = getIntent().getExtras().getInt("ecu_definition_index");

		String dialog = getIntent().getExtras().getString("dialog");
		String page = getIntent().getExtras().getString("page");
		// Selecting before the pager is set up lets it open on the requested dialog and page.
		definition.getDialogState().select(dialog, page);

		TuningFormViewPager pager = (TuningFormViewPager)findViewById(R.id.viewpager);
		pager.setId(nextPagerId++);
		pager.setup(getSupportFragmentManager(), defIndex, dialog, page);

		TabPageIndicator indicator = (TabPageIndicator)findViewById(R.id.indicator);
		indicator.setViewPager(pager);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}
}
