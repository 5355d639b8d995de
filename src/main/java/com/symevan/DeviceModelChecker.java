package com.symevan;

/** The Samsung models whose audio settings SwipeHandler.test() knows without probing. */
final class DeviceModelChecker {

    private static final String[] MODELS = {"GT-I9505", "G530H", "G360H", "G316HU", "GT-I9508",
            "GT-I9158", "SM-G7102"};

    static boolean isKnownModel(String model) {
        String upper = model.toUpperCase();
        for (String known : MODELS) {
            if (upper.contains(known)) {
                return true;
            }
        }
        return false;
    }
}
