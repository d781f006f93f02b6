package com.dortevik.office.network.exceptions;

/**
 * Checked base of the numbered network exceptions. It carries only a detail message.
 */
public class NetworkException extends Exception {

    /**
     * Constructs a <code>NetworkException</code> with the
     * specified detail message.
     *
     * @param s the detail message.
     */
    public NetworkException(String s) {
        super(s);
    }
}
