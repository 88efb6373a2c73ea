// Stand-in for com.felhr.usbserial.UsbSerialDevice of the felhr UsbSerial library (not served): a
// serial port over a USB device's bulk endpoints. Writes go out on the bulk OUT endpoint; a reader
// thread hands what arrives on the bulk IN endpoint to the read callback. The line settings are kept
// and passed to applySettings, which each chip's subclass sends as it can.
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import com.felhr.deviceids.CH34xIds;
import com.felhr.deviceids.CP210xIds;
import com.felhr.deviceids.FTDISioIds;
import com.felhr.deviceids.PL2303Ids;

import java.util.Arrays;

public abstract class UsbSerialDevice implements UsbSerialInterface {
    protected static final int USB_TIMEOUT = 5000;

    protected final UsbDevice device;
    protected final UsbDeviceConnection connection;
    private final int interfaceIndex;

    protected UsbInterface dataInterface;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    private volatile UsbReadCallback callback;
    private volatile Thread readThread;

    protected int baudRate = 9600;
    protected int dataBits = 8;
    protected int stopBits = 1;
    protected int parity = 0;
    protected int flowControl = 0;

    public UsbSerialDevice(UsbDevice device, UsbDeviceConnection connection, int iface) {
        this.device = device;
        this.connection = connection;
        this.interfaceIndex = iface;
    }

    public static boolean isSupported(UsbDevice device) {
        int vid = device.getVendorId();
        int pid = device.getProductId();
        return FTDISioIds.isDeviceSupported(vid, pid) || CP210xIds.isDeviceSupported(vid, pid)
                || PL2303Ids.isDeviceSupported(vid, pid) || CH34xIds.isDeviceSupported(vid, pid)
                || isCdcDevice(device);
    }

    public static boolean isCdcDevice(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                return true;
            }
        }
        return false;
    }

    /** Bytes each bulk IN packet starts with that are status, not data (FTDI sends two). */
    protected int statusBytesPerPacket() {
        return 0;
    }

    /** Sends the line settings to the chip. */
    protected abstract void applySettings();

    @Override
    public boolean open() {
        for (int i = 0; i < device.getInterfaceCount() && dataInterface == null; i++) {
            UsbInterface candidate = device.getInterface(interfaceIndex >= 0 ? interfaceIndex : i);
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int e = 0; e < candidate.getEndpointCount(); e++) {
                UsbEndpoint endpoint = candidate.getEndpoint(e);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        in = endpoint;
                    } else {
                        out = endpoint;
                    }
                }
            }
            if (in != null && out != null && connection.claimInterface(candidate, true)) {
                dataInterface = candidate;
                inEndpoint = in;
                outEndpoint = out;
            }
            if (interfaceIndex >= 0) {
                break;
            }
        }
        if (dataInterface == null) {
            return false;
        }
        applySettings();
        readThread = new Thread(this::readLoop, "UsbSerialRead");
        readThread.setDaemon(true);
        readThread.start();
        return true;
    }

    private void readLoop() {
        byte[] packet = new byte[Math.max(64, inEndpoint.getMaxPacketSize())];
        while (readThread == Thread.currentThread()) {
            int n = connection.bulkTransfer(inEndpoint, packet, packet.length, 100);
            int skip = statusBytesPerPacket();
            UsbReadCallback cb = callback;
            if (n > skip && cb != null) {
                cb.onReceivedData(Arrays.copyOfRange(packet, skip, n));
            }
        }
    }

    @Override
    public void write(byte[] buffer) {
        // Sends the bytes at once on the calling thread, blocking for up to USB_TIMEOUT ms, unlike
        // the library, which queues them for its own write thread to send.
        if (outEndpoint != null) {
            connection.bulkTransfer(outEndpoint, buffer, buffer.length, USB_TIMEOUT);
        }
    }

    @Override
    public int read(UsbReadCallback callback) {
        this.callback = callback;
        return 0;
    }

    @Override
    public void close() {
        readThread = null;
        callback = null;
        if (dataInterface != null) {
            connection.releaseInterface(dataInterface);
            dataInterface = null;
        }
        connection.close();
    }

    @Override
    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
        applySettings();
    }

    @Override
    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
        applySettings();
    }

    @Override
    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
        applySettings();
    }

    @Override
    public void setParity(int parity) {
        this.parity = parity;
        applySettings();
    }

    @Override
    public void setFlowControl(int flowControl) {
        this.flowControl = flowControl;
        applySettings();
    }
}
