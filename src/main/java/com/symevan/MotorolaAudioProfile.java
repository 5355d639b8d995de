/*
 * Supplies this profile's fixed audio settings through AudioProfileSpec, and each getter returns a
 * new array literal on every call, so a caller can change what it gets without affecting other
 * callers.
 */
package com.symevan;

import com.symevan.utils.AudioUtils;

/**
 * Level order matches HedyAudioProfile, but with 8000 only, the right channel first, and 16000
 * listed before 22050 among record rates.
 */
public final class MotorolaAudioProfile implements AudioProfileSpec {
    @Override
    public final int[] getSampleRates() {
        return new int[]{8000};
    }

    @Override
    public final int[] getChannelMasks() {
        return new int[]{AudioUtils.CHANNEL_RIGHT, AudioUtils.CHANNEL_LEFT};
    }

    @Override
    public final int[] getRecordRates() {
        return new int[]{8000, 16000, 22050};
    }

    @Override
    public final short[][] getLevelRanges() {
        // The two pairs starting at 0 come first, then the two full-swing pairs, then the two
        // pairs ending at 0.
        return new short[][]{
            new short[]{0, 32767},
            new short[]{0, -32768},
            new short[]{-32768, 32767},
            new short[]{32767, -32768},
            new short[]{32767, 0},
            new short[]{-32768, 0},
        };
    }
}
