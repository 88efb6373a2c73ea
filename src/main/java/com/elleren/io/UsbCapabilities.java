package com.elleren.io;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.felhr.usbserial.UsbSerialDevice;
import com.elleren.ElleRenApplication;
import com.elleren.log.DebugLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@TargetApi(12)
public enum UsbCapabilities {
	INSTANCE;

	// Supported IDs
	private final Set<String> knownIds, prolificIds;

	// HashMap to hold USB devices
	private HashMap<String, UsbDevice> devices;

	// Permission pending
	private final Set<String> permissionPending;

	// USB manager
	private final UsbManager usbManager;

	// USB manager available
	private final boolean usbAvailable;

	// Device types found
	private boolean ftdi, prolific, cdc;

	@SuppressLint("WrongConstant")
	UsbCapabilities() {
		// Supported IDs
		knownIds = new HashSet<String>(Arrays.asList("0403:6015", "0403:6014", "0403:6011", "0403:6010", "0403:6001",
				"0403:6006", "0403:FAC1", "0403:FAC2", "0403:FAC3", "0403:FAC4", "0403:FAC5", "0403:FAC6", "0403:6012",
				"08AC:1025", "15D6:0001", "0403:6017"));
		// Prolific IDs are kept apart from knownIds so isProlific and isFtdi can be told apart.
		prolificIds = new HashSet<String>(Collections.singletonList("067B:2303"));

		// Permission pending
		permissionPending = new HashSet<String>();

		// USB manager
		usbManager = (UsbManager) ElleRenApplication.getAppContext().getSystemService("usb");

		// USB device check
		usbAvailable = usbManager != null;
	}

	// Function to get Device ID
	@TargetApi(12)
	private String deviceId(UsbDevice device) {
		// If USB
		if (!usbAvailable)
			return "UNKNOWN";

		int vid = device.getVendorId();
		int pid = device.getProductId();
		// Four-digit upper-case hex, so vendor 1027 with product 24577 gives "0403:6001", which
		// matches the sets above.
		return String.format("%04X:%04X", vid, pid);
	}

	// Function to test for a FTDI device
	public boolean isFtdi() {
		return ftdi;
	}

	// Function to test for a Prolific device
	public boolean isProlific() {
		return prolific;
	}

	// Function to test for a CDC device
	public boolean isCdc() {
		return cdc;
	}

	// Function to refresh list of USB devices
	public void refresh() {
		// Without a manager the previous list is kept. refresh must run before requestPermissions
		// can see any device.
		if (usbManager != null)
			devices = usbManager.getDeviceList();
	}

	// Function to test USB manager is valid
	public boolean hasUsbManager() {
		return usbManager != null;
	}

	// Function to test for USB device connected
	public boolean hasNoDevices() {
		return (devices == null) || (devices.size() == 0);
	}

	// Function to request permissions for USB device
	public void requestPermissions() {
		// Parse devices
		if ((devices == null) || (devices.size() == 0))
			return;

		// For each device found
		for (String key : devices.keySet()) {
			// Define device
			UsbDevice device = devices.get(key);

			DebugLog.debug("USBCapabilitiesTester", String.format("Found USB device %s, key %s", key, deviceId(device)));

			// Test if implementation supports this device
			boolean supported = usbAvailable && (knownIds.contains(deviceId(device))
					| prolificIds.contains(deviceId(device)) | UsbSerialDevice.isCdcDevice(device));
			// A device is skipped unless its ID is in either set or UsbSerialDevice.isCdcDevice returns true for it.
			if (!supported)
				continue;

			// Add permission pending
			if (!usbManager.hasPermission(device)) {
				// A device key stays pending until its permission shows as granted, so repeated
				// calls do not prompt again.
				if (!permissionPending.contains(key)) {
					DebugLog.debug("USBCapabilitiesTester", "Requesting permission for device");
					// Get permission
					PendingIntent responsePendingIntent = PendingIntent.getBroadcast(
							ElleRenApplication.getAppContext(), 0, new Intent("com.elleren.usb_permissions"), 0);
					permissionPending.add(key);
					usbManager.requestPermission(device, responsePendingIntent);
				} else {
					DebugLog.debug("USBCapabilitiesTester", "Waiting for permission for device");
				}
				continue;
			}

			// Permission granted, no longer pending
			permissionPending.remove(key);

			// Set flags for the device type
			ftdi = knownIds.contains(deviceId(device));
			// These flags are overwritten for each permitted device. With several, the last one
			// iterated decides, and HashMap order is unspecified.
			prolific = prolificIds.contains(deviceId(device));
			
			if (device != null) {
				cdc = UsbSerialDevice.isCdcDevice(device);
			}
			
			DebugLog.debug("USBCapabilitiesTester", String.format("Have permission for device %b %b %b", ftdi, prolific, cdc));
		}
	}
}
