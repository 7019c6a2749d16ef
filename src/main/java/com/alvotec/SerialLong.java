/*
 * Holds one immutable long. Outside code builds it through the constructor that takes a tag, which
 * is not stored, and reads the value back through the static getValue.
 */
package com.alvotec;

import java.io.Serializable;

/**
 * Serializable holder for a long value.
 */
final class SerialLong implements Serializable {
    private final long value;

    private SerialLong(long value) {
        this.value = value;
    }

    SerialLong(long value, AccessTag tag) {
        this(value);
    }

    static long getValue(SerialLong holder) {
        return holder.value;
    }
}
