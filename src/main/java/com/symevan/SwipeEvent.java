/*
 * Carries a reader event to SwipeListener callbacks. It holds an int type from the constants below
 * and a text value, both fixed at construction, and EventObject keeps the source.
 */
package com.symevan;

import java.util.EventObject;

/** A reader event: its type and the text that comes with it. */
public class SwipeEvent extends EventObject {

    /**
     * The type codes are plain ints, and the constructor does not check that a given type is one
     * of them.
     */
    public static final int TYPE_STARTED = 1;
    public static final int TYPE_CONNECTED = 2;
    public static final int TYPE_DISCONNECTED = 3;
    public static final int TYPE_READDATA = 4;
    public static final int TYPE_PARSEDATA = 5;
    public static final int TYPE_IC_INSERTED = 6;
    public static final int TYPE_IC_REMOVED = 7;
    public static final int TYPE_STOPPED = 8;

    private final int type;
    /**
     * BluetoothHandler fills this with a status message or the reply hex.
     */
    private final String value;

    public SwipeEvent(Object source, int type, String value) {
        super(source);
        this.type = type;
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
