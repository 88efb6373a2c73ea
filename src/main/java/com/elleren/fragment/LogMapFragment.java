/*
 * Shows a logged GPS track on a satellite Google map and moves a marker along it as the host's
 * cursor changes. onCreate opens the log, finds the latitude and longitude channels and decides
 * whether a track exists. onCreateView starts the MapView, whose onMapReady reads the log in
 * 64-row batches, draws the track as a red line and installs a CameraChangeListener. The first
 * camera change fits the camera to the track bounds, and only after that does onValue place the
 * cursor marker. The remaining lifecycle callbacks are forwarded to the MapView, as MapView
 * requires.
 */
package com.elleren.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.elleren.R;
import com.elleren.datalog.DataLogger;
import com.elleren.widget.ValueListener;
import com.elleren.widget.ValueSource;

import java.util.ArrayList;

public class LogMapFragment extends Fragment implements OnMapReadyCallback, ValueListener {

	/**
	 * Static, so every instance shares it; onCreate overwrites both entries with this log's
	 * channel indexes.
	 */
	private static final int[] gpsColumns = {0, 0};
	private MapView mapView;
	private DataLogger logReader;
	private LatLngBounds trackBounds;

	private ArrayList<LatLng> trackPoints;

	/**
	 * -1 until the first cursor update, so the first index received always differs and is handled.
	 */
	private int cursorPosition = -1;
	private int latColumn, lonColumn;

	private GoogleMap googleMap;
	private Marker cursorMarker;
	private boolean hasGpsTrack;

	/**
	 * False until fitCameraToTrack runs; onValue ignores cursor moves until then.
	 */
	private boolean cameraFitted = false;

	/**
	 * Read buffer of up to 64 rows per channel, indexed by channel number as read back through
	 * latColumn and lonColumn; onCreate allocates room for 512 channels.
	 */
	private double[][] samples;

