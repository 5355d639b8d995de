package com.symevan;

import com.symevan.spp.SppHandler;

/** Runs once the SPP streams are open and tells the handler it is connected. */
public final class ConnectionPoller implements Runnable {

    private final SppHandler handler;

    public ConnectionPoller(SppHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        handler.onConnected();
    }
}
