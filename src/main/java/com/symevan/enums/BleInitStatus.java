/*
 * The three outcomes of BLE setup: SUCCESS, UNSUPPORTED or INITFAIL.
 */
package com.symevan.enums;

public enum BleInitStatus {
    SUCCESS, UNSUPPORTED, INITFAIL
}
