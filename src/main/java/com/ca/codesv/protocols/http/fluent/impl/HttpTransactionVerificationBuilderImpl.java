/*
 * Holds, unchanged, what a stored HTTP transaction was registered with: its server, HTTP method,
 * path, request matcher and virtual transaction builder. A later verification can use these to
 * find the requests that reached the transaction. Every field is final and set only by the
 * constructor, and the getters expose all of them except the transaction builder.
 */
package com.ca.codesv.protocols.http.fluent.impl;

import com.ca.codesv.api.ConnectedServer;
import com.ca.codesv.api.VirtualTransactionBuilder;
import com.ca.codesv.protocols.http.fluent.HttpTransactionVerificationBuilder;
import com.ca.codesv.protocols.http.fluent.RequestMessageMatcher;
import com.ca.codesv.sdk.GenericResponseBuilder;

/**
 * Refers to a stored HTTP transaction: its server, method, path and request matcher.
 */
public class HttpTransactionVerificationBuilderImpl implements HttpTransactionVerificationBuilder {

    private final ConnectedServer<GenericResponseBuilder> server;
    private final String method;
    private final String path;
    /**
     * Matcher that selected the transaction's requests; it also carries the parser to run on a
     * matched request.
     */
    private final RequestMessageMatcher requestMessageMatcher;
    private final VirtualTransactionBuilder<GenericResponseBuilder> transactionBuilder;

    public HttpTransactionVerificationBuilderImpl(ConnectedServer<GenericResponseBuilder> server, String method, String path,
                                                  RequestMessageMatcher requestMessageMatcher,
                                                  VirtualTransactionBuilder<GenericResponseBuilder> transactionBuilder) {
        this.server = server;
        this.method = method;
        this.path = path;
        this.requestMessageMatcher = requestMessageMatcher;
        this.transactionBuilder = transactionBuilder;
    }

    public ConnectedServer<GenericResponseBuilder> getServer() {
        return server;
    }

    public String getMethod() {
        return method;
    }

    public String getPath() {
        return path;
    }

    public RequestMessageMatcher getRequestMessageMatcher() {
        return requestMessageMatcher;
    }
}
