/*
 * Passes a page load's result to the owner's current state object, as onError or onLoaded.
 */
package com.elleren.session;

import com.elleren.pagesync.PageOperationListener;

class ErrorForwarder implements PageOperationListener {
	final TuneSynchroniser owner;

	ErrorForwarder(TuneSynchroniser owner) {
		this.owner = owner;
	}

	@Override
	public void onError(Exception e) {
		owner.state.onError(owner, e);
	}

	@Override
	public void onSuccess() {
		owner.state.onLoaded(owner);
	}
}
