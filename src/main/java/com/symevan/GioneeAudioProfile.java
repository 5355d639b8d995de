package com.symevan;

import com.symevan.utils.AudioUtils;

/**
 * Same values as AlpsAudioProfile except that the left channel comes first. NubiaAudioProfile reuses
 * these six level pairs in this order.
 */
public final class GioneeAudioProfile implements AudioProfileSpec {
    @Override
    public final int[] getSampleRates() {
        return new int[]{10000};
    }

    @Override
    public final int[] getChannelMasks() {
        return new int[]{AudioUtils.CHANNEL_LEFT, AudioUtils.CHANNEL_RIGHT};
    }

    @Override
    public final int[] getRecordRates() {
        return new int[]{8000, 22050, 16000};
    }

    @Override
    public final short[][] getLevelRanges() {
        return new short[][]{
            new short[]{-32768, 32767},
            new short[]{32767, -32768},
            new short[]{32767, 0},
            new short[]{-32768, 0},
            new short[]{0, -32768},
            new short[]{0, 32767},
        };
    }
}
