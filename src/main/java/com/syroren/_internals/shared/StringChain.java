package com.syroren._internals.shared;

/**
 * Joins key=value pairs into one line. Pairs with a null value are left out unless
 * acceptNullElements was called.
 */
public class StringChain {
    private final StringBuilder text = new StringBuilder();
    private boolean acceptNull = false;

    public StringChain acceptNullElements() {
        acceptNull = true;
        return this;
    }

    /**
     * Example: add("a", 1).add("b", null).add("c", 2) gives "a=1, c=2"; after acceptNullElements
     * it gives "a=1, b=null, c=2".
     */
    public StringChain add(String key, Object value) {
        if (value == null && !acceptNull) {
            return this;
        }
        if (text.length() > 0) {
            text.append(", ");
        }
        text.append(key).append("=").append(value);
        return this;
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
