/*
 * Supplies a fixed AudioProfileSpec with channels left then right, a single 8000 sample rate and
 * record rates 8000, 22050 and 16000.
 */
package com.symevan;

import com.symevan.utils.AudioUtils;

public final class AudioProfile8k implements AudioProfileSpec {

	/* (non-Javadoc)
	 * @see com.symevan.AudioProfileSpec#getChannelMasks()
	 */
	@Override
	public final int[] getChannelMasks() {
		return new int[]{AudioUtils.CHANNEL_LEFT, AudioUtils.CHANNEL_RIGHT};
	}

	/* (non-Javadoc)
	 * @see com.symevan.AudioProfileSpec#getRecordRates()
	 */
	@Override
	public final int[] getRecordRates() {
		return new int[]{8_000, 22_050, 16_000};
	}

	/* (non-Javadoc)
	 * @see com.symevan.AudioProfileSpec#getSampleRates()
	 */
	@Override
	public final int[] getSampleRates() {
		return new int[]{8_000};
	}

	/* (non-Javadoc)
	 * @see com.symevan.AudioProfileSpec#getLevelRanges()
	 */
	@Override
	public final short[][] getLevelRanges() {
		// Unlike the 10000 profiles, the third and fourth entries put zero first: {0, MAX} and {0,
		// MIN}, followed by {MAX, 0} and {MIN, 0}.
		return new short[][]{{Short.MIN_VALUE, Short.MAX_VALUE}, {Short.MAX_VALUE, Short.MIN_VALUE}, {0, Short.MAX_VALUE}, {0, Short.MIN_VALUE}, {Short.MAX_VALUE, 0}, {Short.MIN_VALUE, 0}};
	}

}
