package com.elleren.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.elleren.ElleRenApplication;
import com.elleren.dashboard.DashboardActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program from the manifest's launcher as a person would: the splash screen asks for
 * the permissions, they are granted, the dashboard opens on the demo project, and a screenshot of
 * it is saved to target/screenshots/dashboard.png.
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

    File png = new File("target/screenshots/dashboard.png");
    png.getParentFile().mkdirs();
    bitmap.eraseColor(0);
    root.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    assertTrue(png.length() > 0);
  }
}
