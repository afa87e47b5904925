package com.ca.codesv.engine.filter.exception;

/**
 * A magic string refers to a value that the request does not hold.
 */
public class MagicStringException extends Exception {

    public MagicStringException(String message, Throwable cause) {
        super(message, cause);
    }
}
