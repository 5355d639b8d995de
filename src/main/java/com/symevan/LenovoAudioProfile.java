package com.symevan;

import com.symevan.utils.AudioUtils;

/**
 * Every value matches LgeAudioProfile except channel order, with right listed before left here, so
 * the two differ in that one list.
 */
public final class LenovoAudioProfile implements AudioProfileSpec {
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
        return new int[]{8000, 22050, 16000};
    }

    @Override
    public final short[][] getLevelRanges() {
        return new short[][]{
            new short[]{-32768, 32767},
            new short[]{32767, -32768},
            new short[]{0, 32767},
            new short[]{0, -32768},
            new short[]{-32768, 0},
            new short[]{32767, 0},
        };
    }
}
