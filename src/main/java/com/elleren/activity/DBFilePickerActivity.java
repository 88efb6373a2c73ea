/*
 * Browses Dropbox folders in a list and returns the chosen file's full path as the "file_path"
 * result. onCreate reads the start folder, hidden-file flag, extension filter, title and folder
 * lock from Intent extras. reloadEntries refills the shared entries list from the current folder
 * each time the screen resumes or the folder changes. A folder click descends into it, and back
 * goes up one folder unless the picker is locked or already at the root.
 */
package com.elleren.activity;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFileInfo;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;
import com.elleren.R;
import com.elleren.dropbox.DropboxHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * File picker activity that browses a Dropbox folder.
 */
public class DBFilePickerActivity
		extends ListActivity {
	/**
	 * Shared with the adapter, so it is refilled in place and never replaced.
	 */
	protected ArrayList entries;
	protected FileListAdapter adapter;
	protected DbxPath currentPath;
	protected String[] acceptedExtensions;

	protected boolean showHiddenFiles = false;
	protected boolean lockInFolder = false;

	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle onSaveInstanceState) {
		super.onCreate(onSaveInstanceState);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View emptyView = inflater.inflate(R.layout.file_picker_empty_view, null);

		ViewGroup root = (ViewGroup) getListView().getParent();
		root.addView(emptyView);

		getListView().setEmptyView(emptyView);

		// Start at the Dropbox root
		currentPath = DbxPath.ROOT;
		entries = new ArrayList();
		adapter = new FileListAdapter(this, this, entries);
		setListAdapter(adapter);

		// An empty array means no filtering; reloadEntries then keeps every file.
		acceptedExtensions = new String[]{};

		// Overrides the start folder; without this extra browsing starts at the Dropbox root.
		if (getIntent().hasExtra("file_path")) {
			currentPath = new DbxPath(getIntent().getStringExtra("file_path"));
		}

		if (getIntent().hasExtra("show_hidden_files")) {
			showHiddenFiles = getIntent().getBooleanExtra("show_hidden_files", false);
		}

		// Extensions are matched with endsWith, so ".msq" matches "tune.msq".
		if (getIntent().hasExtra("accepted_file_extensions")) {
			ArrayList<String> acceptedExtensionsList = getIntent().getStringArrayListExtra("accepted_file_extensions");
			acceptedExtensions = acceptedExtensionsList
					.toArray(new String[acceptedExtensionsList.size()]);
		}

		if (getIntent().hasExtra("File picker")) {
			setTitle(getIntent().getStringExtra("File picker"));
		}

		if (getIntent().hasExtra("lock_in_folder")) {
			lockInFolder = getIntent().getBooleanExtra("lock_in_folder", false);
		}
	}

	/**
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		// Reloads on every resume, so the list reflects changes made while the screen was hidden.
		reloadEntries();
		super.onResume();
	}

	/**
	 * Clears first, so if listing throws a DbxException the list is left empty and the adapter is
	 * still refreshed.
	 */
	private void reloadEntries() {
		entries.clear();
		DbxFileSystem fs = DropboxHelper.INSTANCE.getFileSystem();
		try {
			List<DbxFileInfo> files = fs.listFolder(currentPath);
			// if there are accepted file extensions, remove all files that don't match any of those extensions
			if (acceptedExtensions != null && acceptedExtensions.length != 0) {
				List<DbxFileInfo> toBeRemoved = new ArrayList<DbxFileInfo>();
				for (DbxFileInfo dbxFile : files)
				{
					// always accept directories
					boolean accepted = dbxFile.isFolder;
					String fileName = dbxFile.path.getName();
					for (String acceptedExtension : acceptedExtensions) {
						if (fileName.endsWith(acceptedExtension))
							accepted = true;
					}
					if (!accepted) {
						toBeRemoved.add(dbxFile);
					}
				}
				// Matches are collected first and removed afterwards, because removing while
				// iterating would break the loop.
				files.removeAll(toBeRemoved);
			}
			entries.addAll(files);
			// Sorted with FileNameComparator after filtering.
			Collections.sort(entries, new FileNameComparator());
		} catch (DbxException e) {
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// Goes up one level if allowed; at the root, getParent is null, so back closes the picker.
		if (!lockInFolder &&
				currentPath.getParent() != null) {
			currentPath = currentPath.getParent();
			reloadEntries();
		}
		else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		DbxFileInfo selectedFile = (DbxFileInfo) l.getItemAtPosition(position);

		// A file returns its path as the result; a folder becomes the current path and is listed
		// in place.
		if (!selectedFile.isFolder) {
			Intent intent = new Intent();
			// The full path is returned, including its folder.
			intent.putExtra("file_path", selectedFile.path.toString());
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
		else {
			currentPath = selectedFile.path;
			reloadEntries();
		}

		super.onListItemClick(l, v, position, id);
	}
}
