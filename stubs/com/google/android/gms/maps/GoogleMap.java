// Stand-in for com.google.android.gms.maps.GoogleMap of Google Play services Maps (not served): a
// plain map that keeps the lines and markers drawn on it and its camera; no tiles are fetched.
// Camera changes are reported to the listener after the move, on the view's thread.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private final MapView view;
    final List<PolylineOptions> polylines = new ArrayList<>();
    final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 1, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private OnCameraChangeListener cameraChangeListener;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
        view.postInvalidate();
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(options.getPosition(), markers);
        markers.add(marker);
        view.postInvalidate();
        return marker;
    }

    public List<PolylineOptions> getPolylines() {
        return polylines;
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    public void setMapType(int type) {
        mapType = type;
        view.postInvalidate();
    }

    public int getMapType() {
        return mapType;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight());
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds != null) {
            double x0 = Projection.worldX(update.bounds.southwest), x1 = Projection.worldX(update.bounds.northeast);
            double y0 = Projection.worldY(update.bounds.northeast), y1 = Projection.worldY(update.bounds.southwest);
            double w = Math.max(1, view.getWidth() - 2 * update.padding);
            double h = Math.max(1, view.getHeight() - 2 * update.padding);
            double fit = Math.min(w / Math.max(x1 - x0, 1e-9), h / Math.max(y1 - y0, 1e-9));
            float zoom = (float) Math.max(0, Math.min(21, Math.log(fit) / Math.log(2)));
            camera = new CameraPosition(Projection.fromWorld((x0 + x1) / 2, (y0 + y1) / 2), zoom, camera.tilt, camera.bearing);
        } else {
            camera = new CameraPosition(update.target, camera.zoom, camera.tilt, camera.bearing);
        }
        cameraChanged();
    }

    void cameraChanged() {
        view.post(() -> {
            view.invalidate();
            if (cameraChangeListener != null)
                cameraChangeListener.onCameraChange(camera);
        });
    }
}
