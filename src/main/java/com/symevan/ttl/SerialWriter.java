/*
 * Writes hex-string commands to a serial output stream as raw bytes, logging each one when the
 * handler asks for it. start() only sets the running flag; stop() closes the stream and drops it.
 */
package com.symevan.ttl;

import android.util.Log;

import com.symevan.utils.StringUtils;

import java.io.IOException;
import java.io.OutputStream;

public class SerialWriter {
    private TTLHandler handler;
    private boolean running = false;

    private OutputStream output;

    public SerialWriter(TTLHandler handler, OutputStream output) {
        this.handler = handler;
        this.output = output;
    }

    public void start() {
        this.running = true;
    }

    public void stop() {
        this.running = false;
        try {
            output.close();
        } catch (IOException e) {
        }
        output = null;
    }

    public boolean isRunning() {
        return this.running;
    }

    /**
     * A null command only flushes; write errors, including any send after stop(), are printed
     * rather than thrown.
     */
    public void send(String sendData) {
        if (handler.isShowLog()) {
            Log.d("TTL SerialWriter", "Command ==>" + sendData);
        }

        try {

            if (sendData != null) {
                byte[] data = StringUtils.convertHexToBytes(sendData);
                output.write(data);
            }

            output.flush();
        } catch (Exception e) {
            System.out.println("Write data fail! " + e.getMessage());
        }
    }
}
