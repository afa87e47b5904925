/*
 * Groups, for one protocol, its request and response transformers and an interceptor built per
 * connection, on top of ResponseBuilderProvider for builder type R.
 */
package com.ca.codesv.sdk;

/**
 * Protocol interface. Protocol provides the basic tools to
 * work with it's own type of request.
 * @param <T> A type of the Connection
 * @param <R> A type of the ResponseBuilder
 */
public interface Protocol<T extends Connection, R extends ResponseBuilder> extends ResponseBuilderProvider<R> {

    RequestTransformer getRequestTransformer();

    ResponseTransformer getResponseTransformer();

    /**
     * Typed on T, so each protocol accepts only its own connection type.
     */
    Interceptor getInterceptor(T connection);

}
