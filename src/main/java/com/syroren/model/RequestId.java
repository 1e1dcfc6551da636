package com.syroren.model;

/**
 * Names one call, so that a completion can be matched with it.
 */
public class RequestId {
    private final String id;

    public RequestId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        // The raw string as given, so a logged id reads exactly as it was built.
        return id;
    }
}
