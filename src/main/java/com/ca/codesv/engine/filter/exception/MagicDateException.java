package com.ca.codesv.engine.filter.exception;

/**
 * A magic date could not be read or computed.
 */
public class MagicDateException extends Exception {

    public MagicDateException(String message) {
        super(message);
    }

    public MagicDateException(String message, Throwable cause) {
        super(message, cause);
    }
}
