package com.dortevik.office.network.exceptions;

/**
 * Thrown by HttpRequest.execute when the connection reports an authentication challenge.
 */
public class Network401Exception extends NetworkException {
    /**
     * Constructs a <code>Network401Exception</code> with the
     * specified detail message.
     *
     * @param s the detail message.
     */
    public Network401Exception(String s) {
        super(s);
    }
}
