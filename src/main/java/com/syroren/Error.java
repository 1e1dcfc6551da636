package com.syroren;

/**
 * The failure a completion receives: a code and a description.
 */
public class Error {
    public final int code;
    public final String desc;

    public Error(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    /**
     * Takes the enum's code, for example 2001 for NETWORK_ERROR. Server reply codes come in
     * through the int constructor.
     */
    public Error(ErrorEnum error, String desc) {
        this(error.getCode(), desc);
    }

    @Override
    public String toString() {
        return "Error{code=" + code + ", desc='" + desc + "'}";
    }
}
