/*
 * Keeps all 64 bits unchanged in a signed long. toString prints them unsigned, so -1 prints
 * 18446744073709551615.
 */
package com.syroren._internals.yyp.packet;

/**
 * An unsigned 64-bit value, kept as the bits of a long.
 */
public class Uint64 {
    private final long value;

    public Uint64(long value) {
        this.value = value;
    }

    public static Uint64 toUInt(long value) {
        return new Uint64(value);
    }

    public long longValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Uint64 && ((Uint64) o).value == value;
    }

    @Override
    public int hashCode() {
        // Same formula as Long.hashCode.
        return (int) (value ^ (value >>> 32));
    }

    @Override
    public String toString() {
        return Long.toUnsignedString(value);
    }
}
