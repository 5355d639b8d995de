package com.symevan;

import android.content.Context;

import com.symevan.enums.CardDetected;
import com.symevan.enums.EmvStatus;
import com.symevan.enums.PrintStatus;
import com.symevan.utils.AudioUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.AudioJackReader;
import standin.CardReader;

/** An audio-jack reader stand-in plugged into a SwipeHandler, and the events the handler raised. */
final class AudioRig {

    final Context context = RuntimeEnvironment.getApplication();
    final CardReader reader = new CardReader();
    final Events events = new Events();
    SwipeHandler handler;
    AudioJackReader jack;

    /** A handler with the reader plugged in, taking power on the given channel. */
    AudioRig plug(int powerChannel) {
        return plug(powerChannel, new SwipeHandler(context));
    }

    AudioRig plug(int powerChannel, SwipeHandler swipeHandler) {
        handler = swipeHandler;
        handler.addSwipeListener(events);
        jack = new AudioJackReader(reader, powerChannel, 7000, 11000);
        jack.plugIn(context);
        ShadowLooper.idleMainLooper();
        return this;
    }

    /** A calibrated environment in the "symevan" preferences: 8000 Hz tone on the left. */
    AudioRig storeEnvironment(int sampleRate) {
        context.getSharedPreferences("symevan", Context.MODE_PRIVATE).edit()
                .putInt("powerfrequency", 8000)
                .putInt("powerchannel", AudioUtils.CHANNEL_LEFT)
                .putInt("defaultcommandsignal", -32768)
                .putInt("othercommandsignal", 32767)
                .putInt("samplerate", sampleRate)
                .putBoolean("readable", true)
                .putBoolean("writable", true)
                .commit();
        return this;
    }

    /** Plugged, powered and heard from. */
    AudioRig started() throws InterruptedException {
        return started(new SwipeHandler(context));
    }

    AudioRig started(SwipeHandler swipeHandler) throws InterruptedException {
        storeEnvironment(8000).plug(AudioUtils.CHANNEL_LEFT, swipeHandler);
        handler.powerOn();
        awaitFrame(CardReader.HELLO);
        return this;
    }

    void destroy() {
        if (handler != null) {
            handler.onDestroy();
        }
    }

    void awaitFrame(String part) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (String frame : events.frames) {
                if (frame.contains(part)) {
                    events.frames.clear();
                    return;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no frame with " + part + " in " + events.frames);
    }

    static final class Events implements SwipeListener {
        final List<Integer> types = new CopyOnWriteArrayList<Integer>();
        final List<String> frames = new CopyOnWriteArrayList<String>();

        int count(int type) {
            int n = 0;
            for (int t : types) {
                n += t == type ? 1 : 0;
            }
            return n;
        }

        @Override public void onDisconnected(SwipeEvent e) { types.add(e.getType()); }
        @Override public void onConnected(SwipeEvent e) { types.add(e.getType()); }
        @Override public void onStarted(SwipeEvent e) { types.add(e.getType()); }
        @Override public void onStopped(SwipeEvent e) { types.add(e.getType()); }
        @Override public void onReadData(SwipeEvent e) { }
        @Override public void onParseData(SwipeEvent e) { frames.add(e.getValue()); }
        @Override public void onPermission(SwipeEvent e) { }
        @Override public void onCardDetect(CardDetected e) { }
        @Override public void onPrintStatus(PrintStatus e) { }
        @Override public void onICDetected(SwipeEvent e) { types.add(e.getType()); }
        @Override public void onEmvStatus(EmvStatus e) { }
    }
}
