package com.symevan;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.Writer;

/**
 * Records the reader's signal from the microphone input and hands the samples to the decoder.
 * High-speed records (16000 Hz and up) are decoded in the decoder's mode 2, the others in mode 1.
 */
final class DataRecorder {

    volatile boolean running = false;

    volatile boolean finished = true;

    /** Set once recording has started. */
    volatile boolean ready = false;

    AudioRecord recorder;

    /** Debug writers; SwipeHandler closes them when it powers off. */
    Writer logWriter;

    Writer dataWriter;

    final SwipeDataParser parser;

    final short[] buffer;

    /**
     * @param bufferFactor how many minimum record buffers one read takes; a read holds at least
     *            one second, long enough for a whole swipe frame
     */
    DataRecorder(SwipeHandler handler, int sampleRate, short threshold, String devModel,
            int bufferFactor, boolean highSpeed) {
        parser = new SwipeDataParser(handler, highSpeed ? 2 : 1, sampleRate, threshold, devModel);
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        int size = Math.max(minBufferSize * bufferFactor, sampleRate * 2);
        buffer = new short[size / 2];
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
    }
}
