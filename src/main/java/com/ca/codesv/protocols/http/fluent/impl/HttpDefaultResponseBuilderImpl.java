package com.ca.codesv.protocols.http.fluent.impl;

import com.ca.codesv.api.ConnectedServer;
import com.ca.codesv.protocols.http.fluent.HttpResponseBuilder;
import com.ca.codesv.protocols.http.fluent.HttpResponseMessageBuilder;
import com.ca.codesv.protocols.http.fluent.HttpTransactionVerificationBuilder;
import com.ca.codesv.sdk.GenericResponseBuilder;

/**
 * Gives the response to every request of a connection that no other transaction matches.
 */
public class HttpDefaultResponseBuilderImpl implements HttpResponseBuilder {

    private final ConnectedServer<GenericResponseBuilder> server;

    public HttpDefaultResponseBuilderImpl(ConnectedServer<GenericResponseBuilder> server) {
        this.server = server;
    }

    /**
     * @return null, since a default response is no transaction that can be verified
     */
    @Override
    public HttpTransactionVerificationBuilder doReturn(HttpResponseMessageBuilder responseMessageBuilder) {
        server.virtualizeAllRequests().withResponse((HttpResponseMessageImpl) ((HttpResponseMessageBuilderImpl) responseMessageBuilder).build());
        return null;
    }
}
