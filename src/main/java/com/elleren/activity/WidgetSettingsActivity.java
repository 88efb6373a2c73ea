/*
 * Plain activity, outside the shared action-bar base, that only shows the widget settings layout
 * and adds no behavior.
 */
package com.elleren.activity;

import android.app.Activity;
import android.os.Bundle;

import com.elleren.R;

public class WidgetSettingsActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the screen
        setContentView(R.layout.widget_settings_activity_layout);


    }
}
