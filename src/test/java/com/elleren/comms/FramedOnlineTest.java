/*
 * Goes online using the framed protocol. The bundled demo definition is read from assets, renamed,
 * given the msEnvelope_1.0 format in its Constants section, and loaded. The dashboard then
 * connects to StandInConnection's ECU with a tune image. Next, reqFuel is written and page 0 is
 * burned, and the test polls the ECU's RAM and flash pages until each change lands.
 */
package com.elleren.comms;

import static com.elleren.comms.StandInConnection.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import com.elleren.ElleRenApplication;
import com.elleren.R;
import com.elleren.command.BurnPageCommand;
import com.elleren.command.WriteConstantCommand;
import com.elleren.dashboard.DashboardActivity;
import com.elleren.definition.DefinitionLoadTest;
import com.elleren.ecu.Controller;
import com.elleren.ecu.config.RangedChannel;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Online in the new protocol (msEnvelope_1.0): every command and reply framed with its length and CRC32. */
@RunWith(RobolectricTestRunner.class)
public class FramedOnlineTest {
  /**
   * The Robolectric application, used here only to open the demo definition in the assets.
   */
  private final Application app = RuntimeEnvironment.getApplication();
  private StandInConnection link;

  @After
  public void tearDown() throws Exception {
    // The link is closed after every test, including one that failed, so the next test can connect
    // again.
    if (link != null) link.close();
  }

  @Test
  public void framedEcuSyncsPollsWritesAndBurns() throws Exception {
    StandInConnection.demoProject();
    String ini;
    try (InputStream in = app.getAssets().open("ini/demo.ini")) {
      // ISO-8859-1 maps each byte to one char, so the definition text converts back to the same
      // bytes.
      ini = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1)
          .replace("ElleRen Demo 1.0", "ElleRen Framed 1.0")
          .replace("[Constants]", "[Constants]\n   messageEnvelopeFormat = msEnvelope_1.0");
    }
    DefinitionLoadTest.load(ini, "ElleRen Framed 1.0");
    link = new StandInConnection();
    DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();

    byte[][] image = {new byte[96], new byte[32]};
    // Byte 1 of page 0 holds reqFuel in tenths of a millisecond: 120 reads as 12.0 ms.
    image[0][1] = 120; // reqFuel 12.0 ms
    Controller controller = link.connect(dashboard, ini, image, R.id.update_project);
    assertTrue(controller.isNewSerialProtocol());
    assertEquals(12.0f, controller.findVariable("reqFuel").getValue(), 1e-4);

    RangedChannel reqFuel = (RangedChannel) controller.findVariable("reqFuel");
    reqFuel.setValue(0, 15.5f);
    ElleRenApplication.postToHandler(new WriteConstantCommand(null, controller, reqFuel, -1));
    // At the same scale, 15.5 ms is stored as 155. This exceeds a signed byte's range, so the
    // comparison uses the cast value (byte) 155.
    until("the write", () -> link.ecu.getPage(0)[1] == (byte) 155);
    ElleRenApplication.postToHandler(new BurnPageCommand(null, controller, 0));
    until("the burn", () -> link.ecu.getBurnedPage(0)[1] == (byte) 155);
  }
}
