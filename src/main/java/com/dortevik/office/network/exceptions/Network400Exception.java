package com.dortevik.office.network.exceptions;

/**
 * Subtype of NetworkException, so NetworkException catch clauses also handle it.
 */
public class Network400Exception extends NetworkException {
    /**
     * Constructs a <code>Network400Exception</code> with the
     * specified detail message.
     *
     * @param s the detail message.
     */
    public Network400Exception(String s) {
        super(s);
    }
}
