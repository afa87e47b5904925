/*
 * Builds one virtualized HTTP transaction. The constructor derives the path from the URL and seeds
 * a request message builder with the method and path; buildTransaction later binds a connection
 * for the URL to the shared protocol server, registers the request matcher with the response, and
 * returns a reference for verifying that transaction. usingHttps must be called before
 * buildTransaction to take effect, since the connection is created there.
 */
package com.ca.codesv.protocols.http.fluent.impl;

import com.ca.codesv.api.ConnectedServer;
import com.ca.codesv.api.ProtocolServer;
import com.ca.codesv.api.VirtualTransactionBuilder;
import com.ca.codesv.protocols.http.HttpConnection;
import com.ca.codesv.protocols.http.fluent.AbstractHttpTransactionBuilder;
import com.ca.codesv.protocols.http.fluent.HttpResponseMessage;
import com.ca.codesv.protocols.http.fluent.HttpTransactionBuilder;
import com.ca.codesv.protocols.http.fluent.HttpTransactionVerificationBuilder;
import com.ca.codesv.protocols.http.fluent.RequestMessageMatcher;
import com.ca.codesv.sdk.GenericResponseBuilder;

public class HttpTransactionBuilderImpl extends AbstractHttpTransactionBuilder {

    /**
     * Kept, with the method, for the verification reference, which reuses them to check requests
     * against this transaction.
     */
    private final String path;
    private final String method;
    private ProtocolServer<HttpConnection, GenericResponseBuilder> protocolServer;
    private String url;
    private HttpConnection.HttpsConfigurationBuilder httpsConfigurationBuilder;

    public HttpTransactionBuilderImpl(ApiWrapperImpl apiWrapper, ProtocolServer<HttpConnection, GenericResponseBuilder> protocolServer, String method, String url) {
        super(apiWrapper, new HttpRequestMessageBuilderImpl(apiWrapper, method, HttpFluentUtils.createPath(url)));
        this.method = method;
        this.path = HttpFluentUtils.createPath(url);
        this.protocolServer = protocolServer;
        this.url = url;
    }

    @Override
    protected HttpTransactionVerificationBuilder buildTransaction(RequestMessageMatcher requestMatcher, HttpResponseMessage responseMessage) {
        // Only HttpResponseMessageImpl is accepted here; any other HttpResponseMessage throws
        // ClassCastException.
        HttpResponseMessageImpl response = (HttpResponseMessageImpl) responseMessage;
        HttpConnection connection = HttpFluentUtils.createConnection(url);
        if (this.httpsConfigurationBuilder != null) {
            // useHttps returns the connection to use, so its result replaces the plain one.
            connection = connection.useHttps(this.httpsConfigurationBuilder);
        }

        ConnectedServer<GenericResponseBuilder> server = this.protocolServer.withConnection(connection);
        VirtualTransactionBuilder<GenericResponseBuilder> builder = server.virtualizeRequestsMatching(requestMatcher);

        // A parser is installed only when the matcher carries one; otherwise the builder is used
        // as returned.
        if (requestMatcher.getRequestParser() != null) {
            builder = builder.usingRequestParser(requestMatcher.getRequestParser());
        }
        builder.withResponse(response);
        // The reference keeps the same server and matcher, so ApiWrapperImpl can later build a
        // verification for exactly this transaction.
        return new HttpTransactionVerificationBuilderImpl(server, method, path, requestMatcher, builder);
    }

    @Override
    public HttpTransactionBuilder usingHttps(HttpConnection.HttpsConfigurationBuilder configurationBuilder) {
        this.httpsConfigurationBuilder = configurationBuilder;
        return this;
    }
}
