/*
 * Gives one fixed audio profile: sample rate 8000, right channel before left, record rates 8000,
 * 22050 and 16000 in that order, and six level pairs. Each call builds new arrays.
 */
package com.symevan.env;

import com.symevan.AudioProfileSpec;
import com.symevan.utils.AudioUtils;

public class EnvKTouchTester implements AudioProfileSpec {

    @Override
    public int[] getSampleRates() {
        return new int[]{8000};
    }

    @Override
    public int[] getChannelMasks() {
        return new int[]{AudioUtils.CHANNEL_RIGHT, AudioUtils.CHANNEL_LEFT};
    }

    @Override
    public int[] getRecordRates() {
        return new int[]{8000, 22050, 16000};
    }

    /**
     * The rows are all six ordered pairs of two different values among MIN_VALUE, 0 and MAX_VALUE.
     * Here zero-first pairs lead, then the swings with MAX_VALUE first, then zero second.
     */
    @Override
    public short[][] getLevelRanges() {
        short[][] signals = new short[6][2];
        signals[0] = new short[]{0, Short.MIN_VALUE};
        signals[1] = new short[]{0, Short.MAX_VALUE};
        signals[2] = new short[]{Short.MAX_VALUE, Short.MIN_VALUE};
        signals[3] = new short[]{Short.MIN_VALUE, Short.MAX_VALUE};
        signals[4] = new short[]{Short.MIN_VALUE, 0};
        signals[5] = new short[]{Short.MAX_VALUE, 0};
        return signals;
    }

}
