/*
 * Each reader pops a uint32 count, then that many items, and adds them to the caller's collection
 * without clearing it. When a key repeats, a map keeps the last value read.
 */
package com.syroren._internals.yyp.packet;

import java.util.Collection;
import java.util.Map;

/**
 * Reads the containers that MarshalContainer writes, adding the items to the given collection.
 */
public class UnmarshalContainer {

    public static void unmarshalMapStringString(Unpack p, Map<String, String> map) {
        long count = p.popUint32().longValue();
        // The count is read unsigned, up to 4294967295. A truncated buffer ends the loop with
        // Unpack's underflow exception.
        for (long i = 0; i < count; i++) {
            // The key is popped before its value, which is the order they appear on the wire.
            String key = p.popString();
            map.put(key, p.popString());
        }
    }

    public static void unmarshalMapStringUint32(Unpack p, Map<String, Uint32> map) {
        long count = p.popUint32().longValue();
        for (long i = 0; i < count; i++) {
            String key = p.popString();
            map.put(key, p.popUint32());
        }
    }

    public static void unmarshalColUint64(Unpack p, Collection<Uint64> collection) {
        long count = p.popUint32().longValue();
        for (long i = 0; i < count; i++) {
            collection.add(p.popUint64());
        }
    }
}
