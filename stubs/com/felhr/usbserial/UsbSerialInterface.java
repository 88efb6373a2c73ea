// Stand-in for com.felhr.usbserial.UsbSerialInterface of the felhr UsbSerial library (not served):
// the serial port operations the app uses.
package com.felhr.usbserial;

public interface UsbSerialInterface {
    boolean open();

    void write(byte[] buffer);

    int read(UsbReadCallback callback);

    void close();

    void setBaudRate(int baudRate);

    void setDataBits(int dataBits);

    void setStopBits(int stopBits);

    void setParity(int parity);

    void setFlowControl(int flowControl);

    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }
}
