package com.symevan.serialport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A serial device node opened for reading and writing. The line settings (speed, raw mode) are the
 * device's own; the speed asked for is kept for the caller.
 */
public class SerialPort {

    private final int baudrate;
    private FileInputStream input;
    private FileOutputStream output;

    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        if (!device.canRead() || !device.canWrite()) {
            throw new SecurityException("no read/write access to " + device);
        }
        this.baudrate = baudrate;
        input = new FileInputStream(device);
        output = new FileOutputStream(device);
    }

    public int getBaudrate() {
        return baudrate;
    }

    public InputStream getInputStream() {
        return input;
    }

    public OutputStream getOutputStream() {
        return output;
    }

    public void close() {
        try {
            input.close();
        } catch (IOException e) {
            // already closed
        }
        try {
            output.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
