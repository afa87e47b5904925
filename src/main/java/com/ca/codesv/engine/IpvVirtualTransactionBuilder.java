/*
 * Builds one VirtualTransaction around a request matcher. Parsers are added to its request. Each
 * withResponse builds a Response through the protocol's ResponseBuilderProvider and appends it.
 * The first withResponse hands the transaction to the store, and later calls keep changing that
 * same stored object.
 */
package com.ca.codesv.engine;

import com.ca.codesv.api.ConnectedServer;
import com.ca.codesv.api.VirtualTransactionBuilder;
import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.Response;
import com.ca.codesv.sdk.ResponseBuilder;
import com.ca.codesv.sdk.ResponseBuilderProvider;
import com.ca.codesv.sdk.function.Consumer;
import org.hamcrest.Matcher;

/**
 * Builds one virtual transaction and stores it when its first response is given.
 */
class IpvVirtualTransactionBuilder<R extends ResponseBuilder> implements VirtualTransactionBuilder<R> {

    private final ConnectedServer<R> server;
    private final ResponseBuilderProvider<R> provider;
    private final VirtualTransactionStoreDelegate store;
    private final VirtualTransaction txn;
    /**
     * Ensures the transaction is added to the store once, even with several responses.
     */
    private boolean stored;

    IpvVirtualTransactionBuilder(ConnectedServer<R> server, Matcher<Request> matcher,
                                 ResponseBuilderProvider<R> provider, VirtualTransactionStoreDelegate store) {
        this.server = server;
        this.provider = provider;
        this.store = store;
        this.txn = new VirtualTransaction(new VirtualRequest(matcher));
    }

    @Override
    public VirtualTransactionBuilder<R> usingRequestParser(Consumer<Request> parser) {
        // A parser added after withResponse still takes effect, because the store holds this same
        // transaction object.
        txn.getRequest().addRequestParser(parser);
        return this;
    }

    @Override
    public synchronized VirtualTransactionBuilder<R> withResponse(Consumer<R> response) {
        Response rsp = new Response();
        // The caller's consumer fills rsp through the builder the provider creates for it.
        response.accept(provider.createResponseBuilder(rsp));
        txn.addResponse(rsp);
        // Two withResponse calls give one stored transaction with two responses, in call order.
        if (!stored) {
            stored = true;
            store.addVirtualTransaction(txn);
        }
        return this;
    }
}
