/*
 * Preference-screen base activity that adds nothing to the platform PreferenceActivity; onCreate
 * only calls the superclass.
 */
package com.elleren.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class ElleRenPreferenceActivityBase extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
