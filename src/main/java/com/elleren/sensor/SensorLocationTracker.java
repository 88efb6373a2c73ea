/*
 * Process-wide singleton that feeds device motion, compass heading and location fixes into named
 * ObservableChannel constants from ConstantRegistry. start registers this one object with the
 * linear-acceleration, accelerometer and magnetic-field sensors the device has, and with the best
 * fine-accuracy location provider. stop unregisters all of them. Linear acceleration is copied
 * straight to the X, Y and Z channels, while accelerometer and magnetometer readings are low-pass
 * filtered and combined into an azimuth in degrees. start, stop and sensor updates all synchronize
 * on the instance.
 */
package com.elleren.sensor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.elleren.ElleRenApplication;
import com.elleren.ecu.config.ObservableChannel;
import com.elleren.ecu.provider.ConstantRegistry;
import com.elleren.log.DebugLog;

@SuppressLint("InlinedApi")
public enum SensorLocationTracker implements SensorEventListener, LocationListener {
    INSTANCE;

    private final static String TAG = SensorLocationTracker.class.getName();

    /**
     * Makes start idempotent until stop clears it.
     */
    private boolean started;
    private boolean locationRequested;
    /**
     * Filtered vectors are updated in place. Both start at zero, so they ramp toward real readings
     * over many events.
     */
    private final float[] accelValues = new float[3];
    private final float[] magnetValues = new float[3];

    private final SensorManager sensorManager;
    private final LocationManager locationManager;
    private final Sensor accelerometer;
    private final Sensor magnetometer;
    Sensor linearAccelSensor;

    private final ObservableChannel gpsState;
    private ObservableChannel gpsAccuracy;
    private final ObservableChannel gpsNumSats;
    private final ObservableChannel latitude;
    private final ObservableChannel longitude;
    private final ObservableChannel gpsTime;
    private final ObservableChannel gpsAltitude;
    private final ObservableChannel gpsBearing;
    private final ObservableChannel gpsSpeed;
    private final ObservableChannel xAcceleration;
    private final ObservableChannel yAcceleration;
    private final ObservableChannel zAcceleration;
    private final ObservableChannel azimuth;
    /**
     * Scratch buffers reused on every sensor event for the rotation matrix, inclination matrix and
     * orientation angles, so no arrays are allocated per event.
     */
    float[] rotationMatrix = new float[9];
    float[] inclinationMatrix = new float[9];
    float[] orientationAngles = new float[3];

    @SuppressLint("InlinedApi")
    SensorLocationTracker() {
        DebugLog.debug("Sensor manager creation");
        final Context appContext = ElleRenApplication.getAppContext();
        sensorManager = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);
        locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);

        linearAccelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        ConstantRegistry reg = ConstantRegistry.INSTANCE;
        gpsState = reg.getOrCreateConstant("GPSState");
        gpsAccuracy = reg.getOrCreateConstant("GPSAccuracy");
        gpsAccuracy = reg.getOrCreateConstant("GPSAccuracy");
        gpsNumSats = reg.getOrCreateConstant("GPSNumSats");
        latitude = reg.getOrCreateConstant("Latitude");
        longitude = reg.getOrCreateConstant("Longitude");
        gpsTime = reg.getOrCreateConstant("GPSTime");
        gpsAltitude = reg.getOrCreateConstant("GPSAltitude");
        gpsBearing = reg.getOrCreateConstant("GPSBearing");
        gpsSpeed = reg.getOrCreateConstant("GPSSpeed");
        xAcceleration = reg.getOrCreateConstant("XAcceleration");
        yAcceleration = reg.getOrCreateConstant("YAcceleration");
        zAcceleration = reg.getOrCreateConstant("ZAcceleration");
        azimuth = reg.getOrCreateConstant("Azimuth");
    }

    @SuppressLint("MissingPermission")
    private void registerListeners() {
        if (linearAccelSensor != null) {
            sensorManager.registerListener(this, linearAccelSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
        if (magnetometer != null) {
            sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_NORMAL);
        }


        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);

        String best = locationManager.getBestProvider(criteria, false);
        if (best != null) {
            // Minimum interval hint of 100 ms and minimum distance of 0 m, so fixes are not
            // filtered by movement.
            locationManager.requestLocationUpdates(best, 100L, 0.0F, this);
            locationRequested = true;
        }
    }

    public synchronized void start() {
        if (!started) {
            Log.d(TAG, "start()");
            registerListeners();
            started = true;
        }
    }

    /**
     * Removes this listener from every sensor in one call and removes location updates only if
     * they were requested. After this, start registers again.
     */
    public void stop() {
        synchronized (this) {
            Log.d(TAG, "stop()");
            synchronized (this) {
                sensorManager.unregisterListener(this);
                if (locationRequested) {
                    locationManager.removeUpdates(this);
                    locationRequested = false;
                }
            }
            started = false;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        latitude.setValue(location.getLatitude());
        longitude.setValue(location.getLongitude());
        gpsTime.setValue((double) location.getTime());
        gpsSpeed.setValue(location.getSpeed());
        gpsBearing.setValue(location.getBearing());
        gpsAltitude.setValue(location.getAltitude());
        gpsAccuracy.setValue(location.getAccuracy());
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status,
                                Bundle extras) {
        gpsState.setValue(status);
        gpsNumSats.setValue(extras.getInt("satellites", 0));
    }


    /**
     * All next methods are from SensorEventListener
     */
    final static float alpha = 0.97f;
    /**
     * Each reading contributes 3%. For example, from 0 a steady reading of 9.81 gives 0.294 after
     * one event and 9.81 × (1 − 0.97^n) after n events.
     */
    final static float kFilteringFactor = 1f - alpha;

    @Override
    public void onSensorChanged(SensorEvent eve) {


        // Shares the instance lock with start and stop while the filter buffers change.
        synchronized (this) {

            // the same listener handles the linear acceleration, accelerometer and magnetic field sensors
            if (eve.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION) {
                //the last movement vector of the device
                xAcceleration.setValue(eve.values[0]);
                yAcceleration.setValue(eve.values[1]);
                zAcceleration.setValue(eve.values[2]);
            }
            if (eve.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                float[] values = this.accelValues;
                // Exponential moving average: new value = 0.97 × old + 0.03 × reading.
                values[0] = values[0] * alpha + eve.values[0] * kFilteringFactor;
                values[1] = values[1] * alpha + eve.values[1] * kFilteringFactor;
                values[2] = values[2] * alpha + eve.values[2] * kFilteringFactor;
            }

            if (eve.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                float[] values = this.magnetValues;
                values[0] = values[0] * alpha + eve.values[0] * kFilteringFactor;
                values[1] = values[1] * alpha + eve.values[1] * kFilteringFactor;
                values[2] = values[2] * alpha + eve.values[2] * kFilteringFactor;
            }

            // Runs after every event, including linear-acceleration ones, using whatever the
            // filtered vectors hold. getRotationMatrix returns false while the gravity vector is
            // too small, such as at the all-zero start, so no azimuth is published then.
            if (SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accelValues, magnetValues)) {
                SensorManager.getOrientation(rotationMatrix, orientationAngles);
                float azimuthInRadians = orientationAngles[0];
                float azimuthInDegrees = (float) Math.toDegrees(azimuthInRadians);
                // getOrientation gives azimuth in radians from −π to π. Adding 360 and taking the
                // remainder maps the degrees to 0–360, so −90 becomes 270 and 45 stays 45.
                azimuth.setValue((azimuthInDegrees + 360) % 360);
            }

        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
