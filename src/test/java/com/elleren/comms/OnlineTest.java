package com.elleren.comms;

import static com.elleren.comms.StandInConnection.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.elleren.ElleRenApplication;
import com.elleren.R;
import com.elleren.command.BurnPageCommand;
import com.elleren.command.WriteConstantCommand;
import com.elleren.dashboard.DashboardActivity;
import com.elleren.ecu.Controller;
import com.elleren.ecu.config.RangedChannel;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Goes online with the stand-in ECU over TCP, as the dashboard's connect item does. */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
  private StandInConnection link;

  @After
  public void tearDown() throws Exception {
    if (link != null) link.close();
  }

  @Test
  public void connectSyncsTunesPollsRealtimeWritesAndBurns() throws Exception {
    StandInConnection.demoProject();
    link = new StandInConnection();
    DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();

    // The project takes the ECU's tune.
    byte[][] image = {new byte[96], new byte[32]};
    image[0][1] = 120; // reqFuel 12.0 ms
    image[1][12] = 85; // idleRpm 850
    Controller controller = link.connect(dashboard, image, R.id.update_project);
    assertEquals(12.0f, controller.findVariable("reqFuel").getValue(), 1e-4);
    assertEquals(850f, controller.findVariable("idleRpm").getValue(), 1e-4);
    float first = controller.findDataElement("seconds").getValue();
    until("a later frame", () -> controller.findDataElement("seconds").getValue() > first);
    float rpm = controller.findDataElement("rpm").getValue();
    assertTrue("rpm " + rpm, rpm >= 800 && rpm <= 7200);

    // A constant written as the tuning screens do changes the ECU's RAM; a burn its flash.
    RangedChannel reqFuel = (RangedChannel) controller.findVariable("reqFuel");
    reqFuel.setValue(0, 15.5f);
    ElleRenApplication.postToHandler(new WriteConstantCommand(null, controller, reqFuel, -1));
    until("the write", () -> link.ecu.getPage(0)[1] == (byte) 155);
    assertEquals(120, link.ecu.getBurnedPage(0)[1]);
    ElleRenApplication.postToHandler(new BurnPageCommand(null, controller, 0));
    until("the burn", () -> link.ecu.getBurnedPage(0)[1] == (byte) 155);

    // Disconnected, then to an ECU with a blank tune: the project's tune is written to it.
    shadowOf(dashboard).clickMenuItem(R.id.connect);
    link.ecu.close();
    link.connect(dashboard, null, R.id.update_ecu);
    assertArrayEquals(Arrays.copyOf(controller.getRtmPages()[0], 96), link.ecu.getPage(0));
    assertArrayEquals(Arrays.copyOf(controller.getRtmPages()[1], 32), link.ecu.getPage(1));
  }
}
