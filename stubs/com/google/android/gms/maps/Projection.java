// Stand-in for com.google.android.gms.maps.Projection of Google Play services Maps (not served):
// Web Mercator screen projection of a MapView's camera (256 px world tile at zoom 0).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    static double worldX(LatLng p) {
        return (p.longitude + 180.0) / 360.0 * 256.0;
    }

    static double worldY(LatLng p) {
        double s = Math.sin(Math.toRadians(p.latitude));
        s = Math.max(-0.9999, Math.min(0.9999, s));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * 256.0;
    }

    static LatLng fromWorld(double x, double y) {
        double lng = x / 256.0 * 360.0 - 180.0;
        double n = Math.PI - 2.0 * Math.PI * y / 256.0;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(n))), lng);
    }

    private double scale() {
        return Math.pow(2, camera.zoom);
    }

    /** Screen x and y in pixels of a point. */
    public float[] toScreen(LatLng p) {
        double s = scale();
        return new float[]{(float) ((worldX(p) - worldX(camera.target)) * s + width / 2.0),
                (float) ((worldY(p) - worldY(camera.target)) * s + height / 2.0)};
    }

    public VisibleRegion getVisibleRegion() {
        double s = scale();
        double cx = worldX(camera.target), cy = worldY(camera.target);
        LatLng southwest = fromWorld(cx - width / 2.0 / s, cy + height / 2.0 / s);
        LatLng northeast = fromWorld(cx + width / 2.0 / s, cy - height / 2.0 / s);
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }
}
