/*
 * Pin pad events: exit, cancel, MAX, a key press and enter.
 */
package com.symevan.enums;

public enum PinPadEvent {
    EXIT, CANCEL, MAX, KEY, ENTER
}
