/*
 * Supplies fixed audio settings: an 8000 sample rate, left and right channel masks, three
 * recording rates and six pairs of 16-bit level bounds. Each getter builds a new array on every
 * call.
 */
package com.symevan;

import com.symevan.utils.AudioUtils;

public final class BbkAudioProfile implements AudioProfileSpec {
    @Override
    public final int[] getSampleRates() {
        return new int[]{8000};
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
        // Three of these pairs put the larger value first, so code reading them must not assume
        // each pair is in ascending order.
        return new short[][]{
                new short[]{Short.MIN_VALUE, Short.MAX_VALUE},
                new short[]{Short.MAX_VALUE, Short.MIN_VALUE},
                new short[]{0, Short.MAX_VALUE},
                new short[]{0, Short.MIN_VALUE},
                new short[]{Short.MAX_VALUE, 0},
                new short[]{Short.MIN_VALUE, 0},
        };
    }
}
