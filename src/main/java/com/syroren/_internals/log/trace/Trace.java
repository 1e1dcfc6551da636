package com.syroren._internals.log.trace;

import java.util.Locale;

/**
 * Builds a log line: the method, an optional message and key=value pairs.
 */
public class Trace {
    private final StringBuilder text = new StringBuilder();

    private Trace(String method) {
        text.append(method);
    }

    public static Trace method(String method) {
        return new Trace(method);
    }

    /**
     * Plain text is appended as it is; it is used as a format only when arguments are given.
     */
    public Trace msg(String format, Object... args) {
        // For example, msg("100%") is kept verbatim. With arguments, a stray % in the format makes
        // String.format throw.
        text.append(" | ").append(args.length == 0 ? format : String.format(Locale.US, format, args));
        return this;
    }

    public Trace info(String key, Object value) {
        // A null value is appended as "null".
        text.append(", ").append(key).append("=").append(value);
        return this;
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
