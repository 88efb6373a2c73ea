/*
 * Activity on the shared action-bar base that only inflates the status page layout, so its content
 * comes from that layout.
 */
package com.elleren.activity;

import android.os.Bundle;

import com.elleren.R;

public class StatusPageActivity extends ElleRenFragmentActivityBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.status_page_layout);
    }
}
