package com.ca.codesv.engine.transaction;

/**
 * A repository transaction could not be found or invoked.
 */
public class TransactionException extends RuntimeException {

    public TransactionException(String message, Throwable cause) {
        super(message, cause);
    }
}
