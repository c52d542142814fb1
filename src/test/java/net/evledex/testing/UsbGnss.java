package net.evledex.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.nio.charset.StandardCharsets;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import net.evledex.ultinavi.datamodels.sbNaviApplication;

/** A USB GNSS receiver attached to the host, read through stubs/usbserial: attach, feed it NMEA, forget it after the test. */
public final class UsbGnss {
    private UsbGnss() {}

    /** Attaches the receiver and lets the app find and open it as at its start. */
    public static void attach() {
        UsbInterface data = new UsbInterface(1, 0, "CDC data", 10, 0, 0);
        // The host's UsbRequest completes only when its buffer is full: 1-byte packets.
        data.setEndpoints(new UsbEndpoint[] { new UsbEndpoint(0x81, 2, 1, 0), new UsbEndpoint(0x01, 2, 64, 0) });
        UsbConfiguration config = new UsbConfiguration(1, "", 0, 100);
        config.setInterfaces(new UsbInterface[] { data });
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1546, 0x01a8, 2, 0, 0, "u", "GNSS receiver", "1.0",
                new UsbConfiguration[] { config }, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        ((sbNaviApplication) RuntimeEnvironment.getApplication()).onCreate();
    }

    /** The receiver's connection: its IN endpoint takes writeIncomingData, commands show on readOutgoingData. */
    public static UsbDeviceConnection connection() {
        return ReflectionHelpers.getField(sbNaviApplication.mUsbPort, "connection");
    }

    public static void feed(String nmea) {
        shadowOf(connection()).writeIncomingData(nmea.getBytes(StandardCharsets.US_ASCII));
    }

    /** The app's statics outlive a test. */
    public static void forget() {
        sbNaviApplication.mUsbDevice = null;
        sbNaviApplication.mUsbPort = null;
        sbNaviApplication.mSerialIoManager = null;
        sbNaviApplication.mLastGnssLocation = null;
        sbNaviApplication.mLastGnssStatus = null;
    }
}
