/*
 * Edits the list of CAN devices kept in the current project. A spinner lists the devices by name,
 * and choosing one calls populateFields to copy its name, definition file, CAN ID and enable flag
 * into the form. Save validates the form, copies the chosen definition file into the project
 * directory under a name built from the device name, and writes the device back. New and Delete
 * change the list directly. Every change goes through saveDevices, which stores the list and the
 * main controller CAN ID on the project and rebuilds the spinner adapter.
 */
package com.elleren.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.elleren.CrashLogger;
import com.elleren.ElleRenApplication;
import com.elleren.R;
import com.elleren.ecu.CanChannel;
import com.elleren.file_io.FileCreateException;
import com.elleren.file_io.FileManager;
import com.elleren.project.persisted.Project;

import java.util.List;

public class CANDevicesActivity extends ElleRenFragmentActivityBase
{
    private EditText canDeviceName;
    private EditText definitionFile;

    private Spinner canIdSpinner;
    private Spinner mainControllerCanIdSpinner;
    private Spinner currentCanDevice;

    private CheckBox enableRealtimeData;

    /**
     * Backs the currentCanDevice spinner. Its order matches the project's device list, so spinner
     * positions index that list directly.
     */
    private ArrayAdapter<String> deviceAdapter;

    /**
     * Static, but it works on the fields of the given activity. The selected spinner position is
     * used as an index into the project's device list, so the two must be kept in step through
     * refreshDeviceList.
     */
    static void populateFields(CANDevicesActivity activity)
    {
        Project currentProject = ElleRenApplication.getCurrentProject();
        List<CanChannel> canDevices = currentProject.getCanDevices();
        // The main controller CAN ID is stored as a spinner position, not as a raw ID; see
        // saveDevices.
        int selected = currentProject.getMainControllerCanID();
        int currentDeviceIdx = activity.currentCanDevice.getSelectedItemPosition();

        CanChannel canChannel = canDevices.get(currentDeviceIdx);

        activity.canDeviceName.setText(canChannel.getName());
        activity.definitionFile.setText(canChannel.getLabel());

        int canIDInt = canChannel.getIndex();
        // Find the spinner position of the device's CAN ID, -1 if not listed
        String[] Labels = activity.getResources().getStringArray(R.array.slaveDeviceCanIdValues);
        int Result = -1;
        for (int i = 0; i < Labels.length; i++)
        {
            // Values are parsed as decimal integers. For example, if the device index is 5 and the
            // values array holds "5" at position 2, Result becomes 2.
            if (Integer.parseInt(Labels[i]) == canIDInt)
            {
                Result = i;
                break;
            }
        }
        int canID = Result;

        activity.canIdSpinner.setSelection(canID);
        activity.mainControllerCanIdSpinner.setSelection(selected);

        activity.enableRealtimeData.setChecked(canChannel.isEnabled());
    }

    /**
     * Rebuilds the adapter from scratch, so names and positions match the project list after any
     * add, replace or delete.
     */
    private void refreshDeviceList()
    {
        deviceAdapter.clear();

        for (final CanChannel canChannel : ElleRenApplication.getCurrentProject().getCanDevices())
        {
            deviceAdapter.add(canChannel.getName());
        }
    }

    /**
     * The list is handed back to the project after being edited in place. The main controller CAN
     * ID is saved as the selected position of its spinner.
     */
    private void saveDevices(List<CanChannel> canDevices)
    {
        Project currentProject = ElleRenApplication.getCurrentProject();
        currentProject.setCanDevices(canDevices);
        currentProject.setMainControllerCanID(mainControllerCanIdSpinner.getSelectedItemPosition());
        refreshDeviceList();
    }

