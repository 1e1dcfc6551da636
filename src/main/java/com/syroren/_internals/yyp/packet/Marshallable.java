package com.syroren._internals.yyp.packet;

/**
 * A YYP packet body: it writes its fields into a Pack and reads them back from an Unpack in the
 * same order.
 */
public interface Marshallable {
    int getUri();

    void marshall(Pack p);

    /**
     * Fills an existing instance in place; YYPRPC creates it empty first.
     */
    void unmarshall(Unpack p);
}
