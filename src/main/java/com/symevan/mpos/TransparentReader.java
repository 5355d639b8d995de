package com.symevan.mpos;

import com.symevan.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * In transparent mode the reader's bytes come unframed: a reply is what arrives until the line
 * goes quiet, and goes to the handler as hex.
 */
public final class TransparentReader implements Runnable {

    private final MposHandler handler;
    private final InputStream input;
    private volatile boolean running;
    /** How long the line stays quiet after a reply's last byte. */
    private static final long QUIET_MS = 30;

    public TransparentReader(MposHandler handler, InputStream input) {
        this.handler = handler;
        this.input = input;
    }

    public void start() {
        running = true;
        new Thread(this, "transparent-reader").start();
    }

    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[256];
        try {
            while (running) {
                int n = input.read(buffer);
                if (n < 0) {
                    break;
                }
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                reply.write(buffer, 0, n);
                long last = System.currentTimeMillis();
                while (running && System.currentTimeMillis() - last < QUIET_MS) {
                    if (input.available() > 0) {
                        n = input.read(buffer);
                        if (n < 0) {
                            break;
                        }
                        reply.write(buffer, 0, n);
                        last = System.currentTimeMillis();
                    } else {
                        Thread.sleep(2);
                    }
                }
                if (reply.size() > 0 && running) {
                    handler.onParseData(StringUtils.convertBytesToHex(reply.toByteArray()));
                }
            }
        } catch (IOException | InterruptedException e) {
            // the port was closed
        }
    }
}
