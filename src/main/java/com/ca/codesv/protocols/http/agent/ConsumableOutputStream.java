package com.ca.codesv.protocols.http.agent;

import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Output stream that hands everything written to it to an {@link OutputStreamConsumer}, in
 * buffers of at most {@link #MAX_CHUNK} bytes; close signals the end of input.
 */
public class ConsumableOutputStream extends OutputStream {

    static final int MAX_CHUNK = 16384;

    private final OutputStreamConsumer consumer;
    private boolean closed;

    public ConsumableOutputStream(OutputStreamConsumer consumer) {
        this.consumer = consumer;
    }

    @Override
    public void write(int b) {
        write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) {
        for (int start = off; start < off + len; start += MAX_CHUNK) {
            int size = Math.min(MAX_CHUNK, off + len - start);
            ByteBuffer chunk = ByteBuffer.allocate(size);
            chunk.put(b, start, size);
            chunk.flip();
            consumer.addInput(chunk);
        }
    }

    @Override
    public synchronized void close() {
        if (!closed) {
            closed = true;
            consumer.addInputEof();
        }
    }
}
