package com.elleren.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.elleren.file_io.FileManager;

import java.util.ArrayList;
import java.util.Collection;

public final class DefinitionFileClickListener implements View.OnClickListener {
  public final CANDevicesActivity activity;

  public DefinitionFileClickListener(CANDevicesActivity activity) {
    this.activity = activity;
  }

  /**
   * Opens FilePickerActivity at the ini directory, accepting only ".ini" files. The result returns
   * to the activity with request code 0.
   */
  @Override
  public final void onClick(View it) {
    FragmentActivity host = this.activity;
    Intent intent = new Intent((Context)host, FilePickerActivity.class);
    String iniPath = FileManager.INSTANCE.getIniDirectory().getAbsolutePath();
    intent.putExtra("file_path", iniPath);
    intent.putExtra("File picker", "Select a definition file (.ini)");
    ArrayList extensions = new ArrayList();
    Collection extensionCollection = (Collection)extensions;
    String iniExtension = ".ini";
    extensionCollection.add(iniExtension);
    // ArrayList is Serializable, so the list goes into the intent as a serializable extra.
    intent.putExtra("accepted_file_extensions", extensions);
    host.startActivityForResult(intent, 0);
  }
}
