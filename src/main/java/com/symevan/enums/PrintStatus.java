/*
 * Printer states: exit, images, and the two paper states LACK_PAPER and NO_PAPER.
 */
package com.symevan.enums;

public enum PrintStatus {
    EXIT, IMAGES, LACK_PAPER, NO_PAPER
}
