// Stand-in for com.google.android.gms.maps.model.MarkerOptions of Google Play services Maps (not
// served): where a marker is to be placed.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng position;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
