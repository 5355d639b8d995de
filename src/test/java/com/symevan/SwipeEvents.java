/*
 * Records SwipeListener callbacks as short strings in a thread-safe list so a test can wait for
 * one. await polls every 10 ms until the string appears or waitMillis passes. It then removes one
 * occurrence and fails if there was none, so awaiting the same event twice needs two callbacks.
 * Started, stopped, read, parse and permission callbacks are ignored.
 */
package com.symevan;

import static org.junit.Assert.assertTrue;

import com.symevan.enums.CardDetected;
import com.symevan.enums.EmvStatus;
import com.symevan.enums.PrintStatus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A SwipeListener that records a handler's connection, card, chip, print and EMV events for a test to await. */
public final class SwipeEvents implements SwipeListener {
    /**
     * Public so a test can also inspect or clear the recorded events directly.
     */
    public final List<String> seen = new CopyOnWriteArrayList<String>();
    private final long waitMillis;

    public SwipeEvents(long waitMillis) {
        this.waitMillis = waitMillis;
    }

    public void await(String event) throws InterruptedException {
        long end = System.currentTimeMillis() + waitMillis;
        while (!seen.contains(event) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(event + " not in " + seen, seen.remove(event));
    }

    @Override public void onDisconnected(SwipeEvent e) { seen.add("disconnected"); }
    @Override public void onConnected(SwipeEvent e) { seen.add("connected"); }
    @Override public void onStarted(SwipeEvent e) { }
    @Override public void onStopped(SwipeEvent e) { }
    @Override public void onReadData(SwipeEvent e) { }
    @Override public void onParseData(SwipeEvent e) { }
    @Override public void onPermission(SwipeEvent e) { }
    /**
     * Enum events are recorded as a prefix followed by the constant's string form.
     */
    @Override public void onCardDetect(CardDetected e) { seen.add("card " + e); }
    @Override public void onPrintStatus(PrintStatus e) { seen.add("print " + e); }
    @Override public void onICDetected(SwipeEvent e) { seen.add("ic " + e.getType()); }
    @Override public void onEmvStatus(EmvStatus e) { seen.add("emv " + e); }
}
