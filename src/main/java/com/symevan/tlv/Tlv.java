package com.symevan.tlv;

/** One TLV item: the tag and value as hex text, the length in bytes. */
public class Tlv {

    private final String tag;
    private final int length;
    private final String value;

    public Tlv(String tag, int length, String value) {
        this.tag = tag;
        this.length = length;
        this.value = value;
    }

    public String getTag() {
        return tag;
    }

    public int getLength() {
        return length;
    }

    public String getValue() {
        return value;
    }
}
