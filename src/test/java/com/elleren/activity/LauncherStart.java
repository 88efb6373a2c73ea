package com.elleren.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.elleren.ElleRenApplication;
import com.elleren.Permissions;
import com.elleren.dashboard.DashboardActivity;
import com.elleren.session.ProjectManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Reaches the dashboard as a person does: the launcher opens the splash screen, its permission
 * request is granted, and the splash screen opens the dashboard once the start-up project is there.
 * Tests using it run on MountedStorageApplication. Also saves screenshots of what they show.
 */
public final class LauncherStart {

  /** Runs the launcher up to the dashboard's intent, with the start-up project loaded. */
  public static Intent throughSplash() throws Exception {
    // The launcher, found through the manifest.
    Application app = RuntimeEnvironment.getApplication();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    assertNotNull("no launcher activity", launch);
    assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
    SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
    ShadowLooper.idleMainLooper();

    // The explanation dialog's button asks for the permissions; the person grants them.
    Dialog explanation = ShadowDialog.getLatestDialog();
    assertNotNull("no permission explanation", explanation);
    ((AlertDialog) explanation).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertTrue(Arrays.asList(shadowOf(splash).getLastRequestedPermission().requestedPermissions)
        .containsAll(Arrays.asList(Permissions.PERMISSIONS)));
    shadowOf(app).grantPermissions(Permissions.PERMISSIONS);
    int[] granted = new int[Permissions.PERMISSIONS.length];
    Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
    splash.onRequestPermissionsResult(1, Permissions.PERMISSIONS, granted);

    Intent next = shadowOf(splash).getNextStartedActivity();
    assertNotNull("the splash screen opened nothing", next);
    assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
    assertTrue(splash.isFinishing());

    // Behind the start: default assets copied, then the demo project created from ini/demo.ini.
    ProjectManager pm = ElleRenApplication.getProjectManager();
    long end = System.currentTimeMillis() + 60000;
    while (!pm.isProjectValid() && System.currentTimeMillis() < end) {
      ShadowLooper.idleMainLooper();
      Thread.sleep(50);
    }
    assertTrue("demo project not valid", pm.isProjectValid());
    return next;
  }

  /** The dashboard the splash screen opens. */
  public static DashboardActivity dashboard() throws Exception {
    return Robolectric.buildActivity(DashboardActivity.class, throughSplash()).setup().get();
  }

  /** Lets the screen run, drawing a frame into bitmap every half second. */
  public static void runFrames(View root, Bitmap bitmap, int frames) throws InterruptedException {
    for (int i = 0; i < frames; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
      Thread.sleep(50);
      root.draw(new Canvas(bitmap));
    }
    ShadowLooper.idleMainLooper();
    // These hand-made frames don't advance the views' animation clock, so views that were
    // removed while fading out would stay drawn: drop them as a finished fade would.
    clearDisappearingChildren(root);
  }

  /** Draws the screen into bitmap and saves it as target/screenshots/name. */
  public static void screenshot(View root, Bitmap bitmap, String name) throws Exception {
    bitmap.eraseColor(0);
    root.draw(new Canvas(bitmap));
    save(bitmap, name);
  }

  /** Saves bitmap as target/screenshots/name. */
  public static void save(Bitmap bitmap, String name) throws Exception {
    File png = new File("target/screenshots/" + name);
    png.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    assertTrue(png.length() > 0);
  }

  private static void clearDisappearingChildren(View view) {
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      group.clearDisappearingChildren();
      for (int i = 0; i < group.getChildCount(); i++) {
        clearDisappearingChildren(group.getChildAt(i));
      }
    }
  }
}
