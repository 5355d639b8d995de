/*
 * Card reader events, covering insertion, removal, swipe, chip and key input.
 */
package com.symevan.enums;

public enum CardDetected {
    INSERTED, REMOVED, SWIPED, ICCHIP, MAGERR, KEYENTER, KEYCANCEL
}
