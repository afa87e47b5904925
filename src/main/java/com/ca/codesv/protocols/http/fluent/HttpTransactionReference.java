package com.ca.codesv.protocols.http.fluent;

/**
 * Refers to a stored HTTP transaction, for verifying it later.
 */
public interface HttpTransactionReference {
}
