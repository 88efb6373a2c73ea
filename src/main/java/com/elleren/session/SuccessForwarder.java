/*
 * Passes a page write's result to the owner's state at call time, as onWriteError or
 * onWriteSuccess.
 */
package com.elleren.session;

import com.elleren.pagesync.PageOperationListener;

class SuccessForwarder implements PageOperationListener {
	final TuneSynchroniser owner;

	SuccessForwarder(TuneSynchroniser owner) {
		this.owner = owner;
	}

	@Override
	public void onError(Exception e) {
		owner.state.onWriteError(owner, e);
	}

	@Override
	public void onSuccess() {
		owner.state.onWriteSuccess(owner);
	}
}
