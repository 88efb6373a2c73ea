/*
 * Receives state changes and, separately, progress-text changes from a status source.
 */
package com.elleren.notification;

public interface StatusListener {
	void onStatusChanged(StatusSource source);
	void onProgressChanged();
}
