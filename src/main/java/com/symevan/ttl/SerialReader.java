/*
 * Polls a serial input stream on its own thread and hands each complete frame to the TTLHandler.
 * start() sets running and launches run(). Every 5 ms run() reads what has arrived, appends each
 * byte as two hex characters to receivedBytes, and once a frame is complete passes its payload as
 * one hex string to handler.onParseData. stop() ends the loop and clears pending bytes.
 */
package com.symevan.ttl;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class SerialReader implements Runnable {
    private TTLHandler handler;
    private InputStream input;
    /**
     * Bytes of the frame being assembled, each as two lowercase hex characters; the list is
     * synchronized because stop() clears it from another thread.
     */
    private List<String> receivedBytes = Collections.synchronizedList(new LinkedList<String>());
    private StringBuffer parsedData = new StringBuffer();

    private boolean running = false;

    public SerialReader(TTLHandler handler, InputStream input) {
        this.handler = handler;
        this.input = input;
    }

    public void start() {
        this.running = true;
        new Thread(this).start();
    }

    /**
     * Stops handing frames on; the stream stays open, since transparent mode reads it next and the
     * port's close() closes it. Buffered partial frames are discarded.
     */
    public void stop() {
        this.running = false;
        input = null;
        this.receivedBytes.clear();
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public void run() {
        byte buffer[] = new byte[256];
        String hex = "";
        while (isRunning()) {
            try {
                int len = -1;
                // only what has arrived is read, so stop() takes effect before transparent mode reads
                while (input != null && input.available() > 0 && (len = this.input.read(buffer)) > 0) {
                    for (int i = 0; i < len; i++) {
                        // Integer.toHexString sign-extends negative bytes, so 0x82 gives
                        // "ffffff82" and the last two characters "82" are kept; byte 5 gives "5",
                        // padded to "05".
                        hex = Integer.toHexString(buffer[i]);

                        if (hex.length() == 1) {
                            receivedBytes.add("0" + hex);
                        } else if (hex.length() == 2) {
                            receivedBytes.add(hex);
                        } else {
                            receivedBytes.add(hex.substring(hex.length() - 2, hex.length()));
                        }

                        // A frame must start with 02; any other first byte empties the buffer and
                        // drops the rest of this read.
                        if (!receivedBytes.get(0).equals("02")) {//if have invalid data then clear it
                            receivedBytes.clear();
                            break;
                        }
                    }

                    if (receivedBytes.size() >= 5) {//start to parse
                        // Bytes 1 and 2 give the payload length, high byte first. For example, 02
                        // 00 05 means 5 payload bytes at indexes 3 to 7, and the frame is complete
                        // at 9 bytes, with one byte after the payload.
                        int length = Integer.parseInt(receivedBytes.get(1), 16) * 256 + Integer.parseInt(receivedBytes.get(2), 16);
                        if (receivedBytes.size() >= length + 4) {
                            StringBuffer sb = new StringBuffer();
                            for (int i = 0; i < receivedBytes.size(); i++) {
                                sb.append(receivedBytes.get(i));
                            }

                            for (int i = 0; i < length; i++) {
                                parsedData.append(receivedBytes.get(i + 3));
                            }

                            if (handler.isShowLog() && handler.isConnected()) {
                                Log.d("TTL Reader", parsedData.toString());
                            }

                            handler.onParseData(parsedData.toString().trim());

                            receivedBytes.clear();
                            parsedData.setLength(0);
                        }
                    }
                }
            } catch (IOException e) {
                System.out.println("Read data fail! " + e.getMessage());
                // A read failure ends the loop, and it stays ended until start() is called again.
                this.running = false;
            }

            try {
                Thread.sleep(5);
            } catch (Exception e) {
            }
        }
    }
}
