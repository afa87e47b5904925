package com.ca.codesv.protocols.http.fluent;

import com.ca.codesv.protocols.http.HttpConnection;

/**
 * Describes an HTTP transaction: its request conditions and its response.
 */
public interface HttpTransactionBuilder extends HttpResponseBuilder {

    HttpTransactionBuilder usingHttps(HttpConnection.HttpsConfigurationBuilder configurationBuilder);
}
