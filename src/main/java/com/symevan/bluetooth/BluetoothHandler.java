/*
 * Talks to a device over an RFCOMM socket: connect() opens the socket, starts a BluetoothReader on
 * its input stream, wraps the output stream in a BluetoothWriter, then tells listeners it is
 * connected. Text passed to onParseData is split into IC insert or remove notices, which go
 * straight to listeners, and ordinary replies, which are also stored in lastResponse.
 * getDataWithCipherCode sends a framed command and polls lastResponse until it gets a usable reply
 * or runs out of time and retries. close() tears down the reader, writer and socket in that order
 * and always reports a disconnect.
 */
package com.symevan.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import com.symevan.SwipeEvent;
import com.symevan.SwipeListener;
import com.symevan.CipherCommands;
import com.symevan.BluetoothReader;
import com.symevan.BluetoothWriter;
import com.symevan.emv.EMVHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BluetoothHandler extends EMVHandler {
    private final static String TAG = "BluetoothHandler";
    /**
     * This is the well-known Serial Port Profile service UUID, used here to open the RFCOMM
     * channel.
     */
    private final static UUID CUSTOM_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Extra attempts after the first: getDataWithCipherCode makes retryCount + 1 tries, so the
     * default 0 means a single send.
     */
    private int retryCount = 0;
    /**
     * Seconds. Each attempt polls for up to timeout * 1000 ms in 100 ms steps, so the default 5
     * gives up to 50 polls.
     */
    private int timeout = 5;
    /**
     * Written in onParseData and polled in getDataWithCipherCode. Being volatile, a write made on
     * another thread becomes visible to the polling loop.
     */
    private volatile String lastResponse = null;

    private BluetoothSocket socket;
    private BluetoothReader reader;
    private BluetoothWriter writer;

    /**
     * Only onConnected sets this to true, and only onDisconnected sets it back to false.
     */
    private boolean connected = false;
    /**
     * Notification walks a snapshot, so listeners may come and go from any thread.
     */
    private List<SwipeListener> listeners = new CopyOnWriteArrayList<SwipeListener>();

    public BluetoothHandler(Context context) {
        super(context);
        // replies over Bluetooth carry no audio trailer
        setBlueTooth(true);
    }

    @Override
    public final void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    @Override
    public final void removeSwipeListener(SwipeListener listener) {
        listeners.remove(listener);
    }

    @Override
    public final int getRetryCount() {
        return retryCount;
    }

    @Override
    public final void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    @Override
    public final int getTimeout() {
        return timeout;
    }

    @Override
    public final void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Works in three stages. If creating or connecting the socket fails, it logs and returns
     * false, closing the socket after a failed connect. If getting a stream fails, it throws
     * IllegalArgumentException instead. The reader starts before the writer exists, so a reply
     * could arrive before writeCipherCode is able to send.
     */
    @SuppressLint("NewApi")
    public final synchronized boolean connect(BluetoothDevice bDevice) {
        try {
            this.socket = bDevice.createInsecureRfcommSocketToServiceRecord(CUSTOM_UUID);
        } catch (Exception e) {
            Log.e(TAG, "CreateRfcommSocket failed!", e);
            return false;
        }

        try {
            this.socket.connect();
        } catch (IOException e) {
            Log.e(TAG, "Connection failed", e);
            try {
                this.socket.close();
            } catch (IOException e1) {
            }
            return false;
        }

        try {
            this.reader = new BluetoothReader(this, this.socket.getInputStream());
            this.reader.startReading();
            this.writer = new BluetoothWriter(this.socket.getOutputStream());
            BluetoothWriter writer = this.writer;
            // This fires the connected event only on a false-to-true change, so reconnecting
            // without close() in between tells listeners nothing new.
            this.onConnected();
            return true;
        } catch (IOException e) {
            throw new IllegalArgumentException("Connection Failed!", e);
        }
    }

    @Override
    public final boolean isConnected() {
        return this.connected;
    }

    /**
     * This notifies on every call, even if the handler was already disconnected, because close()
     * calls it unconditionally.
     */
    private void onDisconnected() {
        this.connected = false;
        for (SwipeListener listener : this.listeners) {
            listener.onDisconnected(new SwipeEvent(this, SwipeEvent.TYPE_DISCONNECTED, "Device is disconnected!"));
        }

    }

    private void onConnected() {
        if (!this.connected) {
            this.connected = true;
            for (SwipeListener listener : this.listeners) {
                listener.onConnected(new SwipeEvent(this, SwipeEvent.TYPE_CONNECTED, "Device is connected!"));
            }

        }
    }

    @Override
    public final boolean isPowerOn() {
        // Power state is taken to be the same as the socket connection state.
        return this.isConnected();
    }

    @Override
    public final void onParseData(String data) {
        // Null data, or data without either IC prefix, counts as an ordinary reply and is stored
        // even when it is null. IC notices leave lastResponse unchanged, so a waiting
        // getDataWithCipherCode keeps polling through them.
        if (data == null
                || !data.startsWith(CipherCommands.icResponse36)
                && !data.startsWith(CipherCommands.icResponse37)) {
            this.lastResponse = data;
            for (SwipeListener listener : this.listeners) {
                listener.onParseData(new SwipeEvent(this, SwipeEvent.TYPE_PARSEDATA, data));
            }
        } else {
            SwipeEvent event = null;
            if (data.startsWith(CipherCommands.icResponse36)) {
                event = new SwipeEvent(this, SwipeEvent.TYPE_IC_INSERTED, data);
            } else {
                event = new SwipeEvent(this, SwipeEvent.TYPE_IC_REMOVED, data);
            }

            for (SwipeListener l : this.listeners) {
                l.onICDetected(event);
            }

        }
    }

    /** Sends the command framed with a leading "02" and a trailing XOR checksum byte. */
    @Override
    public final void writeCipherCode(String code) {
        // Commands are dropped silently when not connected. The checksum is the XOR of every byte
        // pair in the space-free hex and does not include the leading "02". For example, "01 02
        // 03" gives 01^02^03 = 00, which is sent as "0201020300". An odd number of hex digits
        // makes substring throw.
        if (this.isConnected() && this.writer != null) {
            String inner = code.replaceAll(" ", "");
            int checkByte = 0;
            int length = inner.length();

            for (int index = 0; index < length; index += 2) {
                if (index == 0) {
                    checkByte = Integer.parseInt(inner.substring(index, index + 2), 16);
                } else {
                    checkByte ^= Integer.parseInt(inner.substring(index, index + 2), 16);
                }
            }

            String checkHex;
            // toHexString drops leading zeros, so a checksum below 0x10 is padded to two digits.
            if ((checkHex = Integer.toHexString(checkByte)).length() != 1) {
                this.writer.writeHex("02" + inner + Integer.toHexString(checkByte));
            } else {
                this.writer.writeHex("02" + inner + "0" + Integer.toHexString(checkByte));
            }

        }
    }

    @Override
    public final String getDataWithCipherCode(String code) {
        // For example, with retryCount 0 and timeout 5 there is one attempt lasting up to 5 s.
        // Replies matching the FF, 33 or 32 codes count as a failed attempt. After the last
        // attempt it returns whatever lastResponse holds, which may be one of those codes or null.
        // A negative retryCount skips the loop and returns the current value.
        int retry = this.retryCount + 1;

        while (retry > 0) {
            // A disconnect between attempts ends the call at once with null.
            if (!this.isConnected()) {
                return null;
            }

            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
            }

            // Cleared before writing so that a reply left over from an earlier command is not
            // taken as the answer to this one.
            this.lastResponse = null;
            this.writeCipherCode(code);
            int waited = 0;

            while (this.lastResponse == null && waited < this.timeout * 1000) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                }

                waited += 100;
            }

            if (this.lastResponse != null && !this.lastResponse.equalsIgnoreCase(CipherCommands.icResponseFF) && !this.lastResponse.equalsIgnoreCase(CipherCommands.icResponse33) && !this.lastResponse.equalsIgnoreCase(CipherCommands.icResponse32)) {
                return this.lastResponse;
            }

            --retry;
        }

        return this.lastResponse;
    }

    /**
     * Each teardown step sits in its own try, so a failure in one still lets the rest run. The
     * writer's stream is closed directly rather than through a writer method. Listeners are then
     * told of the disconnect even if nothing was open.
     */
    public final synchronized void close() {
        try {
            if (this.reader != null) {
                this.reader.stopReading();
            }
        } catch (Exception e) {
        }

        this.reader = null;

        try {
            if (this.writer != null) {
                BluetoothWriter writer = this.writer;
                try {
                    writer.outputStream.close();
                } catch (IOException e) {
                }
                writer.outputStream = null;
            }
        } catch (Exception e) {
        }

        this.writer = null;

        try {
            if (this.socket != null) {
                this.socket.close();
            }
        } catch (Exception e) {
        }

        this.socket = null;
        this.onDisconnected();
    }

    @Override
    public final void onDestroy() {
        // Closes the connection before the base class is torn down.
        this.close();
        super.onDestroy();
    }
}
