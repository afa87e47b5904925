package com.ca.codesv.sdk;

/**
 * One intercepted request of a client, together with the ways to answer it.
 */
public interface ClientRequest {

    RawRequest getRequest();

    boolean sendResponse(RawResponse rawResponse);

    boolean sendException(Throwable throwable);

    void responseNotVirtualized();
}
