package com.ca.codesv.sdk;

/**
 * Turns the raw bytes of a request into a {@link Request}.
 */
public interface RequestTransformer {

    Request transform(RawRequest rawRequest);
}
