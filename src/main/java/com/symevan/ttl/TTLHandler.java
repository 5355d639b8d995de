package com.symevan.ttl;

/** A reader on a TTL serial line, as its reader and writer threads use it. */
public interface TTLHandler {

    boolean isShowLog();

    boolean isConnected();

    /** One frame's payload as unspaced hex. */
    void onParseData(String data);
}
