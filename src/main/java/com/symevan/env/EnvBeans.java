/*
 * Mutable holder with a getter and setter for each of six fields. None of them checks or converts
 * a value. The boolean starts false and the numbers start at 0 until set.
 */
package com.symevan.env;

public class EnvBeans {

    private boolean isExist;

    private int channel;

    private int power;

    /**
     * Kept as a short, so callers must narrow an int sample value themselves, and anything outside
     * -32768 to 32767 wraps.
     */
    private short defaultSingal;

    private short otherSingal;

    /**
     * Plain int with no range check; zero stays stored if never set.
     */
    private int sampleRate;

    public boolean isExist() {
        return isExist;
    }

    public void setExist(boolean exist) {
        isExist = exist;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public int getPower() {
        return power;
    }

    public void setPower(int power) {
        this.power = power;
    }

    public short getDefaultSingal() {
        return defaultSingal;
    }

    public void setDefaultSingal(short defaultSingal) {
        this.defaultSingal = defaultSingal;
    }

    public short getOtherSingal() {
        return otherSingal;
    }

    public void setOtherSingal(short otherSingal) {
        this.otherSingal = otherSingal;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }
}
