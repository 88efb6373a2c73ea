/*
 * Presents a controller signature and a project signature in a non-cancelable dialog with a
 * three-row list of choices. newInstance stores both signatures in the arguments bundle, and
 * onCreateDialog reads them back to pick the title and message. Tapping a row either resets
 * BackgroundExecutor and hands off to the project manager, or posts a NotifyEvent, closes this
 * dialog and shows BackgroundExecutor.
 */
package com.elleren.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elleren.ElleRenApplication;
import com.elleren.R;
import com.elleren.event.EventBus;
import com.elleren.event.NotifyEvent;
import com.elleren.ui.BackgroundExecutor;
import com.elleren.ui.BaseDialogFragment;

public class FirmwareMismatchDialog extends BaseDialogFragment {
    public static FirmwareMismatchDialog newInstance(String controllerSignature, String projectSignature) {
        FirmwareMismatchDialog fragment = new FirmwareMismatchDialog();
        Bundle args = new Bundle();
        args.putString(KEY_CONTROLLER_SIGNATURE, controllerSignature);
        args.putString(KEY_PROJECT_SIGNATURE, projectSignature);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Bundle keys; unlike plain fields, the arguments bundle is restored by the framework when the
     * fragment is recreated.
     */
    private static final String KEY_CONTROLLER_SIGNATURE = "KEY_CONTROLLER_SIGNATURE"; //$NON-NLS-1$
    private static final String KEY_PROJECT_SIGNATURE = "KEY_PROJECT_SIGNATURE"; //$NON-NLS-1$
    /**
     * Row order matters: the switch in onItemClick maps positions 0, 1 and 2 to these labels in
     * this order, so reordering the array needs the same change there.
     */
    private static final String[] OPTIONS = new String[]{
        "Create new project",
        "Use existing project",
        "Disconnect"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fragment-level setCancelable(false) blocks the back button; onCreateDialog also turns
        // off the dialog's own cancel and outside-touch paths.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String controllerSignature = getArguments().getString(KEY_CONTROLLER_SIGNATURE);
        final String projectSignature = getArguments().getString(KEY_PROJECT_SIGNATURE);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View dialogContent = layoutInflater.inflate(R.layout.dialog_with_title_message_and_list, null);
        builder.setView(dialogContent);

        String message;
        // A project signature of exactly "demo" selects the project-required title and a message
        // formatted with only the controller signature; any other value, including null, gets the
        // mismatch title and both signatures.
        if ("demo".equals(projectSignature)) { //$NON-NLS-1$
            message = String.format(getResources().getString(R.string.firmware_mismatch_during_demo_project), controllerSignature);
            builder.setTitle(R.string.project_required);
        } else {
            message = String.format(getResources().getString(R.string.firmware_mismatch_during_user_project), controllerSignature, projectSignature);
            builder.setTitle(R.string.firmware_mismatch);
        }

        //
        // Fill in the message
        //
        TextView messageView = (TextView) dialogContent.findViewById(R.id.message);
        messageView.setText(message);

        //
        // Fill in the list
        //
        ListView list = (ListView) dialogContent.findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, OPTIONS));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, final View view, int position, long id) {
                // Only position 2 dismisses this dialog here; positions 0 and 1 reset
                // BackgroundExecutor and pass control to the project manager.
                switch (position) {
                    case 0:
                        BackgroundExecutor.reset();
                        ElleRenApplication.getProjectManager().sendDefinitionName();
                        break;

                    case 1:
                        BackgroundExecutor.reset();
                        ElleRenApplication.getProjectManager().showMatchingProjects();
                        break;

                    case 2:
                        // Inside the anonymous listener, this is the listener object, not the
                        // fragment, so the event carries the listener.
                        EventBus.INSTANCE.post(new NotifyEvent(this));
                        dismiss();
                        BackgroundExecutor.show(getFragmentManager());
                        break;
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Tells BaseDialogFragment, through its isModal hook, that this dialog is modal.
     */
    @Override
    public boolean isModal() {
        return true;
    }
}
