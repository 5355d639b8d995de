package com.symevan;

import android.content.Context;

import standin.IcCard;

/** The audio rig for tests in other packages. */
public final class AudioRigAccess {

    private final AudioRig rig = new AudioRig();

    public Context context() {
        return rig.context;
    }

    /** Plugs the reader into this handler, powers it and waits until the reader is heard. */
    public void start(SwipeHandler handler) throws InterruptedException {
        rig.started(handler);
    }

    /** Puts a card into the reader's contact slot. */
    public void insert(IcCard card) {
        rig.reader.insert(Settings.SLOT_IC, card);
    }

    public void destroy() {
        rig.destroy();
    }
}
