/*
 * Record rates and level pairs depend on substrings of the uppercased device model, while the
 * sample rate and the left-then-right channel order stay the same. Each chain of ternaries tests
 * its substrings in a fixed order, so the first match wins.
 */
package com.symevan;

import com.symevan.utils.AudioUtils;
import com.symevan.utils.DeviceUtils;

// 对于 GT-I9505 等特殊机型用不同的采样率
public final class SamsungAudioProfile implements AudioProfileSpec {
    @Override
    public final int[] getSampleRates() {
        // The sample rate is 10000 for every model.
        return new int[]{10000};
    }

    @Override
    public final int[] getChannelMasks() {
        return new int[]{AudioUtils.CHANNEL_LEFT, AudioUtils.CHANNEL_RIGHT};
    }

    @Override
    public final int[] getRecordRates() {
        // N9005 is tested first, so a model holding it gets the four-rate list with 11025 even if
        // it names another model too; GT-I9505 is the only branch with 16000 before 22050, and
        // unmatched models get five rates including 44100.
        return DeviceUtils.getModel().toUpperCase().indexOf("N9005") >= 0?
                new int[]{8000, 22050, 16000, 11025}:
                (DeviceUtils.getModel().toUpperCase().indexOf("GT-I9505") >= 0?
                        new int[]{8000, 16000, 22050}:
                            (DeviceUtils.getModel().toUpperCase().indexOf("SM-G360H") >= 0?
                                    new int[]{8000, 22050, 16000}:
                                        (DeviceUtils.getModel().toUpperCase().indexOf("SM-G530H") >= 0?
                                                new int[]{8000, 22050, 16000}:
                                                    new int[]{8000, 22050, 44100, 16000, 11025})
                                )
                        );
    }

    @Override
    public final short[][] getLevelRanges() {
        // These checks drop the SM- prefix and add G316HU, so SM-G316HU gets the three pairs 0 to
        // -32768, 32767 to -32768 and 32767 to 0, yet the default five record rates.
        return DeviceUtils.getModel().toUpperCase().indexOf("GT-I9505") >= 0?
                   new short[][]{
                       new short[]{-32768, 0},
                       new short[]{-32768, 32767},
                       new short[]{0, 32767},
                   }:
                   (DeviceUtils.getModel().toUpperCase().indexOf("G530H") < 0 && DeviceUtils.getModel().toUpperCase().indexOf("G360H") < 0 && DeviceUtils.getModel().toUpperCase().indexOf("G316HU") < 0?
                	        new short[][]{
                	            new short[]{0, -32768},
                	            new short[]{0, 32767},
                	            new short[]{32767, 0},
                	            new short[]{-32768, 0},
                	            new short[]{-32768, 32767},
                	            new short[]{32767, -32768},
                	        }:
                	        new short[][]{
                	            new short[]{0, -32768},
                	            new short[]{32767, -32768},
                	            new short[]{32767, 0},
                	        }
                	   );
    }
}
