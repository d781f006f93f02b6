package com.dortevik.office.exceptions;

/**
 * This class used for emulate crash of app
 */

public class FakeTestException extends RuntimeException {
    /**
     * Unchecked, so it can be thrown from any code without a throws clause.
     */
    public FakeTestException() {
        super("Fake crash for testing");

    }
}
