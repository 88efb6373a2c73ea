/*
 * Names the three kinds of link a connection can use.
 */
package com.elleren.io;

public enum ConnectionType {
    BLUETOOTH,
    USB,
    NETWORK
}
