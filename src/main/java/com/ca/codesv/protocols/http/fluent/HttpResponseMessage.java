package com.ca.codesv.protocols.http.fluent;

/**
 * A built HTTP response.
 */
public interface HttpResponseMessage {
}
