/*
 * Forwards each camera-change event from a Google map to the owning LogMapFragment, which fits the
 * camera to the recorded track.
 */
package com.elleren.fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

public final class CameraChangeListener implements GoogleMap.OnCameraChangeListener {
     public final LogMapFragment owner;

     public CameraChangeListener(LogMapFragment owner) {
          this.owner = owner;
     }

     @Override
     public final void onCameraChange(CameraPosition position) {
          owner.fitCameraToTrack(position);
     }
}
