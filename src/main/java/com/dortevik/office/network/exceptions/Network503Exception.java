package com.dortevik.office.network.exceptions;

/**
 * AccountService maps it to MAINTENANCE, so catch it before NetworkException.
 */
public class Network503Exception extends NetworkException {
    /**
     * Constructs a <code>Network503Exception</code> with the
     * specified detail message.
     *
     * @param s the detail message.
     */
    public Network503Exception(String s) {
        super(s);
    }
}
