package com.symevan.spp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * The Bluetooth adapter calls the SPP scan needs: switching the adapter on (and back to how it
 * was), discovery, and answering a pairing request.
 */
final class BTUtils {

    private static boolean wasEnabled = true;

    private BTUtils() {
    }

    private static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /** Remembers whether the adapter was on. */
    static void backupEnabled() {
        wasEnabled = adapter().isEnabled();
    }

    /** Switches the adapter off again if it was off before. */
    static void restoreEnabled() {
        if (!wasEnabled) {
            adapter().disable();
        }
    }

    static void enable() {
        if (!adapter().isEnabled()) {
            adapter().enable();
        }
    }

    static void startDiscovery() {
        adapter().startDiscovery();
    }

    static void cancelDiscovery() {
        adapter().cancelDiscovery();
    }

    /** Answers the pairing request with the PIN; none given is no answer. */
    static boolean setPin(BluetoothDevice device, String pin) {
        return pin != null && device.setPin(pin.getBytes());
    }

    static boolean createBond(BluetoothDevice device) {
        return device.createBond();
    }
}
