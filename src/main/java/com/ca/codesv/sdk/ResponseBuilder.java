package com.ca.codesv.sdk;

/**
 * Marker of the builders that a protocol uses to describe responses.
 */
public interface ResponseBuilder {
}
