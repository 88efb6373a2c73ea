package com.elleren.comms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import com.elleren.AppPreferences;
import com.elleren.ElleRenApplication;
import com.elleren.Permissions;
import com.elleren.R;
import com.elleren.comms.service.CommService;
import com.elleren.ecu.Controller;
import com.elleren.ecu.config.DataElement;
import com.elleren.ecu.provider.ConstantRegistry;
import com.elleren.file_io.FileManager;
import com.elleren.project.persisted.Project;
import com.elleren.session.ProjectManager;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * MQTT through the program's path: the definition's [MQTT] section configures MqttManager, CommService connects it
 * through paho's MqttAndroidClient and MqttService to the mosquitto broker on 127.0.0.1:1883, and payloads published
 * there set the named constants.
 */
@RunWith(RobolectricTestRunner.class)
public class MqttSubscriptionTest {

  /** A project on the definition, loaded as the program loads one (see DefinitionLoadTest). */
  private static Controller load(String name, String ini) throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Permissions.PERMISSIONS);
    FileManager.INSTANCE.unlockFileAccess();
    ProjectManager projects = ElleRenApplication.getProjectManager();
    waitFor(() -> projects.getCurrentProject() != null); // the start-up project comes first
    File iniDir = new File(Environment.getExternalStoragePublicDirectory(""), "ElleRen/ini");
    iniDir.mkdirs();
    Files.write(new File(iniDir, name + ".ini").toPath(), ini.getBytes());
    projects.createProject("ini/" + name + ".ini", name, "MQTT test");
    projects.loadProject(name);
    Project project = projects.getCurrentProject();
    waitFor(() -> !project.isInitialisingOrLoading());
    assertEquals(Project.State.VALID, project.getState());
    return project.getECUDefinitionProvider().getMainEcu();
  }

  /** Loads a definition whose output channel doubles the constant, starts CommService and waits for the topic. */
  private Controller subscribe(String name, String topic) throws Exception {
    Controller ecu = load(name, String.join("\n",
        "[MegaTune]", " signature = \"MQTT test\"",
        "[Constants]", " nPages = 1", " pageSize = 8",
        "[OutputChannels]", " ochBlockSize = 1", " seconds = scalar, U08, 0, \"s\", 1.0, 0.0",
        " doubled = { " + name + " * 2 }",
        "[MQTT]", " server = tcp://127.0.0.1:1883", " " + name + " = " + topic + ", x", ""));
    // Robolectric binds no service by itself: bindService hands over the binder of paho's own MqttService
    Application app = RuntimeEnvironment.getApplication();
    MqttService mqttService = Robolectric.buildService(MqttService.class).create().get();
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, MqttService.class), mqttService.onBind(new Intent()));
    AppPreferences.putBoolean(R.string.prefkey_mqtt_enable, true);
    commService = Robolectric.buildService(CommService.class).create();
    // The subscription's success creates the constant
    waitFor(() -> ConstantRegistry.INSTANCE.resolve(name, null) != null);
    return ecu;
  }

  private ServiceController<CommService> commService;

  private static void waitFor(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 15000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idle(); // paho's callbacks arrive on the main thread
      Thread.sleep(20);
    }
  }

  private static void publish(String topic, String payload) throws Exception {
    MqttClient client = new MqttClient("tcp://127.0.0.1:1883", MqttClient.generateClientId(), new MemoryPersistence());
    client.connect();
    client.publish(topic, payload.getBytes(), 0, false);
    client.disconnect();
    client.close();
  }

  @Test
  public void numericPayloadSetsConstantAndOutputChannel() throws Exception {
    Controller ecu = subscribe("MqttBoost", "elleren/test/boost");
    DataElement boost = ConstantRegistry.INSTANCE.resolve("MqttBoost", null);
    publish("elleren/test/boost", "21.5");
    waitFor(() -> boost.getValue() == 21.5f);

    // The next full realtime pass (after a page read) evaluates the output channel against the constant
    CountDownLatch processed = new CountDownLatch(1);
    ecu.addRtmListener(processed::countDown);
    ecu.markRebuildRequired();
    ecu.setRtmBytes(new byte[] {1});
    assertTrue(processed.await(5, TimeUnit.SECONDS));
    assertEquals(43f, ecu.findDataElement("doubled").getValue(), 1e-4);
    // From then on each message refreshes it at once
    publish("elleren/test/boost", "-3");
    waitFor(() -> ecu.findDataElement("doubled").getValue() == -6f);
    commService.destroy(); // disconnects MQTT
  }

  @Test
  public void nonNumericPayloadIsIgnored() throws Exception {
    subscribe("MqttLambda", "elleren/test/lambda");
    DataElement lambda = ConstantRegistry.INSTANCE.resolve("MqttLambda", null);
    publish("elleren/test/lambda", "0.95");
    waitFor(() -> lambda.getValue() == 0.95f);
    publish("elleren/test/lambda", "rich");
    for (int i = 0; i < 25; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    assertEquals(0.95f, lambda.getValue(), 1e-6);
    publish("elleren/test/lambda", "1.02"); // the client still takes numbers after the text
    waitFor(() -> lambda.getValue() == 1.02f);
    commService.destroy(); // disconnects MQTT
  }
}
