/*
 * Plain mutable holder of audio settings, with public fields and no behaviour.
 */
package com.symevan;

public final class AudioState {
	public boolean active;
	public int sampleRate;
	public int channelCount;
	public short minSample;
	public short maxSample;
	public int bufferSize;
}