    /**
     * If both fields are empty, the form counts as valid and saves only the list and the main
     * controller ID. If exactly one field is empty, it shows an error on that field and saves
     * nothing.
     */
    public void onSaveClicked(View view)
    {
        String deviceName = canDeviceName.getText().toString();
        String filename = definitionFile.getText().toString();
        boolean isMissingName = deviceName.equals("");
        boolean nameOk = !isMissingName;
        boolean isMissingFilename = filename.equals("");
        boolean fileNameOk = !isMissingFilename;
        boolean valid;
        if (isMissingName && isMissingFilename)
        {
            // Nothing entered: only the device list and main controller CAN ID get saved
            valid = true;
        } else
        {
            if (isMissingName)
            {
                canDeviceName.setError("You must enter a CAN device name");
                nameOk = false;
            }
            if (isMissingFilename)
            {
                definitionFile.setError("You must select a definition file");
                fileNameOk = false;
            }
            valid = nameOk && fileNameOk;
        }
        if (valid)
        {
            //all ok obtain canDevices, set new value, save
            List<CanChannel> canDevices = ElleRenApplication.getCurrentProject().getCanDevices();
            deviceName = canDeviceName.getText().toString();
            filename = definitionFile.getText().toString();

            if (deviceName.length() > 0 && filename.length() > 0)
            {
                //copy the file to the project directory
                String newFileName = deviceName.replaceAll("\\W+", "");
                newFileName += ".ini";
                try
                {
                    // A failed copy is reported in a toast and logged, but the device is still
                    // stored below with the new file name.
                    FileManager.INSTANCE.copyFileToProject(filename, newFileName, ElleRenApplication.getCurrentProject().getName());
                    Toast.makeText(this, "success", Toast.LENGTH_LONG).show();
                } catch (FileCreateException ex)
                {
                    Toast.makeText(this, "fail", Toast.LENGTH_LONG).show();
                    CrashLogger.logException(ex);
                }
                String[] canIdValues = getResources().getStringArray(R.array.slaveDeviceCanIdValues);
                // The labels array and the values array are read at the same index, so the two
                // resources must list their entries in the same order.
                int canId = Integer.parseInt(canIdValues[canIdSpinner.getSelectedItemPosition()]);
                CanChannel canDevice = new CanChannel(deviceName, newFileName, canId, enableRealtimeData.isChecked());
                // Replaces the selected entry in place; a new entry is appended only when the
                // spinner has nothing selected.
                if (currentCanDevice.getSelectedItemPosition() == -1) // no device selected
                {
                    canDevices.add(canDevice);
                } else
                {
                    canDevices.set(currentCanDevice.getSelectedItemPosition(), canDevice);
                }
            } // else ignore the add.
            saveDevices(canDevices);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK)
        {
            switch (requestCode)
            {
                case 0:
                    // Request code 0 returns the chosen definition file path in the file_path
                    // extra. The path is shown in a toast and put into the read-only field.
                    if (data.hasExtra("file_path"))
                    {
                        String filename = data.getStringExtra("file_path");
                        Toast.makeText(this, data.getStringExtra("file_path"), Toast.LENGTH_LONG).show();
                        definitionFile.setText(filename);
                    }
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.can_devices);

        canDeviceName = (EditText) findViewById(R.id.can_device_name);
        Button newButton = (Button) findViewById(R.id.new_button);
        Button deleteButton = (Button) findViewById(R.id.delete_button);
        definitionFile = (EditText) findViewById(R.id.definition_file);
        // Removing the key listener stops typing into the field, so its text comes only from the
        // browse result.
        definitionFile.setKeyListener(null);
        Button browseButton = (Button) findViewById(R.id.browse_button);
        enableRealtimeData = (CheckBox) findViewById(R.id.enable_realtime_data);
        Button saveButton = (Button) findViewById(R.id.save_button);
        currentCanDevice = (Spinner) findViewById(R.id.current_can_device);
        deviceAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item);
        currentCanDevice.setAdapter(deviceAdapter);
        refreshDeviceList();
        ArrayAdapter<CharSequence> canIdAdapter = ArrayAdapter.createFromResource(this,
                R.array.slaveDeviceCanIdLabels, android.R.layout.simple_spinner_item);
        canIdAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        canIdSpinner = (Spinner) findViewById(R.id.can_device_can_id);
        canIdSpinner.setAdapter(canIdAdapter);

        ArrayAdapter<CharSequence> mainControllerCanIdAdapter = ArrayAdapter.createFromResource(this,
                R.array.mainControllerCanIdLabels, android.R.layout.simple_spinner_item);
        mainControllerCanIdAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mainControllerCanIdSpinner = (Spinner) findViewById(R.id.main_controller_can_id);
        mainControllerCanIdSpinner.setAdapter(mainControllerCanIdAdapter);

        int selected = ElleRenApplication.getCurrentProject().getMainControllerCanID();
        // The stored value is a spinner position and is restored as one.
        mainControllerCanIdSpinner.setSelection(selected);

        currentCanDevice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                // Runs when the user picks a device, and also when code moves the selection to a
                // different position, as the New button does.
                populateFields(CANDevicesActivity.this);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });
        saveButton.setOnClickListener(this::onSaveClicked);
        newButton.setOnClickListener(view -> {
            List<CanChannel> canDevices = ElleRenApplication.getCurrentProject().getCanDevices();
            canDevices.add(new CanChannel(getResources().getString(R.string.new_device)));
            saveDevices(canDevices);
            // After refreshDeviceList the new device is the last item, and selecting it fills the
            // form through the item-selected listener.
            currentCanDevice.setSelection(currentCanDevice.getCount() - 1);
        });
        deleteButton.setOnClickListener(view -> {
            if (currentCanDevice.getSelectedItemPosition() != -1)
            {
                List<CanChannel> canDevices = ElleRenApplication.getCurrentProject().getCanDevices();
                // The device's definition file, named by its label, is deleted from the project
                // directory before the entry is removed from the list.
                FileManager.INSTANCE.deleteFile(ElleRenApplication.getCurrentProject().getName(), canDevices.get(currentCanDevice.getSelectedItemPosition()).getLabel());
                canDevices.remove(currentCanDevice.getSelectedItemPosition());
                saveDevices(canDevices);
            }
        });
        browseButton.setOnClickListener(new DefinitionFileClickListener(this));
    }
}
