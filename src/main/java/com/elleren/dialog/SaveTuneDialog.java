/*
 * Lets the user save the current project's tune under a chosen directory and file name.
 * onCreateDialog fills in a timestamped default name and the project's tunes directory. Tapping
 * the location opens a FilePickerFragment whose result can replace both the directory and the
 * name. The OK button makes sure the name ends in .msq and passes the joined path to the project's
 * tune manager, while the fileName and directoryPath fields carry the choice from the picker
 * callback to the OK handler.
 */
package com.elleren.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.elleren.ElleRenApplication;
import com.elleren.R;
import com.elleren.activity.FilePickerFragment;
import com.elleren.project.persisted.Project;
import com.elleren.ui.BaseDialogFragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SaveTuneDialog extends BaseDialogFragment {

    private String fileName;
    private String directoryPath;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ViewGroup content = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.dialog_tune_save, null);
        String externalStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
        final TextView locationField = (TextView) content.findViewById(R.id.location);
        final TextView filenameField = (TextView) content.findViewById(R.id.filename);
        final Project project = ElleRenApplication.getCurrentProject();
        directoryPath = project.getTunesDirectory().getAbsolutePath();
        Date now = new Date();
        // Locale.ENGLISH keeps the timestamp digits and separators the same on any device locale.
        // The default name is year-month-day_hour.minute.second (24-hour) followed by ".msq".
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss", Locale.ENGLISH);
        fileName = format.format(now) + ".msq";
        // Removes the external storage path for display, so /storage/emulated/0/X/tunes under the
        // root /storage/emulated/0 shows as /X/tunes; replace removes every occurrence, and
        // directoryPath keeps the full path.
        locationField.setText(directoryPath.replace(externalStorage, "")); //$NON-NLS-1$
        filenameField.setText(fileName);
        // Creates the tunes directory before the picker browses it or a tune is saved there.
        ElleRenApplication.getCurrentProject().getTunesDirectory().mkdirs();
        locationField.setOnClickListener(view -> {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            FilePickerFragment.FilePickerOptions options = new FilePickerFragment.FilePickerOptions();
            options.setBaseDir(directoryPath);
            options.setPositiveEnabled(true);
            options.setTitle("Select location");
            transaction.add(FilePickerFragment.newInstance(options, path-> {
                File file = new File(path);
                // A picked file is split into directory and name: for /a/b/t.msq, lastIndexOf
                // gives 5 and substring(0, 4) yields /a/b, dropping the separator; a picked
                // directory is used as is.
                if (file.isFile()) {
                    int index = path.lastIndexOf(file.getName());
                    fileName = file.getName();
                    path = path.substring(0, index - 1);
                    filenameField.setText(fileName);
                }
                directoryPath = path;
                locationField.setText(path.replace(externalStorage, ""));
            }), null);
            transaction.commit();
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.save_tune_title);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            String chosenName = filenameField.getText().toString();
            // Typed text t becomes t.msq while t.msq stays unchanged; the field is read when OK is
            // pressed, so manual edits override the picker's name.
            if (!chosenName.endsWith(".msq")) {
                fileName = chosenName + ".msq";
            } else {
                fileName = chosenName;
            }

            project.getTuneManager().saveTune(directoryPath + "/" + fileName, "main");
        });

        builder.setView(content);
        return builder.create();
    }
}
