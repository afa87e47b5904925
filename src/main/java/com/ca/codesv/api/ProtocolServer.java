package com.ca.codesv.api;

import com.ca.codesv.sdk.Connection;
import com.ca.codesv.sdk.ResponseBuilder;

/**
 * The virtual servers of one protocol.
 */
public interface ProtocolServer<T extends Connection, R extends ResponseBuilder> {

    ConnectedServer<R> withConnection(T connection);
}
