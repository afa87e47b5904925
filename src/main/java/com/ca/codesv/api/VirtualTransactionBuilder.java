/*
 * Declares the fluent builder of a virtual transaction. Both methods return a builder, so request
 * parsers and responses can be chained in one expression.
 */
package com.ca.codesv.api;

import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.ResponseBuilder;
import com.ca.codesv.sdk.function.Consumer;

/**
 * Describes the responses of a virtual transaction.
 */
public interface VirtualTransactionBuilder<R extends ResponseBuilder> {

    VirtualTransactionBuilder<R> usingRequestParser(Consumer<Request> parser);

    VirtualTransactionBuilder<R> withResponse(Consumer<R> response);
}
