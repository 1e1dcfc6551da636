/*
 * Holds a message's type, raw byte content and optional string extras; the fields are set only
 * through the constructors, since no setters exist.
 */
package com.syroren.model;

import java.util.Map;

public class Message {
    private String type;
    private byte[] content;
    /**
     * Stays null when the two-argument constructor is used, so readers of getExtras must handle
     * null.
     */
    private Map<String, String> extras;

    public Message(String type, byte[] content) {
        this.type = type;
        this.content = content;
    }

    public Message(String type, byte[] content, Map<String, String> extras) {
        this.type = type;
        this.content = content;
        this.extras = extras;
    }

    public String getType() {
        return type;
    }

    public byte[] getContent() {
        return content;
    }

    public Map<String, String> getExtras() {
        return extras;
    }
}
