package com.symevan;

import com.symevan.bluetooth.BluetoothHandler;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the RFCOMM stream on its own thread and hands each reader frame (25, a length that
 * counts itself, or ff and the count past 254, then the payload) to the handler as spaced
 * lower-case hex.
 */
public final class BluetoothReader implements Runnable {

    private final BluetoothHandler handler;
    private final InputStream in;
    private volatile boolean reading;

    public BluetoothReader(BluetoothHandler handler, InputStream in) {
        this.handler = handler;
        this.in = in;
    }

    public void startReading() {
        reading = true;
        new Thread(this, "bt-reader").start();
    }

    public void stopReading() {
        reading = false;
    }

    @Override
    public void run() {
        try {
            while (reading) {
                int start = in.read();
                if (start < 0) {
                    break;
                }
                if (start != 0x25) {
                    continue;
                }
                int length = in.read();
                if (length == 0xff) {
                    length = 254 + in.read();
                } else {
                    length = length - 1;
                }
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < length; i++) {
                    int b = in.read();
                    if (b < 0) {
                        throw new IOException("the stream ended");
                    }
                    sb.append(sb.length() == 0 ? "" : " ").append(String.format("%02x", b));
                }
                handler.onParseData(sb.toString());
            }
        } catch (IOException e) {
            // the socket was closed
        } finally {
            // the stream ended while reading: the reader went away
            if (reading) {
                reading = false;
                handler.close();
            }
        }
    }
}
