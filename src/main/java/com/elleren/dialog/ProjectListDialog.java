/*
 * Lets the user pick a project to load from a list shown under a caller-chosen message.
 * newInstance stores the names and the message resource id in the arguments, onCreateDialog
 * rebuilds the list from them, and a tap on a name loads that project and dismisses the dialog.
 */
package com.elleren.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.elleren.ElleRenApplication;
import com.elleren.R;
import com.elleren.ui.BackgroundExecutor;
import com.elleren.ui.BaseDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class ProjectListDialog extends BaseDialogFragment {
    private String[] projectNames;

    public static ProjectListDialog newInstance(List<String> projectNames, int messageId) {
        ProjectListDialog dialog = new ProjectListDialog();
        
        Bundle args = new Bundle();
        // The names are copied into an ArrayList because putStringArrayList needs one; a null list
        // throws here, and an empty one gives an empty list.
        args.putStringArrayList("KEY_PROJECT_LIST", new ArrayList<>(projectNames));
        args.putInt("KEY_MESSAGE_ID", messageId);
        dialog.setArguments(args);
        
        return dialog;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_with_title_message_and_list, null);
        builder.setView(view);
        builder.setTitle(R.string.select_project_to_load);
        builder.setMessage(getArguments().getInt("KEY_MESSAGE_ID"));
        ListView listView = (ListView) view.findViewById(R.id.list);
        // Kept in a field so the click handler can look up the tapped name by position; the
        // adapter shows the same array, so position 2 loads the third name.
        projectNames = getArguments().getStringArrayList("KEY_PROJECT_LIST").toArray(new String[0]);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                getActivity(),
                android.R.layout.simple_list_item_1,
                projectNames);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, itemView, position, id) -> {
            BackgroundExecutor.setFragmentManager(getFragmentManager());
            ElleRenApplication.getProjectManager().loadProject(projectNames[position]);
            dismiss();
        });
        final Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        // Both the dialog and the fragment are made non-cancellable, so tapping a name is the only
        // way out.
        setCancelable(false);
        return dialog;
    }
}
