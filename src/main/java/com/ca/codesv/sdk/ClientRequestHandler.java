package com.ca.codesv.sdk;

/**
 * Receives the requests that an interceptor catches.
 */
public interface ClientRequestHandler {

    void handleClientRequest(ClientRequest clientRequest);
}
