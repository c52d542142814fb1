// Stand-in for usb-serial-for-android's com.hoho.android.usbserial.driver.UsbSerialPort (served only
// by JitPack): the serial port of a USB receiver that has an interface with a bulk IN and a bulk OUT
// endpoint (a CDC data interface), read and written through the platform's UsbDeviceConnection.
// No line settings are sent: such receivers stream at their own rate.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;

public class UsbSerialPort {
    private final UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbEndpoint readEndpoint;
    private UsbEndpoint writeEndpoint;
    private final UsbRequest readRequest = new UsbRequest();

    public UsbSerialPort(UsbDevice device) {
        this.device = device;
    }

    /** Claims the first interface with bulk endpoints both ways; connection is null without permission. */
    public void open(UsbDeviceConnection connection) throws IOException {
        if (connection == null) throw new IOException("Cannot open " + device.getDeviceName());
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            UsbEndpoint in = null, out = null;
            for (int e = 0; e < intf.getEndpointCount(); e++) {
                UsbEndpoint ep = intf.getEndpoint(e);
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) in = ep;
                else out = ep;
            }
            if (in != null && out != null && connection.claimInterface(intf, true)) {
                this.connection = connection;
                readEndpoint = in;
                writeEndpoint = out;
                readRequest.initialize(connection, in);
                return;
            }
        }
        connection.close();
        throw new IOException("No serial interface on " + device.getDeviceName());
    }

    /** Waits for the next packet from the receiver and returns its length. */
    public int read(byte[] dest) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(dest, 0, Math.min(dest.length, readEndpoint.getMaxPacketSize()));
        if (!readRequest.queue(buffer) || connection.requestWait() != readRequest) throw new IOException("USB read failed");
        return buffer.position();
    }

    public void write(byte[] src) throws IOException {
        if (connection.bulkTransfer(writeEndpoint, src, src.length, 1000) < 0) throw new IOException("USB write failed");
    }
}
