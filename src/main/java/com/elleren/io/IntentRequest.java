/*
 * Pairs an Intent with an int request code, both fixed at construction and returned by the
 * getters.
 */
package com.elleren.io;

import android.content.Intent;

public class IntentRequest {
	private final Intent intent;
	private final int requestCode;

	public IntentRequest(Intent intent, int requestCode) {
		this.intent = intent;
		this.requestCode = requestCode;
	}

	public Intent getIntent() {
		return intent;
	}

	public int getRequestCode() {
		return requestCode;
	}
}
