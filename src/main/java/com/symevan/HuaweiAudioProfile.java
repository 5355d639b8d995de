package com.symevan;

import com.symevan.utils.AudioUtils;
import com.symevan.utils.DeviceUtils;

public final class HuaweiAudioProfile implements AudioProfileSpec {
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
        // Model names containing Y221 in any case get only two pairs, both ending at 32767; every
        // other model gets the six pairs of XiaomiAudioProfile.
        if (DeviceUtils.getModel().toUpperCase().indexOf("Y221") >= 0) {
            return new short[][]{
                new short[]{0, 32767},
                new short[]{-32768, 32767},
            };
        }

        return new short[][]{
            new short[]{-32768, 32767},
            new short[]{32767, -32768},
            new short[]{0, -32768},
            new short[]{0, 32767},
            new short[]{-32768, 0},
            new short[]{32767, 0},
        };
    }
}
