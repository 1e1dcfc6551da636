package com.syroren;

public enum ErrorEnum {
    /**
     * The call needs a user, and nobody is open.
     */
    BAD_USER_ERROR(1001),
    /**
     * The channel is not bound, or its connection was lost before the reply came.
     */
    NETWORK_ERROR(2001);

    /**
     * The number that ends up in Error.code, alongside codes from server replies.
     */
    private final int code;

    ErrorEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
