package com.symevan;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.symevan.utils.AudioUtils;

/**
 * The power tone for the audio-jack reader: a full-scale sine of the given frequency on one
 * channel of a stereo track, silence on the other. PowerSignalTask plays it while running.
 */
final class PowerSignal {

    volatile boolean running = false;

    volatile boolean finished = true;

    /** The track that plays the tone. */
    AudioTrack recorder;

    /** A whole number of tone periods, interleaved left/right. */
    final short[] buffer;

    PowerSignal(int frequency, int sampleRate, int channel) {
        int frames = sampleRate / gcd(sampleRate, frequency);
        buffer = new short[frames * 2];
        int offset = channel == AudioUtils.CHANNEL_LEFT ? 0 : 1;
        for (int i = 0; i < frames; i++) {
            buffer[i * 2 + offset] = (short) (Short.MAX_VALUE
                    * Math.sin(2 * Math.PI * frequency * i / sampleRate));
        }
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate,
                AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        recorder = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(minBufferSize, buffer.length * 2), AudioTrack.MODE_STREAM);
        AudioUtils.setVolume(recorder, channel);
    }

    private static int gcd(int a, int b) {
        return b == 0 ? a : gcd(b, a % b);
    }
}
