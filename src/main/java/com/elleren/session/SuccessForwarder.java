package com.elleren.session;

import com.elleren.pagesync.PageOperation;

/**
 * Sends both outcomes of a page operation to the owner's state as secondary events. The state is
 * read at callback time.
 */
class SuccessForwarder implements PageOperation.PageOperationListener {
	final TuneSynchroniser owner;

	SuccessForwarder(TuneSynchroniser owner) {
		this.owner = owner;
	}

	@Override
	public void onError(Exception e) {
		owner.state.onSecondaryError(owner, e);
	}

	@Override
	public void onSuccess() {
		owner.state.onSecondaryComplete(owner);
	}
}
