package com.dortevik.office.network.exceptions;

/**
 * Subtype of NetworkException, so NetworkException catch clauses also handle it.
 */
public class Network404Exception extends NetworkException {
    /**
     * Constructs a <code>Network404Exception</code> with the
     * specified detail message.
     *
     * @param s the detail message.
     */
    public Network404Exception(String s) {
        super(s);
    }
}
