/*
 * Supplies the HTTP pieces that the SDK's Protocol interface asks for: one request transformer and
 * one response transformer, both shared by every call, a new HttpInterceptor for each connection,
 * and a GenericResponseBuilder wrapped around each response.
 */
package com.ca.codesv.protocols.http.agent;

import com.ca.codesv.protocols.http.HttpConnection;
import com.ca.codesv.protocols.http.HttpInterceptor;
import com.ca.codesv.sdk.GenericResponseBuilder;
import com.ca.codesv.sdk.Interceptor;
import com.ca.codesv.sdk.Protocol;
import com.ca.codesv.sdk.RequestTransformer;
import com.ca.codesv.sdk.Response;
import com.ca.codesv.sdk.ResponseTransformer;

/**
 * HTTP and HTTPS served in-process to the client sockets of this JVM.
 */
public class HttpAgentProtocol implements Protocol<HttpConnection, GenericResponseBuilder> {

    /**
     * The same instance is returned by every call; it keeps no fields, so sharing it across
     * requests carries no state between them.
     */
    private final RequestTransformer requestTransformer = new HttpRequestTransformer();
    private final ResponseTransformer responseTransformer = new HttpResponseTransformer();

    @Override
    public RequestTransformer getRequestTransformer() {
        return requestTransformer;
    }

    @Override
    public ResponseTransformer getResponseTransformer() {
        return responseTransformer;
    }

    @Override
    public Interceptor getInterceptor(HttpConnection connection) {
        // A new object each time, so two calls with one connection give two separate interceptors.
        return new HttpInterceptor(connection);
    }

    @Override
    public GenericResponseBuilder createResponseBuilder(Response response) {
        return new GenericResponseBuilder(response);
    }
}
