/*
 * Keeps the value masked to its low 32 bits, so toUInt(-1) holds 4294967295, while intValue
 * returns the same bits as a signed int for writing. Equality and hashing use the masked value.
 */
package com.syroren._internals.yyp.packet;

/**
 * An unsigned 32-bit value, kept in the low 32 bits of a long.
 */
public class Uint32 {
    private final long value;

    public Uint32(long value) {
        this.value = value & 0xFFFFFFFFL;
    }

    public static Uint32 toUInt(long value) {
        return new Uint32(value);
    }

    public int intValue() {
        return (int) value;
    }

    public long longValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Uint32 && ((Uint32) o).value == value;
    }

    @Override
    public int hashCode() {
        // The high half is zero after masking, so the hash is just the low 32 bits.
        return (int) (value ^ (value >>> 32));
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
