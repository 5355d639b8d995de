/*
 * Chooses an audio profile from the device's manufacturer and, for a few makers, its model string.
 * getProfile walks a fixed chain of case-insensitive checks and returns one of the shared static
 * profile instances, falling back to the default. isSpecialDevice runs the same chain and only
 * reports whether any branch matched. The two chains must keep the same order and the same tests,
 * or a device could be reported as special yet still get the default profile, or the reverse.
 */
package com.symevan;

import com.symevan.utils.DeviceUtils;

public final class SignalConfig {
    /**
     * One instance per profile is created when the class loads, and getProfile returns these same
     * objects on every call, so callers share them.
     */
    private static AudioProfileSpec motorolaProfile = new MotorolaAudioProfile();
    private static AudioProfileSpec samsungProfile = new SamsungAudioProfile();
    private static AudioProfileSpec htcProfile = new HtcAudioProfile();
    private static AudioProfileSpec xiaomiProfile = new XiaomiAudioProfile();
    private static AudioProfileSpec sonyEricssonProfile = new SonyEricssonAudioProfile();
    private static AudioProfileSpec meizuProfile = new MeizuAudioProfile();
    private static AudioProfileSpec coolpadProfile = new CoolpadAudioProfile();
    private static AudioProfileSpec kTouchProfile = new KTouchAudioProfile();
    private static AudioProfileSpec lenovoProfile = new LenovoAudioProfile();
    private static AudioProfileSpec philipsProfile = new PhilipsAudioProfile();
    private static AudioProfileSpec huaweiProfile = new HuaweiAudioProfile();
    private static AudioProfileSpec hedyProfile = new HedyAudioProfile();

    private static AudioProfileSpec lgeProfile = new LgeAudioProfile();
    private static AudioProfileSpec rk30sdkProfile = new Rk30sdkAudioProfile();
    private static AudioProfileSpec nubiaProfile = new NubiaAudioProfile();
    private static AudioProfileSpec gioneeProfile = new GioneeAudioProfile();
    private static AudioProfileSpec alpsProfile = new AlpsAudioProfile();

    private static AudioProfileSpec bbkProfile = new BbkAudioProfile();
    /**
     * Returned by getProfile only when no manufacturer or model branch matches.
     */
    private static AudioProfileSpec defaultProfile = new DefaultAudioProfile();

    /**
     * Returns true when the manufacturer or model has its own audio profile
     * rather than the default one.
     */
    public static boolean isSpecialDevice() {
        // Each branch mirrors a branch in getProfile, so this returns true exactly when getProfile
        // would return something other than defaultProfile.
        String manu = DeviceUtils.getManufacturer();
        String model = DeviceUtils.getModel();

        if ("motorola".equalsIgnoreCase(manu)) {
            return true;
        } else if ("samsung".equalsIgnoreCase(manu)) {
            return true;
        } else if ("htc".equalsIgnoreCase(manu)) {
            return true;
        } else if ("xiaomi".equalsIgnoreCase(manu)) {
            return true;
        } else if ("sony ericsson".equalsIgnoreCase(manu)) {
            return true;
        } else if ("meizu".equalsIgnoreCase(manu)) {
            return true;
        } else if ("coolpad".equalsIgnoreCase(manu)
                || "yulong".equalsIgnoreCase(manu)
                || model.toLowerCase().indexOf("coolpad") >= 0
                || model.toLowerCase().indexOf("yulong") >= 0) {
            return true;
        } else if ("k-touch".equalsIgnoreCase(manu)
                || model.toLowerCase().indexOf("k-touch") >= 0) {
            return true;
        } else if ("lenovo".equalsIgnoreCase(manu)) {
            return true;
        } else if ("philips".equalsIgnoreCase(manu)) {
            return true;
        } else if ("huawei".equalsIgnoreCase(manu)) {
            return true;
        } else if ("hedy".equalsIgnoreCase(manu)
                || model.toLowerCase().indexOf("hedy") >= 0) {
            return true;
        } else if ("lge".equalsIgnoreCase(manu)) {
            return true;
        } else if ("rk30sdk".equalsIgnoreCase(manu)) {
            return true;
        } else if ("nubia".equalsIgnoreCase(manu)) {
            return true;
        } else if ("GiONEE".equalsIgnoreCase(manu)) {
            return true;
        } else if ("alps".equalsIgnoreCase(manu)) {
            return true;
        } else if ("BBK".equalsIgnoreCase(manu)) {
            return true;
        }

        return false;
    }

    /**
     * The first matching branch wins, so a maker name earlier in the chain beats a model substring
     * tested later. For example, maker "samsung" with a model containing "hedy" gets
     * samsungProfile, not hedyProfile.
     */
    public static AudioProfileSpec getProfile() {
        String manu = DeviceUtils.getManufacturer();
        String model = DeviceUtils.getModel();

        if ("motorola".equalsIgnoreCase(manu)) {
            return motorolaProfile;
        } else if ("samsung".equalsIgnoreCase(manu)) {
            return samsungProfile;
        } else if ("htc".equalsIgnoreCase(manu)) {
            return htcProfile;
        } else if ("xiaomi".equalsIgnoreCase(manu)) {
            return xiaomiProfile;
        } else if ("sony ericsson".equalsIgnoreCase(manu)) {
            return sonyEricssonProfile;
        } else if ("meizu".equalsIgnoreCase(manu)) {
            return meizuProfile;
        } else if ("coolpad".equalsIgnoreCase(manu)
                || "yulong".equalsIgnoreCase(manu)
                || model.toLowerCase().indexOf("coolpad") >= 0
                || model.toLowerCase().indexOf("yulong") >= 0) {
            return coolpadProfile;
        } else if ("k-touch".equalsIgnoreCase(manu)
                || model.toLowerCase().contains("k-touch")) {
            return kTouchProfile;
        } else if ("lenovo".equalsIgnoreCase(manu)) {
            return lenovoProfile;
        } else if ("philips".equalsIgnoreCase(manu)) {
            return philipsProfile;
        } else if ("huawei".equalsIgnoreCase(manu)) {
            return huaweiProfile;
        } else if ("hedy".equalsIgnoreCase(manu)
                || model.toLowerCase().indexOf("hedy") >= 0) {
            return hedyProfile;
        } else if ("lge".equalsIgnoreCase(manu)) {
            return lgeProfile;
        } else if ("rk30sdk".equalsIgnoreCase(manu)) {
            return rk30sdkProfile;
        } else if ("nubia".equalsIgnoreCase(manu)) {
            return nubiaProfile;
        } else if ("GiONEE".equalsIgnoreCase(manu)) {
            return gioneeProfile;
        } else if ("alps".equalsIgnoreCase(manu)) {
            return alpsProfile;
        } else if ("BBK".equalsIgnoreCase(manu)) {
            return bbkProfile;
        }

        // Any maker and model that none of the branches above recognise, including an empty
        // manufacturer, ends up here.
        return defaultProfile;
    }
}
