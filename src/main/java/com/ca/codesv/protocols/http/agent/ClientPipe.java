/*
 * In-memory pipe that intercepted client sockets read from. Writers append bytes through the
 * overridden PipedOutputStream into a shared buffer. Readers block in read until bytes arrive, the
 * stream is finished, or the timeout passes. One monitor guards the buffer, position and finish
 * state, and add and finish wake every waiting reader.
 */
package com.ca.codesv.protocols.http.agent;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * What an intercepted client socket reads: the bytes written to {@link #getWriter()} by any
 * thread, in order. A read waits at most the socket's timeout, when one is set.
 */
class ClientPipe extends InputStream {

    /**
     * Unread bytes run from position to the end, and add compacts the buffer so position returns
     * to 0.
     */
    private byte[] buffer = new byte[0];
    private int position;
    private boolean finished;
    private IOException failure;
    /**
     * Milliseconds, where 0 means wait without limit. It is volatile because it is set without the
     * lock.
     */
    private volatile int timeout;

    /**
     * Never connected to a PipedInputStream. Every write goes to add, and close finishes the pipe.
     */
    private final PipedOutputStream writer = new PipedOutputStream() {
        @Override
        public void write(int b) {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            add(b, off, len);
        }

        @Override
        public void close() {
            finish(null);
        }
    };

    PipedOutputStream getWriter() {
        return writer;
    }

    void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    private synchronized void add(byte[] b, int off, int len) {
        // Copies the unread tail into an array sized for it plus len. With buffer length 10,
        // position 6 and len 4, the new array has 8 bytes: the 4 unread ones at 0 to 3 and the new
        // ones at 4 to 7.
        byte[] grown = Arrays.copyOfRange(buffer, position, buffer.length + len);
        System.arraycopy(b, off, grown, buffer.length - position, len);
        buffer = grown;
        position = 0;
        notifyAll();
    }

    /**
     * Ends the stream: reads return what is left, then -1, or throw the failure if one is given.
     */
    synchronized void finish(IOException failure) {
        finished = true;
        this.failure = failure;
        notifyAll();
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        // Masks to 0 through 255 so a byte of 0xFF is not confused with -1, the end of stream.
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        // The deadline is fixed on entry, so early wake-ups do not lengthen the total wait.
        long deadline = System.currentTimeMillis() + timeout;
        while (position == buffer.length && !finished) {
            // wait(0) blocks until add or finish notifies.
            long wait = timeout == 0 ? 0 : deadline - System.currentTimeMillis();
            if (timeout != 0 && wait <= 0) {
                throw new SocketTimeoutException("Read timed out");
            }
            try {
                wait(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException(e);
            }
        }
        // Reached only when nothing is left, so buffered bytes are always delivered before the
        // failure or -1.
        if (position == buffer.length) {
            if (failure != null) {
                throw failure;
            }
            return -1;
        }
        // Returns fewer bytes than asked when fewer are buffered, and does not wait for more.
        int count = Math.min(len, buffer.length - position);
        System.arraycopy(buffer, position, b, off, count);
        position += count;
        return count;
    }

    @Override
    public synchronized int available() {
        return buffer.length - position;
    }

    @Override
    public void close() {
        finish(null);
    }
}
