package com.symevan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/**
 * Tells the handler when a reader is plugged into the audio jack (headset plug, state 1) or
 * taken out (state 0, or the output becoming noisy).
 */
final class HeadsetReceiver extends BroadcastReceiver {

    private final SwipeHandler handler;

    HeadsetReceiver(SwipeHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
            handler.onDisconnected();
        } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
            if (intent.getIntExtra("state", 0) == 1) {
                handler.onConnected();
            } else {
                handler.onDisconnected();
            }
        }
    }
}
