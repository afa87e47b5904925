package com.ca.codesv.protocols.http.fluent;

/**
 * The result of a stored HTTP transaction.
 */
public interface HttpTransactionVerificationBuilder extends HttpTransactionReference {
}
