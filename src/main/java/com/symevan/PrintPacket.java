package com.symevan;

import com.symevan.utils.StringUtils;

import java.nio.charset.Charset;

/** One piece of text for the POS printer, as the bytes the printer takes (GBK text, then a line feed). */
public class PrintPacket {

    private final String data;

    public PrintPacket(String text) {
        data = StringUtils.convertBytesToHex(text.getBytes(Charset.forName("GBK"))) + "0a";
    }

    /** The packet as unspaced hex. */
    public String getData() {
        return data;
    }
}
