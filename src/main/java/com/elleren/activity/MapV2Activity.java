/*
 * Activity that shows a map by adding a SupportMapFragment to the content view on first creation.
 */
package com.elleren.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.SupportMapFragment;

public class MapV2Activity extends ElleRenFragmentActivityBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final SupportMapFragment mapFragment = new SupportMapFragment();

        // After recreation the fragment manager restores the earlier map fragment, so adding only
        // on a fresh start avoids a second map.
        if (savedInstanceState == null) {
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(android.R.id.content, mapFragment);
            transaction.commit();
        }
    }
}
