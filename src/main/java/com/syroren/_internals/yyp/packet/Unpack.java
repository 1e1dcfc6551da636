/*
 * Wraps the given array and reads through one cursor. Each pop advances the cursor, so reads must
 * follow the order in which marshall wrote the fields.
 */
package com.syroren._internals.yyp.packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

/**
 * Reads what Pack writes, in the same little-endian layout. Reading past the end throws
 * BufferUnderflowException.
 */
public class Unpack {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private final ByteBuffer buffer;

    public Unpack(byte[] data) {
        buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * The signed int that is read is masked back into the unsigned range by Uint32.
     */
    public Uint32 popUint32() {
        return new Uint32(buffer.getInt());
    }

    public Uint64 popUint64() {
        return new Uint64(buffer.getLong());
    }

    public boolean popBoolean() {
        return buffer.get() != 0;
    }

    public String popString() {
        // The mask turns a short such as -1 back into 65535, so lengths above 32767 read
        // correctly.
        byte[] bytes = new byte[buffer.getShort() & 0xFFFF];
        buffer.get(bytes);
        return new String(bytes, UTF8);
    }

    public byte[] popString32() {
        // The length is read as a signed int and used as the array size as it stands.
        byte[] bytes = new byte[buffer.getInt()];
        buffer.get(bytes);
        return bytes;
    }
}
