package com.symevan;

/** Plays the power tone until the signal stops running, then marks it finished. */
final class PowerSignalTask implements Runnable {

    private final PowerSignal signal;

    PowerSignalTask(PowerSignal signal) {
        this.signal = signal;
    }

    @Override
    public void run() {
        try {
            signal.recorder.play();
            while (signal.running) {
                signal.recorder.write(signal.buffer, 0, signal.buffer.length);
            }
            signal.recorder.stop();
        } catch (Exception e) {
            // the track was released under us
        } finally {
            signal.finished = true;
        }
    }
}
