/*
 * Mutable holder of one audio setup's buffer, levels, rate and channels.
 */
package com.symevan;

public final class AudioParams {
    public int bufferSize;
    public boolean enabled;
    public short minLevel;
    public short maxLevel;
    public int sampleRate;
    public int channelCount;
}
