/*
 * Shared base for tuning screens that tracks edited pages and drives the Burn and Undo action
 * buttons. Fragments report through the TuningPageListener callbacks. onConstantChanged records
 * the page with unburned data and burns the previous page first when the page changes. Burn writes
 * the current page through PageBurner and enables Undo, while Undo asks every registered
 * TuningListener to save. The remaining unburned page is burned when the activity is destroyed.
 */
package com.elleren.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.elleren.R;
import com.elleren.comms.PageBurner;
import com.elleren.definition.EcuConfig;
import com.elleren.fragment.TuningPageListener;

import java.util.ArrayList;
import java.util.HashSet;

public abstract class TuningActivityBase extends ElleRenFragmentActivityBase implements TuningPageListener {
	private Button undoButton;
	Button burnButton;
	private EcuConfig definition;
	ArrayList listeners;

	// List of pages that have been modified and are not yet burned.
	private HashSet modifiedPages;
	/**
	 * -1 means no page holds unburned data; burnCurrentPage always resets it to this value.
	 */
	private int currentPage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (modifiedPages == null) {
			modifiedPages = new HashSet();
		}
		this.currentPage = -1;
		if (listeners == null) {
			this.listeners = new ArrayList();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Burns any remaining unburned page so edits are written when the screen goes away.
		burnCurrentPage();
	}

	/**
	 * @return the undoButton
	 */
	public final Button getUndoButton() {
		return undoButton;
	}

	/**
	 * @return the burnButton
	 */
	public final Button getBurnButton() {
		return burnButton;
	}

	/**
	 * Records the page in modifiedPages and refreshes listeners once the menu has created the
	 * buttons. It also disables Undo, so an edit made after a burn cannot be undone.
	 */
	@Override
	public final void onPageModified(int page) {
		if (this.modifiedPages == null) {
			this.modifiedPages = new HashSet();
		}
		this.modifiedPages.add(page);

		if (burnButton != null) {
			refreshListeners();
		}
		if (undoButton != null) {
			undoButton.setEnabled(false);
		}
	}

	/**
	 * Calls refresh on each registered TuningListener in the order they were added.
	 */
	private void refreshListeners() {
		for (final TuningListener listener : (ArrayList<TuningListener>)listeners) {
			listener.refresh();
		}
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see TuningPageListener#onPageUnmodified(int)
	 */
	@Override
	public final void onPageUnmodified(int page) {
		this.modifiedPages.remove(page);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see TuningPageListener#onConstantChanged(int)
	 */
	@Override
	public final void onConstantChanged(int page) {
		Log.d("TuningActivityBase","Constant value changed at page " + page);
		// Switching to a different page burns the previous one first, so at most one page is ever
		// pending; e.g. edits on page 1 then page 2 burn page 1.
		if (page != currentPage) {
			burnCurrentPage();
		}

		this.currentPage = page;

		burnButton.setEnabled(true);
	}

	@Override
	public final void saveAll(){
		if (listeners == null)
			return;
		for (final TuningListener listener : (ArrayList<TuningListener>)listeners) {
			listener.save();
		}
	}

	/**
	 * Burn the page that currently has unburned data
	 *
	 */
	final void burnCurrentPage() {
		// Passes the definition set through setDefinition; with no pending page it only logs.
		if (currentPage >= 0) {
			PageBurner.burnPage(this.definition, currentPage);
			Log.d("TuningActivityBase","Burning page " + currentPage);
		} else {
			Log.d("TuningActivityBase","No page to burn");
		}
		currentPage = -1;
	}

	/**
	 * Inflate the tuning form menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.tuning_form_menu, menu);

		// The buttons exist only after the menu is inflated, which is why other methods check them
		// for null.
		burnButton = (Button)menu.findItem(R.id.burn).getActionView();
		burnButton.setText(R.string.burn);
		burnButton.setOnClickListener(new BurnClickListener());
		burnButton.setEnabled(false);

		undoButton = (Button)menu.findItem(R.id.undo).getActionView();
		undoButton.setText(R.string.undo);
		undoButton.setOnClickListener(new UndoClickListener());
		undoButton.setEnabled(false);

		refreshListeners();
		return true;
	}

	/**
	 * Simple listener to perform the burn action
	 *
	 */
	private class BurnClickListener implements OnClickListener {
		/**
		 * Burning clears the pending page, disables Burn until the next change, and enables Undo.
		 */
		public void onClick(View v) {
			burnCurrentPage();
			if (undoButton != null) {
				undoButton.setEnabled(true);
			}
			burnButton.setEnabled(false);
		}
	}

	/**
	 * Simple listener to perform the undo action
	 *
	 */
	private class UndoClickListener implements OnClickListener {
		/**
		 * Undo works by having every listener save, then disables Undo until the next burn.
		 */
		public void onClick(View v) {
			saveAll();
			if (undoButton != null) {
				undoButton.setEnabled(false);
			}
		}
	}

	/**
	 * @param definition the definition whose pages are burned
	 */
	public final void setDefinition(EcuConfig definition) {
		this.definition = definition;
	}

	public final void addListener(TuningListener l){
		if (listeners == null)
			listeners = new ArrayList();
		listeners.add(l);
	}
	
	public final void removeListener(TuningListener l){
		listeners.remove(l);
	}
}
