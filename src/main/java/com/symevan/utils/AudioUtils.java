package com.symevan.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;

/** Audio routing for the audio-jack reader: the stream volume and the channel that carries signals. */
public class AudioUtils {

    public static final int CHANNEL_LEFT = 0;
    public static final int CHANNEL_RIGHT = 1;

    private static int savedVolume = -1;

    /** Full level on the given channel, silence on the other. */
    public static void setVolume(AudioTrack track, int channel) {
        float max = AudioTrack.getMaxVolume();
        if (channel == CHANNEL_LEFT) {
            track.setStereoVolume(max, 0f);
        } else {
            track.setStereoVolume(0f, max);
        }
    }

    public static void setupAudio(Context context) {
        manager(context).setMode(AudioManager.MODE_NORMAL);
    }

    /** Saves the stream's volume once and raises it to the maximum. */
    public static void setAudioStream(Context context, int stream) {
        AudioManager am = manager(context);
        if (savedVolume < 0) {
            savedVolume = am.getStreamVolume(stream);
        }
        am.setStreamVolume(stream, am.getStreamMaxVolume(stream), 0);
    }

    public static void restoreAudioStream(Context context, int stream) {
        if (savedVolume >= 0) {
            manager(context).setStreamVolume(stream, savedVolume, 0);
            savedVolume = -1;
        }
    }

    public static void stopAudioStream(Context context, int stream) {
        restoreAudioStream(context, stream);
    }

    public static void releaseAudio(Context context) {
        restoreAudioStream(context, AudioManager.STREAM_MUSIC);
    }

    public static void stopAudio(Context context) {
        releaseAudio(context);
    }

    private static AudioManager manager(Context context) {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }
}
