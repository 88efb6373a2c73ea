// Stand-in for com.google.android.gms.maps.MapView of Google Play services Maps (not served): a
// plain view holding one GoogleMap; it draws the map's lines and markers over a flat background
// (no tiles, no network).
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        post(() -> callback.onMapReady(map));
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        map.cameraChanged();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(map.getMapType() == GoogleMap.MAP_TYPE_SATELLITE ? Color.rgb(40, 60, 40) : Color.rgb(230, 228, 220));
        final Projection projection = map.getProjection();
        paint.setStyle(Paint.Style.STROKE);
        for (PolylineOptions line : map.polylines) {
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth());
            float[] last = null;
            for (LatLng point : line.getPoints()) {
                final float[] xy = projection.toScreen(point);
                if (last != null)
                    canvas.drawLine(last[0], last[1], xy[0], xy[1], paint);
                last = xy;
            }
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.RED);
        for (Marker marker : map.markers) {
            final float[] xy = projection.toScreen(marker.getPosition());
            canvas.drawCircle(xy[0], xy[1], 12, paint);
        }
    }
}
