package com.telmerex.wallet.model;

/**
 * Operations the server answers to NextOperation; the names are the ones sent on the wire.
 */
public enum Operation {
    SYNCHRONISE,
    EXCHANGE_SE_DATA,
    NOP;

    /**
     * The type is the wire string, so renaming a constant changes what is sent and matched.
     */
    public String getType() {
        return name();
    }
}
