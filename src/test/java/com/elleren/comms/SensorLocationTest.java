package com.elleren.comms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import com.elleren.ElleRenApplication;
import com.elleren.R;
import com.elleren.activity.LauncherStart;
import com.elleren.activity.MountedStorageApplication;
import com.elleren.comms.service.CommService;
import com.elleren.dashboard.DashboardActivity;
import com.elleren.dashboard2.Gauge;
import com.elleren.ecu.provider.ConstantRegistry;
import com.elleren.sensor.SensorLocationTracker;
import com.elleren.tuningui.TuningActivity;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The phone's position and speed reach the named constants, and the dashboard's gauges, through the tracker. */
@RunWith(RobolectricTestRunner.class)
public class SensorLocationTest {

  @Test
  public void locationUpdateReachesConstants() throws Exception {
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(51.5);
    fix.setLongitude(-0.125);
    fix.setSpeed(27.5f);
    fix.setAltitude(35);
    fix.setTime(1000L);
    simulate(fix);

    ConstantRegistry registry = ConstantRegistry.INSTANCE;
    assertEquals(51.5f, registry.resolve("Latitude", null).getValue(), 1e-4);
    assertEquals(-0.125f, registry.resolve("Longitude", null).getValue(), 1e-4);
    assertEquals(27.5f, registry.resolve("GPSSpeed", null).getValue(), 1e-4);
    assertEquals(35f, registry.resolve("GPSAltitude", null).getValue(), 1e-4);
  }

  @Test
  @Config(application = MountedStorageApplication.class)
  public void dashboardGaugeFollowsPhoneAfterTuningVisit() throws Exception {
    ActivityController<DashboardActivity> main = Robolectric.buildActivity(DashboardActivity.class, LauncherStart.throughSplash()).setup();
    Application app = RuntimeEnvironment.getApplication(); // the service the tuning screen binds
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CommService.class),
        Robolectric.setupService(CommService.class).onBind(null));
    shadowOf(main.get()).clickMenuItem(R.id.tuning);
    ActivityController<TuningActivity> tuning = Robolectric.buildActivity(TuningActivity.class, shadowOf(main.get()).getNextStartedActivity());
    main.pause();
    tuning.setup();
    main.stop();
    // Back: the tuning screen pauses, the main screen comes to the front again.
    tuning.pause();
    main.restart().resume();
    tuning.stop().destroy();

    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setSpeed(12.5f);
    simulate(fix);
    // A gauge on "GPS Speed" reads the channel its renderer resolves from the gauge's name.
    Gauge speed = ElleRenApplication.getEcuDefinition().findGauge("gpsSpeedGauge");
    assertEquals(12.5f, ConstantRegistry.INSTANCE.resolveQualified(speed.getFormattedName()).getValue(), 1e-4);
  }

  /** Gives the phone's position to the location service the tracker registered with. */
  private static void simulate(Location fix) throws Exception {
    // The enum singleton keeps the LocationManager of the first application in this JVM (Robolectric makes one
    // application per test), so the fix is given to the location service that the tracker registered with.
    Field field = SensorLocationTracker.class.getDeclaredField("locationManager");
    field.setAccessible(true);
    shadowOf((LocationManager) field.get(SensorLocationTracker.INSTANCE)).simulateLocation(fix);
    shadowOf(Looper.getMainLooper()).idle();
  }
}