	@Override
	public void onMapReady(GoogleMap map) {
		googleMap = map;

		if (hasGpsTrack) {
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			int index = 0;
			int read;
			// Reset so it ends true only if at least one non-zero fix is found; a log that has the
			// channels but only 0,0 rows draws nothing.
			hasGpsTrack = false;
			trackPoints = new ArrayList<LatLng>();
			do {
				logReader.setRowIndex(index);
				read = logReader.readRecords(gpsColumns, samples, 64);
				for (int i = 0; i < read; i++) {
					// A 0,0 fix is skipped as no fix, and a fix equal to the previous point is
					// dropped, so a stationary stretch adds one point.
					if (samples[lonColumn][i] != 0 || samples[latColumn][i] != 0) {
						final LatLng position = new LatLng(samples[latColumn][i], samples[lonColumn][i]);
						if (trackPoints.size() == 0 || !trackPoints.get(trackPoints.size() - 1).equals(position)) {
							trackPoints.add(position);
							builder.include(position);
							hasGpsTrack = true;
						}
					}
				}
				// The loop stops on a short batch; e.g. 150 rows are read as 64, 64 and 22.
				index += read;
			} while (read == 64);

			if (hasGpsTrack)
				trackBounds = builder.build();
		}
		if (hasGpsTrack && googleMap != null) {

			final PolylineOptions options = new PolylineOptions();

			options.color(Color.RED);
			options.width(3.0f);

			for (LatLng point : trackPoints) {
				options.add(point);
			}

			googleMap.addPolyline(options);
			MapsInitializer.initialize(getActivity());

			googleMap.setOnCameraChangeListener(new CameraChangeListener(this));
		}
		// Applied whether or not a track was found.
		googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);

	}

	@Override
	public void onValue(int index) {
		// Skips a repeat of the current row, logs without a track, and any update before the
		// camera has been fitted.
		if (cursorPosition != index && hasGpsTrack && cameraFitted)
			synchronized (logReader) {
				cursorPosition = index;
				Log.d("LogMapActivity", "setCursorPosition " + index);
				// Row 0 never moves the marker.
				if (logReader != null && index > 0) {

					logReader.setRowIndex(index);
					final int read = logReader.readRecords(gpsColumns, samples, 1);
					if (read > 0) {
						final LatLng position = new LatLng(samples[latColumn][0], samples[lonColumn][0]);
						final GoogleMap map = googleMap;

						// Map objects are changed on the UI thread, so the marker update is posted
						// there with the map captured first.
						getActivity().runOnUiThread(() -> placeCursorMarker(map, position));
					}
				}
			}
	}

	public void fitCameraToTrack(CameraPosition position) {
		// Runs on the first camera change, when the map already has a size, which newLatLngBounds
		// needs; 5 is the padding in pixels around the track.
		googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(trackBounds, 5));

		// Removing the listener makes this a one-time fit, so the camera move above does not call
		// this method again.
		googleMap.setOnCameraChangeListener(null);

		cameraFitted = true;

	}

	public void placeCursorMarker(GoogleMap map, LatLng position) {
		final LatLngBounds visibleBounds = map.getProjection().getVisibleRegion().latLngBounds;
		final LatLng southwest = visibleBounds.southwest;
		final LatLng northeast = visibleBounds.northeast;
		boolean insideViewPort = false;
		// Latitude is a plain range test against the visible region.
		if (southwest.latitude <= position.latitude && position.latitude <= northeast.latitude) {
			// The longitude span may cross the antimeridian
			if (southwest.longitude <= northeast.longitude) {
				insideViewPort = southwest.longitude <= position.longitude && position.longitude <= northeast.longitude;
			} else {
				// When the span wraps, e.g. southwest 170 and northeast -170, a point is inside if
				// its longitude is at least 170 or at most -170.
				insideViewPort = southwest.longitude <= position.longitude || position.longitude <= northeast.longitude;
			}
		}

		// Recentres only when the marker would be off screen, so the map does not jump on every
		// update.
		if (!insideViewPort) {
			googleMap.moveCamera(CameraUpdateFactory.newLatLng(position));
		}

		final MarkerOptions options = new MarkerOptions();
		options.position(position);
		// The new marker is added before the old one is removed.
		final Marker amarker = googleMap.addMarker(options);
		if (cursorMarker != null)
			cursorMarker.remove();
		cursorMarker = amarker;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Only logs with GPS channels subscribe to the host's cursor updates; a host that is not a
		// ValueSource is ignored.
		if (hasGpsTrack)
			try {
				((ValueSource) getActivity()).addListener(LogMapFragment.this);
			} catch (final ClassCastException e) {
			}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final GoogleMapOptions mapOptions = new GoogleMapOptions();
		final CameraPosition cp = new CameraPosition(new LatLng(0, 0), 15, 0, 0);
		mapOptions.camera(cp);

		final String filename = getArguments().getString("logFileName");
		logReader = new DataLogger();

		logReader.open(filename);
		latColumn = logReader.indexOfChannel("gps_lat");
		lonColumn = logReader.indexOfChannel("gps_lon");

		// Falls back to the latitude and longitude channel names when gps_lat or gps_lon is
		// absent.
		if (latColumn == -1)
			latColumn = logReader.indexOfChannel("latitude");
		if (lonColumn == -1)
			lonColumn = logReader.indexOfChannel("longitude");

		gpsColumns[0] = latColumn;
		gpsColumns[1] = lonColumn;

		samples = new double[512][64];
		// Both channels must be found; otherwise the user is told and no track is drawn.
		hasGpsTrack = latColumn != -1 && lonColumn != -1;
		if (!hasGpsTrack) {
			Toast.makeText(getActivity(), R.string.log_does_not_have_gps_data, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View v = inflater.inflate(R.layout.mapview, container, false);

		mapView = (MapView) v.findViewById(R.id.mapview);
		mapView.onCreate(savedInstanceState);
		mapView.getMapAsync(this);
		return v;
	}

	@Override
	public void onDestroy() {
		mapView.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}

	@Override
	public void onPause() {
		mapView.onPause();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}
}
