package com.symevan.tlv;

/** A TLV length and the position where its value starts. */
public class LPosition {

    private final int _vL;
    private final int _position;

    public LPosition(int vL, int position) {
        _vL = vL;
        _position = position;
    }

    public int get_vL() {
        return _vL;
    }

    public int get_position() {
        return _position;
    }
}
