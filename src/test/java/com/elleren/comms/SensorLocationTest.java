package com.elleren.comms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import com.elleren.ecu.provider.ConstantRegistry;
import com.elleren.sensor.SensorLocationTracker;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The phone's position and speed reach the named constants through the tracker the application starts. */
@RunWith(RobolectricTestRunner.class)
public class SensorLocationTest {

  @Test
  public void locationUpdateReachesConstants() throws Exception {
    // The enum singleton keeps the LocationManager of the first application in this JVM (Robolectric makes one
    // application per test), so the fix is given to the location service that the tracker registered with.
    Field field = SensorLocationTracker.class.getDeclaredField("locationManager");
    field.setAccessible(true);
    LocationManager locationManager = (LocationManager) field.get(SensorLocationTracker.INSTANCE);

    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(51.5);
    fix.setLongitude(-0.125);
    fix.setSpeed(27.5f);
    fix.setAltitude(35);
    fix.setTime(1000L);
    shadowOf(locationManager).simulateLocation(fix);
    shadowOf(Looper.getMainLooper()).idle();

    ConstantRegistry registry = ConstantRegistry.INSTANCE;
    assertEquals(51.5f, registry.resolve("Latitude", null).getValue(), 1e-4);
    assertEquals(-0.125f, registry.resolve("Longitude", null).getValue(), 1e-4);
    assertEquals(27.5f, registry.resolve("GPSSpeed", null).getValue(), 1e-4);
    assertEquals(35f, registry.resolve("GPSAltitude", null).getValue(), 1e-4);
  }
}
