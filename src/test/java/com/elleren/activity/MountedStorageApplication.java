package com.elleren.activity;

import android.os.Environment;

import com.elleren.ElleRenApplication;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * The program's application on a device whose shared storage is mounted before the process
 * starts, as on a phone: the start-up's asset copy (which runs as soon as file access is allowed,
 * and an earlier test in this JVM has already allowed it) then always finds the storage.
 */
public class MountedStorageApplication extends ElleRenApplication {
  @Override
  public void onCreate() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    super.onCreate();
  }
}
