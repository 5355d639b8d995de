package com.symevan.mpos;

import com.symevan.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/** In transparent mode the reader's bytes come unframed: each read goes to the handler as hex. */
public final class TransparentReader implements Runnable {

    private final MposHandler handler;
    private final InputStream input;
    private volatile boolean running;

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
                if (n > 0 && running) {
                    handler.onParseData(StringUtils.convertBytesToHex(Arrays.copyOf(buffer, n)));
                }
            }
        } catch (IOException e) {
            // the port was closed
        }
    }
}
