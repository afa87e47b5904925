/*
 * Collects request conditions in an HttpRequestMessageBuilderImpl made for the given method and
 * path. On invoked, it builds one matcher from them and asks the server to check how many received
 * requests that matcher accepted against the count matcher.
 */
package com.ca.codesv.protocols.http.fluent.impl;

import com.ca.codesv.api.ConnectedServer;
import com.ca.codesv.protocols.http.fluent.AbstractHttpRequestVerificationBuilder;
import com.ca.codesv.protocols.http.fluent.ApiWrapper;
import com.ca.codesv.sdk.GenericResponseBuilder;
import com.ca.codesv.sdk.Request;

import org.hamcrest.Matcher;

/**
 * Registers, with a server, how often requests of a method and path that meet the added
 * conditions must come.
 */
public class HttpRequestVerificationBuilderImpl extends AbstractHttpRequestVerificationBuilder {

    private final ConnectedServer<GenericResponseBuilder> server;
    private final HttpRequestMessageBuilderImpl requestBuilder;

    public HttpRequestVerificationBuilderImpl(ApiWrapper apiWrapper, ConnectedServer<GenericResponseBuilder> server, String method, String path) {
        super(apiWrapper);
        this.server = server;
        this.requestBuilder = new HttpRequestMessageBuilderImpl(apiWrapper, method, path);
    }

    @Override
    public HttpRequestVerificationBuilderImpl matchesMessage(Matcher<Request> requestMessage) {
        requestBuilder.matchesMessage(requestMessage);
        return this;
    }

    @Override
    public void invoked(Matcher<Integer> countMatcher) {
        // The matcher is built at this call, so only conditions added before it count, and a later
        // call sees any conditions added since.
        server.verifyInvokedRequestMatching(requestBuilder.buildMatcherInternal()).invoked(countMatcher);
    }
}
