/*
 * Fixed profile with an 8000 sample rate, left before right, record rates 8000, 22050 then 16000,
 * and six level pairs; every getter returns a new array, so a caller may change it without
 * affecting later calls.
 */
package com.symevan;

import com.symevan.utils.AudioUtils;

// 同CoolpadAudioProfile
public final class PhilipsAudioProfile implements AudioProfileSpec {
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
        // The order opens with 32767 to -32768 rather than -32768 to 32767; editing it ends the
        // match noted at the top.
        return new short[][]{
            new short[]{32767, -32768},
            new short[]{-32768, 32767},
            new short[]{0, -32768},
            new short[]{0, 32767},
            new short[]{-32768, 0},
            new short[]{32767, 0},
        };
    }
}
