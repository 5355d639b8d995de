/*
 * Implementations supply candidate sample rates, channel masks, record rates and level pairs.
 */
package com.symevan;

public interface AudioProfileSpec {
    public abstract int[]   getSampleRates();
    public abstract int[]   getChannelMasks();
    public abstract int[]   getRecordRates();
    public abstract short[][] getLevelRanges();
}
