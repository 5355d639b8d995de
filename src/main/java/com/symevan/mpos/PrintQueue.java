package com.symevan.mpos;

import com.symevan.PrintPacket;
import com.symevan.Settings;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Prints text packets one at a time: each goes to the printer raw, and the next waits until the
 * printer reports it done (or out of paper), which clears Settings' printing flag.
 */
public final class PrintQueue implements Runnable {

    private final MposHandler handler;
    private final Settings settings;
    private final BlockingQueue<PrintPacket> packets = new LinkedBlockingQueue<PrintPacket>();
    private volatile boolean running;

    public PrintQueue(MposHandler handler, Settings settings) {
        this.handler = handler;
        this.settings = settings;
    }

    public void start() {
        running = true;
        new Thread(this, "print-queue").start();
    }

    public void stop() {
        running = false;
        packets.clear();
    }

    public boolean isRunning() {
        return running;
    }

    public void add(PrintPacket packet) {
        packets.add(packet);
    }

    @Override
    public void run() {
        try {
            while (running) {
                PrintPacket packet = packets.poll(100, TimeUnit.MILLISECONDS);
                if (packet == null) {
                    continue;
                }
                send(handler, settings, packet.getData());
            }
        } catch (InterruptedException e) {
            running = false;
        }
    }

    /** One print job to the printer, raw, then the wait for its end (30 s at most). */
    static void send(MposHandler handler, Settings settings, String hex) throws InterruptedException {
        settings.setPrinting(true);
        handler.setExit(false);
        handler.setPrn(true);
        handler.writeCipherCode(hex);
        handler.setPrn(false);
        long end = System.currentTimeMillis() + 30000;
        while (settings.isPrinting() && !handler.isExit() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        settings.setPrinting(false);
    }
}
