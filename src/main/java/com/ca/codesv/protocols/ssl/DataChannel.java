package com.ca.codesv.protocols.ssl;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Queue of buffers written by the client and by the server side of an {@link SslServer}, in the
 * order they came. The status tells which side the last polled buffer came from. Not thread safe:
 * callers synchronize on the channel.
 */
class DataChannel {

    enum Status {
        FROM_CLIENT, FROM_SERVER
    }

    private final Queue<ByteBuffer> buffers = new ArrayDeque<>();
    private final Queue<Status> sources = new ArrayDeque<>();
    private Status status;

    void writeFromClient(ByteBuffer data) {
        buffers.add(data);
        sources.add(Status.FROM_CLIENT);
    }

    void writeFromServer(ByteBuffer data) {
        buffers.add(data);
        sources.add(Status.FROM_SERVER);
    }

    /**
     * @return the oldest buffer, or null when none waits
     */
    ByteBuffer poll() {
        ByteBuffer data = buffers.poll();
        status = data == null ? null : sources.poll();
        return data;
    }

    Status getStatus() {
        return status;
    }
}
