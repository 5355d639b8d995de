/*
 * The two Bluetooth connection kinds a caller picks between: SPP or BLE.
 */
package com.symevan.enums;

public enum BluetoothType {
    SPP, BLE
}
