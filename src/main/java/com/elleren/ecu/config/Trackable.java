/*
 * Root type that gives every tracked element an isChanged check, false unless a subclass overrides
 * it.
 */
package com.elleren.ecu.config;

public abstract class Trackable {

	public boolean isChanged() {
		return false;
	}
}
