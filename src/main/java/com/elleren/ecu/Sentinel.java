/*
 * An empty class: it declares no fields or methods.
 */
package com.elleren.ecu;

public class Sentinel {
}
