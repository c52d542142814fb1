// Stand-in for usb-serial-for-android's com.hoho.android.usbserial.util.SerialInputOutputManager
// (served only by JitPack): a thread that hands every packet read from the port to its listener.
// It also carries the app's sendNMEACommand, which frames a command for the GNSS receiver.
package com.hoho.android.usbserial.util;

import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class SerialInputOutputManager implements Runnable {
    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort port;
    private final Listener listener;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    public void start() {
        Thread thread = new Thread(this, "SerialInputOutputManager");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        try {
            while (true) {
                int n = port.read(buffer);
                if (n > 0) listener.onNewData(Arrays.copyOf(buffer, n));
            }
        } catch (Exception e) {
            listener.onRunError(e);
        }
    }

    /** Writes "$body*CS\r\n", CS being the XOR of the body's characters in two hex digits. */
    public void sendNMEACommand(String body) {
        int checksum = 0;
        for (char c : body.toCharArray()) checksum ^= c;
        try {
            port.write(String.format("$%s*%02X\r\n", body, checksum).getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) {
            Log.e("SerialInputOutputManager", "NMEA command not sent", e);
        }
    }
}
