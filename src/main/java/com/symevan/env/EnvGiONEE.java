/*
 * Gives one fixed audio profile: sample rate 10000, left channel before right, record rates 8000,
 * 22050 and 16000 in that order, and six level pairs. Each call builds new arrays.
 */
package com.symevan.env;

import com.symevan.AudioProfileSpec;
import com.symevan.utils.AudioUtils;

public class EnvGiONEE implements AudioProfileSpec {

    @Override
    public int[] getSampleRates() {
        return new int[]{10000};
    }

    @Override
    public int[] getChannelMasks() {
        return new int[]{AudioUtils.CHANNEL_LEFT, AudioUtils.CHANNEL_RIGHT};
    }

    @Override
    public int[] getRecordRates() {
        return new int[]{8000, 22050, 16000};
    }

    /**
     * The rows are all six ordered pairs of two different values among MIN_VALUE, 0 and MAX_VALUE.
     * The swings come first, then zero second with MAX_VALUE, then zero first.
     */
    @Override
    public short[][] getLevelRanges() {
        short[][] signals = new short[6][2];
        signals[0] = new short[]{Short.MIN_VALUE, Short.MAX_VALUE};
        signals[1] = new short[]{Short.MAX_VALUE, Short.MIN_VALUE};
        signals[2] = new short[]{Short.MAX_VALUE, 0};
        signals[3] = new short[]{Short.MIN_VALUE, 0};
        signals[4] = new short[]{0, Short.MIN_VALUE};
        signals[5] = new short[]{0, Short.MAX_VALUE};
        return signals;
    }

}
