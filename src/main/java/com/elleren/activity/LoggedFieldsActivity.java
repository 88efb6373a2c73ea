/*
 * Screen that lists fields through a LogFilterAdapter and wires a done button to a
 * LoggedFieldsDoneListener that holds this activity.
 */
package com.elleren.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ListView;

import com.elleren.R;

public class LoggedFieldsActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup the view
        setContentView(R.layout.log_filter);
        // The list and button ids must exist in the log_filter layout set just above, or
        // findViewById returns null.
        ListView logFilterList = (ListView) findViewById(R.id.log_filter_list);

        // Adapter to allow filtering
        LogFilterAdapter filterAdapter = new LogFilterAdapter();
        logFilterList.setAdapter(filterAdapter);

        // Done button
        Button doneButton = (Button) findViewById(R.id.confirm_log_filter);
        doneButton.setOnClickListener(new LoggedFieldsDoneListener(this));
    }
}
