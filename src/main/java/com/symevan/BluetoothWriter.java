package com.symevan;

import com.symevan.utils.StringUtils;

import java.io.IOException;
import java.io.OutputStream;

/** Writes unspaced hex to the RFCOMM stream. BluetoothHandler closes the stream itself. */
public final class BluetoothWriter {

    public OutputStream outputStream;

    public BluetoothWriter(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public void writeHex(String hex) {
        try {
            outputStream.write(StringUtils.convertHexToBytes(hex));
            outputStream.flush();
        } catch (IOException e) {
            // the link is gone; the reader's end tells the handler
        }
    }
}
