package com.dortevik.office.network.exceptions;

/**
 * Subtype of NetworkException, so NetworkException catch clauses also handle it.
 */
public class Network500Exception extends NetworkException {
    /**
     * Constructs a <code>Network500Exception</code> with the
     * specified detail message.
     *
     * @param s the detail message.
     */
    public Network500Exception(String s) {
        super(s);
    }
}
