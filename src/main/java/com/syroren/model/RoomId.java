/*
 * Identifies a room by the pair of its id and the region that serves it, as an immutable value
 * that can key a map. Equality compares both fields through the project's Objects.equals, and the
 * hash combines both fields.
 */
package com.syroren.model;

import com.syroren._internals.utility.Objects;

/**
 * A room: its id and the region (area) that serves it.
 */
public class RoomId {
    private final String id;
    private final String region;

    public RoomId(String id, String region) {
        this.id = id;
        this.region = region;
    }

    public String getId() {
        return id;
    }

    public String getRegion() {
        return region;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RoomId)) {
            return false;
        }
        RoomId other = (RoomId) o;
        return Objects.equals(id, other.id) && Objects.equals(region, other.region);
    }

    @Override
    public int hashCode() {
        // A null field counts as 0, so two RoomIds with both fields null hash to 0; the 31
        // multiplier makes ("a","b") and ("b","a") hash differently in general.
        return (id == null ? 0 : id.hashCode()) * 31 + (region == null ? 0 : region.hashCode());
    }

    @Override
    public String toString() {
        // Region comes first, so a room "offline" in region "cn" prints as RoomId{cn/offline}, the
        // form the member events' recorded strings compare against.
        return "RoomId{" + region + "/" + id + "}";
    }
}
