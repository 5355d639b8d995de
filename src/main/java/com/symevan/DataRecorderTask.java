package com.symevan;

import java.util.Arrays;

/** Reads the recorder while it runs and feeds every block to the decoder. */
final class DataRecorderTask implements Runnable {

    private final DataRecorder recorder;

    DataRecorderTask(DataRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public void run() {
        SwipeDataParser parser = recorder.parser;
        try {
            recorder.recorder.startRecording();
            parser.start();
            recorder.ready = true;
            while (recorder.running) {
                int n = recorder.recorder.read(recorder.buffer, 0, recorder.buffer.length);
                if (n > 0) {
                    parser.feed(Arrays.copyOf(recorder.buffer, n));
                }
            }
            recorder.recorder.stop();
        } catch (Exception e) {
            // the recorder was released under us
        } finally {
            parser.stop();
            parser.release();
            recorder.finished = true;
        }
    }
}
