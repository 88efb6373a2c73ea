package com.elleren.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.elleren.file_io.FileManager;

import java.io.File;

public final class DefinitionFileClickListener implements View.OnClickListener {
  public final CANDevicesActivity activity;

  public DefinitionFileClickListener(CANDevicesActivity activity) {
    this.activity = activity;
  }

  /**
   * Opens FilePickerFragment at the ini directory, listing only ".ini" files. The chosen path returns
   * to the activity as a request code 0 result, relative to the storage root as copyFileToProject opens it.
   */
  @Override
  public final void onClick(View it) {
    FragmentActivity host = this.activity;
    String iniPath = FileManager.INSTANCE.getIniDirectory().getAbsolutePath();
    String iniExtension = ".ini";
    FilePickerFragment.FilePickerOptions options = new FilePickerFragment.FilePickerOptions()
            .setBaseDir(iniPath).setTitle("Select a definition file (.ini)").setFilter(iniExtension);
    FilePickerFragment.newInstance(options, path -> this.activity.onActivityResult(0, Activity.RESULT_OK,
            new Intent().putExtra("file_path", Environment.getExternalStoragePublicDirectory("").toURI()
                    .relativize(new File(path).toURI()).getPath()))).show(host.getSupportFragmentManager(), null);
  }
}
