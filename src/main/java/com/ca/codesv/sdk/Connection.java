package com.ca.codesv.sdk;

/**
 * Identifies the endpoint that a connected server virtualizes.
 */
public interface Connection {
}
