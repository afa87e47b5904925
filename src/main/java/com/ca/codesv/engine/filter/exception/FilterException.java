package com.ca.codesv.engine.filter.exception;

/**
 * A filter could not rewrite a response.
 */
public class FilterException extends RuntimeException {

    public FilterException(String message, Throwable cause) {
        super(message, cause);
    }
}
