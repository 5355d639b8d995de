package com.symevan.enums;

/** The POS models; each name is the matching Constants.POS_* value. */
public enum PosModel {
    Z90, Z91, Z91M, PHONE
}
