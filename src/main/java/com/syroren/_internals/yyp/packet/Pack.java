/*
 * Writes values into a growing little-endian buffer. Push methods return this so calls chain.
 * toByteArray copies out the bytes written so far without resetting, so later pushes still append.
 */
package com.syroren._internals.yyp.packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

/**
 * Little-endian writer: uint32 takes 4 bytes, uint64 8, bool 1, a String a uint16 byte count and
 * its UTF-8 bytes, pushString32 a uint32 byte count and the bytes.
 */
public class Pack {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * The buffer starts at 256 bytes. Every replacement buffer must be set to little-endian again,
     * because allocate defaults to big-endian.
     */
    private ByteBuffer buffer = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);

    private void ensure(int more) {
        if (buffer.remaining() < more) {
            // Capacity at least doubles. For example, with 250 of 256 bytes used and 20 more
            // needed, max(512, 270) gives 512.
            ByteBuffer bigger = ByteBuffer.allocate(Math.max(buffer.capacity() * 2, buffer.position() + more))
                    .order(ByteOrder.LITTLE_ENDIAN);
            // flip sets the limit to the bytes written, so put copies only those and leaves the
            // new buffer's position right after them.
            buffer.flip();
            bigger.put(buffer);
            buffer = bigger;
        }
    }

    public Pack push(Uint32 value) {
        ensure(4);
        buffer.putInt(value.intValue());
        return this;
    }

    public Pack push(Uint64 value) {
        ensure(8);
        buffer.putLong(value.longValue());
        return this;
    }

    public Pack push(boolean value) {
        ensure(1);
        buffer.put((byte) (value ? 1 : 0));
        return this;
    }

    public Pack push(String value) {
        byte[] bytes = value.getBytes(UTF8);
        // The limit is on encoded UTF-8 bytes, not chars: 30000 chars of 3 bytes each make 90000
        // bytes and are rejected.
        if (bytes.length > 0xFFFF) {
            throw new IllegalArgumentException("string longer than 65535 bytes");
        }
        ensure(2 + bytes.length);
        // The cast keeps the low 16 bits, so lengths from 32768 to 65535 are stored as negative
        // shorts; Unpack masks them back.
        buffer.putShort((short) bytes.length);
        buffer.put(bytes);
        return this;
    }

    public Pack pushString32(byte[] bytes) {
        ensure(4 + bytes.length);
        buffer.putInt(bytes.length);
        buffer.put(bytes);
        return this;
    }

    public byte[] toByteArray() {
        byte[] out = new byte[buffer.position()];
        System.arraycopy(buffer.array(), 0, out, 0, out.length);
        return out;
    }
}
