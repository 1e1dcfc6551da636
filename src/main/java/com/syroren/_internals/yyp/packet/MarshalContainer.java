package com.syroren._internals.yyp.packet;

import java.util.Map;
import java.util.Set;

/**
 * Containers on the wire: a uint32 count, then the items (a map writes each key, then its value).
 */
public class MarshalContainer {

    public static void marshalMapStringString(Pack p, Map<String, String> map) {
        // The count comes first so the reader knows how many items follow; no key, value or item
        // may be null.
        p.push(Uint32.toUInt(map.size()));
        for (Map.Entry<String, String> entry : map.entrySet()) {
            p.push(entry.getKey()).push(entry.getValue());
        }
    }

    public static void marshalSetString(Pack p, Set<String> set) {
        p.push(Uint32.toUInt(set.size()));
        for (String item : set) {
            p.push(item);
        }
    }
}
