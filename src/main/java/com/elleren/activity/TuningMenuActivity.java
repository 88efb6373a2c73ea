/*
 * Tuning screen that only inflates tuning_fragment_layout, with burn handling from
 * TuningActivityBase.
 */
package com.elleren.activity;

import android.os.Bundle;

import com.elleren.R;

public class TuningMenuActivity extends TuningActivityBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tuning_fragment_layout);
	}
}
