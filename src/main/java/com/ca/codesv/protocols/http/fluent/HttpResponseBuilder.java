/*
 * Finishes a default response definition by taking its response message.
 */
package com.ca.codesv.protocols.http.fluent;

/**
 * Gives a response.
 */
public interface HttpResponseBuilder {

    HttpTransactionVerificationBuilder doReturn(HttpResponseMessageBuilder responseMessageBuilder);
}
