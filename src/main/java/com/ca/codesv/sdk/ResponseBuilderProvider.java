package com.ca.codesv.sdk;

/**
 * Creates the response builder of a protocol.
 */
public interface ResponseBuilderProvider<R extends ResponseBuilder> {

    R createResponseBuilder(Response response);
}
