package com.symevan;

import com.symevan.utils.AudioUtils;

public final class AudioProfile8kSwapped implements AudioProfile {

	/* (non-Javadoc)
	 * @see com.symevan.AudioProfile#getChannelOrders()
	 */
	@Override
	public final int[] getChannelOrders() {
		return new int[]{AudioUtils.CHANNEL_LEFT, AudioUtils.CHANNEL_RIGHT};
	}

	/* (non-Javadoc)
	 * @see com.symevan.AudioProfile#getSupportedRates()
	 */
	@Override
	public final int[] getSupportedRates() {
		return new int[]{8_000, 22_050, 16_000};
	}


	/* (non-Javadoc)
	 * @see com.symevan.AudioProfile#getPreferredRates()
	 */
	@Override
	public final int[] getPreferredRates() {
		return new int[]{8_000};
	}

	/* (non-Javadoc)
	 * @see com.symevan.AudioProfile#getSampleLimits()
	 */
	@Override
	public final short[][] getSampleLimits() {
		return new short[][]{{Short.MAX_VALUE, Short.MIN_VALUE}, {Short.MIN_VALUE, Short.MAX_VALUE}, {0, Short.MIN_VALUE}, {0, Short.MAX_VALUE}, {Short.MIN_VALUE, 0}, {Short.MAX_VALUE, 0}};
	}

}
