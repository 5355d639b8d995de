package com.symevan;

import com.symevan.utils.AudioUtils;

public final class SonyEricssonAudioProfile implements AudioProfileSpec {

	@Override
	public int[] getSampleRates() {
		return new int[] { 8000 };
	}

	@Override
	public short[][] getLevelRanges() {
		return new short[][] { { Short.MIN_VALUE, Short.MAX_VALUE },
				{ Short.MAX_VALUE, Short.MIN_VALUE }, { 0, Short.MAX_VALUE },
				{ 0, Short.MIN_VALUE }, { Short.MAX_VALUE, 0 }, { Short.MIN_VALUE, 0 } };
	}

	@Override
	public int[] getRecordRates() {
		return new int[] { 8000, 22050, 16000 };
	}

	@Override
	public int[] getChannelMasks() {
		return new int[] { AudioUtils.CHANNEL_LEFT, AudioUtils.CHANNEL_RIGHT };
	}
	
}
