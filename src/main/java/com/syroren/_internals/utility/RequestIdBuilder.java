/*
 * Each call returns a new random UUID as 36-character text.
 */
package com.syroren._internals.utility;

import java.util.UUID;

public class RequestIdBuilder {
    public static String generateRequestId() {
        return UUID.randomUUID().toString();
    }
}
