package com.ca.codesv.protocols.http.fluent;

/**
 * A parsed HTTP body.
 */
public interface HttpPayload {
}
