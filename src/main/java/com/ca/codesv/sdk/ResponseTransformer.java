package com.ca.codesv.sdk;

/**
 * Turns a {@link Response} into the raw form that the protocol sends.
 */
public interface ResponseTransformer {

    RawResponse transformResponse(Response response);
}
