package com.elleren.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.view.View;

import com.elleren.ElleRenApplication;
import com.elleren.R;
import com.elleren.comms.StandInConnection;
import com.elleren.dashboard.DashboardActivity;
import com.elleren.ecu.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program from the manifest's launcher as a person would: the splash screen asks for
 * the permissions, they are granted, the dashboard opens on the demo project, and a screenshot of
 * it is saved to target/screenshots/dashboard.png. Then it connects to the stand-in ECU on loopback:
 * the project takes the ECU's tune; the ECU, tuned elsewhere, is connected again, the tune sync
 * dialog asks which tune to keep, and the live gauges are saved to target/screenshots/online.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = MountedStorageApplication.class)
public class StartTest {

  @Test
  public void launcherOpensDashboardWithDemoProject() throws Exception {
    DashboardActivity dashboard = LauncherStart.dashboard();
    assertEquals("demo", ElleRenApplication.getProjectManager().getCurrentProject().getName());
    assertEquals("ElleRen Demo 1.0", ElleRenApplication.getEcuDefinition().getVersion());

    View root = dashboard.getWindow().getDecorView();
    assertTrue(root.getWidth() > 0 && root.getHeight() > 0);
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    // Lets the screen run for a while, so the start-up progress notices (each leaves a second
    // after it is done) and their animations run out.
    LauncherStart.runFrames(root, bitmap, 40);
    LauncherStart.screenshot(root, bitmap, "dashboard.png");

    StandInConnection link = new StandInConnection();
    try {
      byte[][] image = {new byte[96], new byte[32]};
      image[0][1] = 120; // reqFuel 12.0 ms
      Controller controller = link.connect(dashboard, image, R.id.update_project);
      assertEquals(12.0f, controller.findVariable("reqFuel").getValue(), 1e-4);
      shadowOf(dashboard).clickMenuItem(R.id.connect);
      link.ecu.close();
      image[0][1] = (byte) 135;
      link.connect(dashboard, image, R.id.update_project);
      // Only the dialog's choice takes the ECU's tune into a project that has one.
      assertEquals(13.5f, controller.findVariable("reqFuel").getValue(), 1e-4);
      LauncherStart.runFrames(root, bitmap, 10);
      float rpm = controller.findDataElement("rpm").getValue();
      assertTrue("rpm " + rpm, rpm >= 800 && rpm <= 7200);
      LauncherStart.screenshot(root, bitmap, "online.png");
    } finally {
      link.close();
    }
  }
}
