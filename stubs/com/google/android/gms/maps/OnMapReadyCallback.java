// Stand-in for com.google.android.gms.maps.OnMapReadyCallback of Google Play services Maps (not
// served): told when a MapView's map can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
