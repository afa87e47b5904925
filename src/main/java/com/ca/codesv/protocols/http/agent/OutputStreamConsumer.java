package com.ca.codesv.protocols.http.agent;

import java.nio.ByteBuffer;

/**
 * Receives the bytes written to a {@link ConsumableOutputStream}.
 */
public interface OutputStreamConsumer {

    void addInput(ByteBuffer data);

    void addInputEof();
}
