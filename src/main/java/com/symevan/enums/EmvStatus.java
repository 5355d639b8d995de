/*
 * A two-valued EMV outcome, OK or ERR, that carries no further detail.
 */
package com.symevan.enums;

public enum EmvStatus {
    OK, ERR
}
