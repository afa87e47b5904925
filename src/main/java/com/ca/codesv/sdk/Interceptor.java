package com.ca.codesv.sdk;

/**
 * Catches the client's requests for one connection.
 */
public interface Interceptor {

    void startInterception(ClientRequestHandler handler);

    void stopInterception();
}
