package com.elleren.comms;

import static com.elleren.comms.StandInConnection.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import com.elleren.AppPreferences;
import com.elleren.R;
import com.elleren.activity.LauncherStart;
import com.elleren.activity.MountedStorageApplication;
import com.elleren.comms.service.CommService;
import com.elleren.dashboard.DashboardActivity;
import com.elleren.dashboard.button.GaugeBase;
import com.elleren.dashboard.editor.DashboardController;
import com.elleren.dashboard.pager.DashboardPagerView;
import com.elleren.dashboard2.Gauge;
import com.elleren.definition.DefinitionLoadTest;
import com.elleren.ecu.Controller;
import com.elleren.ecu.config.DataElement;
import com.elleren.ecu.provider.ConstantRegistry;
import java.lang.reflect.Field;
import org.eclipse.paho.android.service.MqttService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * MQTT through the program's path: the definition's [MQTT] section configures MqttManager, CommService connects it
 * through paho's MqttAndroidClient and MqttService to the mosquitto broker on 127.0.0.1:1883, and payloads published
 * there (by mosquitto_pub) set the named constants, followed at once by an output channel and the dashboard's gauge
 * on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = MountedStorageApplication.class)
public class MqttSubscriptionTest {

  /**
   * Loads a definition whose output channel doubles the constant, starts CommService and publishes the first value
   * until it arrives (the subscription follows the connection).
   */
  private Controller subscribe(String name, String topic, String first) throws Exception {
    Controller ecu = DefinitionLoadTest.load(String.join("\n",
        "[MegaTune]", " signature = \"MQTT test\"",
        "[Constants]", " nPages = 1", " pageSize = 8",
        "[OutputChannels]", " ochBlockSize = 1", " seconds = scalar, U08, 0, \"s\", 1.0, 0.0",
        " doubled = { " + name + " * 2 }",
        // the name the bundled phone dashboard's second gauge shows
        "[GaugeConfigurations]", " mapGauge = doubled, \"MQTT x2\", \"\", 0, 100, 0, 0, 90, 95, 1, 1",
        "[MQTT]", " server = tcp://127.0.0.1:1883", " " + name + " = " + topic + ", x", ""), "MQTT test");
    // Robolectric binds no service by itself: bindService hands over the binder of paho's own MqttService
    Application app = RuntimeEnvironment.getApplication();
    MqttService mqttService = Robolectric.buildService(MqttService.class).create().get();
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, MqttService.class), mqttService.onBind(new Intent()));
    AppPreferences.putBoolean(R.string.prefkey_mqtt_enable, true);
    commService = Robolectric.buildService(CommService.class).create();
    DataElement constant = ConstantRegistry.INSTANCE.resolve(name, null);
    for (int i = 0; constant.getValue() != Float.parseFloat(first); i++) {
      assertTrue("no subscription", i < 50);
      publish(topic, first);
      run(300);
    }
    return ecu;
  }

  private ServiceController<CommService> commService;

  /** Runs the main thread, where paho's callbacks arrive, for about ms milliseconds. */
  private static void run(int ms) throws InterruptedException {
    for (int i = 0; i < ms; i += 20) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
  }

  /** Publishes from the command line (mosquitto-clients). */
  private static void publish(String topic, String payload) throws Exception {
    Process pub = new ProcessBuilder("mosquitto_pub", "-h", "127.0.0.1", "-t", topic, "-m", payload).inheritIO().start();
    assertEquals(0, pub.waitFor());
  }

  @Test
  public void publishedValueShowsOnDashboardGauge() throws Exception {
    Intent start = LauncherStart.throughSplash();
    Controller ecu = subscribe("MqttBoost", "elleren/test/boost", "21.5");
    // The output channel follows the constant with no ECU online
    assertEquals(43f, ecu.findDataElement("doubled").getValue(), 1e-4);

    // The dashboard, opened on the project, shows the definition's mapGauge, on that channel
    DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, start).setup().get();
    Field pages = DashboardPagerView.class.getDeclaredField("controller");
    pages.setAccessible(true);
    GaugeBase gauge = ((DashboardController) pages.get(dashboard.getSupportFragmentManager()
        .findFragmentById(android.R.id.content).getView())).getCurrentPage().getComponents().iterator().next();
    assertEquals("doubled", ((Gauge) gauge.getDefinitions().get(0)).getName());
    publish("elleren/test/boost", "30");
    until("the published 30", () -> ecu.findDataElement("doubled").getValue() == 60f);

    View root = dashboard.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    LauncherStart.runFrames(root, bitmap, 10);
    LauncherStart.screenshot(root, bitmap, "mqtt.png");
    commService.destroy(); // disconnects MQTT
  }

  @Test
  public void nonNumericPayloadIsIgnored() throws Exception {
    subscribe("MqttLambda", "elleren/test/lambda", "0.95");
    DataElement lambda = ConstantRegistry.INSTANCE.resolve("MqttLambda", null);
    publish("elleren/test/lambda", "rich");
    run(500);
    assertEquals(0.95f, lambda.getValue(), 1e-6);
    publish("elleren/test/lambda", "1.02"); // the client still takes numbers after the text
    until("the published 1.02", () -> lambda.getValue() == 1.02f);
    commService.destroy(); // disconnects MQTT
  }
}
