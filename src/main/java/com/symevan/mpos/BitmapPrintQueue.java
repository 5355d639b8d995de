/*
 * Turns queued bitmaps into GS v 0 raster hex and prints them one at a time on a thread that
 * start() launches. add accepts bitmaps only while running. The worker polls every 100 ms, so
 * stop() takes effect within that time and also drops whatever is still queued. Each job goes
 * through PrintQueue.send, so bitmap and text jobs share its wait for the printer.
 */
package com.symevan.mpos;

import android.graphics.Bitmap;

import com.symevan.Settings;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Prints bitmaps one at a time as 1-bit raster images (GS v 0: 1d 76 30 00, width in bytes and
 * height, then the rows, dark pixels set), each waiting for the printer's "image done".
 */
public final class BitmapPrintQueue implements Runnable {

    private final MposHandler handler;
    private final Settings settings;
    private final BlockingQueue<Bitmap> bitmaps = new LinkedBlockingQueue<Bitmap>();
    private volatile boolean running;

    public BitmapPrintQueue(MposHandler handler, Settings settings) {
        this.handler = handler;
        this.settings = settings;
    }

    public void start() {
        running = true;
        new Thread(this, "bitmap-print-queue").start();
    }

    public void stop() {
        running = false;
        bitmaps.clear();
    }

    public boolean isRunning() {
        return running;
    }

    public boolean add(Bitmap bitmap) {
        return running && bitmaps.add(bitmap);
    }

    public void clear() {
        bitmaps.clear();
    }

    @Override
    public void run() {
        try {
            while (running) {
                Bitmap bitmap = bitmaps.poll(100, TimeUnit.MILLISECONDS);
                if (bitmap != null) {
                    handler.setImageOK(true);
                    PrintQueue.send(handler, settings, raster(bitmap));
                }
            }
        } catch (InterruptedException e) {
            running = false;
        }
    }

    static String raster(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Rows are padded to whole bytes: a width of 100 pixels gives 13 bytes, and the last four
        // bits of each row stay white.
        int rowBytes = (width + 7) / 8;
        // Width in bytes and height are written low byte first, so 13 bytes by 300 rows gives 0d
        // 00 2c 01 after the command.
        StringBuilder sb = new StringBuilder(String.format("1d763000%02x%02x%02x%02x",
                rowBytes & 0xff, rowBytes >> 8, height & 0xff, height >> 8));
        for (int y = 0; y < height; y++) {
            for (int xb = 0; xb < rowBytes; xb++) {
                int b = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int x = xb * 8 + bit;
                    if (x < width) {
                        int pixel = bitmap.getPixel(x, y);
                        // The weights 3, 6 and 1 add up to 10, so 1280 stands for a gray of 128: a
                        // gray of 127 gives 1270 and prints dark, while 128 gives 1280 and stays
                        // white; alpha is not read.
                        int luminance = ((pixel >> 16) & 0xff) * 3 + ((pixel >> 8) & 0xff) * 6 + (pixel & 0xff);
                        if (luminance < 1280) {
                            b |= 0x80 >> bit;
                        }
                    }
                }
                sb.append(String.format("%02x", b));
            }
        }
        return sb.toString();
    }
}
