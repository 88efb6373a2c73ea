/*
 * Shows a folder browser in an AlertDialog and reports a chosen path through FileSelectedListener.
 * Use newInstance, since options and listener are set only there and are held only in fields, not
 * in a saved bundle. FileListAdapter.loadEntries fills the list from options.baseDir. Tapping a
 * folder or ".." rewrites baseDir, stores it under the "BaseDir" preference and reloads the list,
 * while tapping a file calls the listener and closes the dialog. The optional OK button reports
 * the folder currently shown. baseDir is shared mutable state: the adapter reads it and the click
 * handler writes it.
 */
package com.elleren.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elleren.R;
import com.elleren.ui.BaseDialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class FilePickerFragment extends BaseDialogFragment {
    private FileSelectedListener listener;

    private FilePickerOptions options;

    public FilePickerFragment() {
        super();
    }

    public static FilePickerFragment newInstance(FilePickerOptions options, FileSelectedListener listener) {
        FilePickerFragment fragment = new FilePickerFragment();
        fragment.listener = listener;
        fragment.options = options;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the listener and options, which live only in fields, across
        // configuration changes.
        setRetainInstance(true);
        // Recreated after the process was lost, it has no options or listener, so it closes
        // unshown.
        if (options == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The list starts empty and is filled from options.baseDir before the dialog is built.
        FileListAdapter adapter = new FileListAdapter(getActivity(), new ArrayList<>());

        FileListAdapter.loadEntries(adapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setAdapter(adapter, DismissNoOpListener.INSTANCE)
                .setNegativeButton("Cancel", CancelNoOpListener.INSTANCE);
        if (options.positiveEnabled) {
            // OK reports the directory being browsed, not a file.
            builder.setPositiveButton("OK", (dialog, which) -> listener.onFileSelected(options.baseDir));
        }
        builder.setTitle(options.title);
        AlertDialog dialog = builder.show();

        // Set after show(), this replaces the item handler that setAdapter installed, so taps come
        // here and a folder tap leaves the dialog open.
        dialog.getListView().setOnItemClickListener((parent, view, position, id) -> {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            final FileItem item = adapter.getItem(position);
            // If the folder vanished, loadEntries listed "/" instead, so baseDir is reset to match
            // before the tapped name is joined to it.
            if (!new File(options.baseDir).exists()) {
                options.baseDir = "/";
            }
            String selectedFile = "";
            if (item != null) {
                if (item.name.equals("..")) {
                    // ".." drops the last segment: "/sdcard/ini" gives "/sdcard", and "/sdcard"
                    // gives "", which becomes "/".
                    selectedFile = options.baseDir.substring(0, options.baseDir.lastIndexOf("/"));
                    selectedFile = selectedFile.equals("") ? "/" : selectedFile;
                } else {
                    // The separator is skipped at the root, so "/" plus "sdcard" is "/sdcard", not
                    // "//sdcard".
                    selectedFile = options.baseDir + (options.baseDir.equals("/") ? "" : "/" )+ item.name;
                }
            }
            SharedPreferences.Editor editor = prefs.edit();

            // A folder becomes the new baseDir and the list is rebuilt in place; clear() must come
            // first or the old entries would remain.
            if (new File(selectedFile).isDirectory()) {
                editor.putString("BaseDir", selectedFile);
                editor.apply();
                options.baseDir = selectedFile;
                adapter.clear();
                FileListAdapter.loadEntries(adapter);
            } else {
                // Let listener handle file opening.
                listener.onFileSelected(selectedFile);
                dialog.dismiss();
            }
        });
        return dialog;
    }


    /**
     * True when baseDir, or "/" if baseDir is missing, has no parent, that is, it is a file system
     * root; loadEntries then omits the ".." entry.
     */
    static boolean isAtBaseDir(FilePickerFragment owner, String baseDir) {
        File file = new File(baseDir);

        if (!file.exists()) {
            file = new File("/");
            if (!file.exists()) {
                Log.wtf("FileBrowser", "Something's gone wrong");
            }
        }
        return file.getParent() == null;
    }

    /**
     * One list row: the name that is shown and is also joined onto baseDir on a tap, plus its
     * folder or file icon.
     */
    static class FileItem {
        public String name;
        public Drawable icon;

        public FileItem(String key, Drawable icon) {
            this.name = key;
            this.icon = icon;
        }
    }

    /**
     * Builder-style options. Defaults are the title "Select file", the directory "/", no OK
     * button and no file filter. baseDir changes as the user navigates.
     */
    public static class FilePickerOptions {
        private String title = "Select file";
        private String baseDir = "/";
        private boolean positiveEnabled = false;
        /**
         * A suffix such as ".ini", matched with a case-sensitive endsWith, so "A.INI" is hidden;
         * null lists every file. Folders are never filtered.
         */
        private String filter;

        public FilePickerOptions(){}

        public FilePickerOptions setFilter(String filter) {
            this.filter = filter;
            return this;
        }

        public FilePickerOptions setPositiveEnabled(boolean enabled) {
            this.positiveEnabled = enabled;
            return this;
        }

        public FilePickerOptions setBaseDir(String baseDir) {
            this.baseDir = baseDir;
            return this;
        }

        public FilePickerOptions setTitle(String title) {
            this.title = title;
            return this;
        }
    }

    /**
     * Rows come from loadEntries and are drawn by getView with the file_picker_list_item layout.
     */
    class FileListAdapter extends ArrayAdapter<FileItem> {
        public FileListAdapter(Context context, ArrayList<FileItem> items) {
            super(context, R.layout.file_picker_list_item, items);
        }

        /**
         * Appends ".." (unless isAtBaseDir) and then every folder and every file passing the filter
         * of baseDir, or of "/" if baseDir is missing. Entries come in listFiles order, with folders and files mixed.
         */
        public static void loadEntries(FileListAdapter owner) {
            String baseDir = owner.getOwner().options.baseDir;
            File file = new File(baseDir);
            if (!file.exists()) {
                file = new File("/");
                if (!file.exists()) {
                    Log.wtf("FileBrowser", "Something's gone wrong");
                }
            }
            File[] files = file.listFiles();
            // listFiles returns null when the path is not a readable directory, which yields an
            // empty list rather than an exception.
            ArrayList<File> fileList = (files != null) ? new ArrayList<>(Arrays.asList(files)) : new ArrayList<>();
            FilePickerFragment fragment = owner.getOwner();
            if (!isAtBaseDir(fragment, fragment.options.baseDir)) {
                owner.add(new FileItem("..", owner.getOwner().getResources().getDrawable(R.drawable.folder)));
            }
            for (File f : fileList) {
                if (f.isDirectory()) {
                    owner.add(new FileItem(f.getName(), owner.getOwner().getResources().getDrawable(R.drawable.folder)));
                } else {
                    // Files are listed only when they end with the filter, if one is set.
                    if (fragment.options.filter != null && !f.getName().endsWith(fragment.options.filter)) continue;
                    owner.add(new FileItem(f.getName(), owner.getOwner().getResources().getDrawable(R.drawable.file)));
                }
            }
        }

        /**
         * Reuses a recycled row view when one is given, then sets the name and icon of the item at
         * position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            FileItem item = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.file_picker_list_item, parent, false);
            }
            // Lookup view for data population
            TextView tvName = convertView.findViewById(R.id.file_picker_text);
            ImageView tvIcon = convertView.findViewById(R.id.file_picker_image);
            // Populate the data into the template view using the data object

            tvName.setText(item.name);
            tvIcon.setImageDrawable(item.icon);
            return convertView;
        }

        private FilePickerFragment getOwner() {
            // The adapter is an inner class, so this reaches the enclosing fragment and its
            // options.
            return com.elleren.activity.FilePickerFragment.this;
        }

    }

    /**
     * Receives a path built from baseDir: the tapped file, or the shown folder when OK is pressed.
     */
    public interface FileSelectedListener {
        void onFileSelected(String file);
    }
}
