// Stand-in for com.google.android.gms.maps.model.VisibleRegion of Google Play services Maps (not
// served): the part of the map shown in the view.
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
