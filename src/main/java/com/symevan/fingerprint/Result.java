/*
 * Carries a module command's outcome: a result code plus the extras its constructor chose, with
 * the ones not given left at 0 or null. All four public constructors go through the private one,
 * so every field is set once and never reassigned, while the data array and index list are kept
 * and returned as the very objects the caller passed.
 */
package com.symevan.fingerprint;

import java.util.List;

/** The module's answer to a command: its result code (0 success) and what came with it. */
public class Result {

    private final int code;
    private final int index;
    private final int value;
    private final byte[] data;
    private final List<Integer> indexes;

    public Result(int code) {
        this(code, 0, 0, null, null);
    }

    public Result(int code, byte[] data) {
        this(code, 0, 0, data, null);
    }

    /** The stored template indexes. */
    public Result(int code, List<Integer> indexes) {
        this(code, 0, 0, null, indexes);
    }

    public Result(int code, int index, int value, byte[] data) {
        this(code, index, value, data, null);
    }

    private Result(int code, int index, int value, byte[] data, List<Integer> indexes) {
        this.code = code;
        this.index = index;
        this.value = value;
        this.data = data;
        this.indexes = indexes;
    }

    public int getCode() {
        return code;
    }

    public int getIndex() {
        return index;
    }

    public int getValue() {
        return value;
    }

    public byte[] getData() {
        return data;
    }

    public List<Integer> getIndexes() {
        return indexes;
    }
}
