package com.ca.codesv.protocols.http.exception;

/**
 * Thrown when an HTTP body cannot be parsed.
 */
public class PayloadParsingException extends Exception {

    public PayloadParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
