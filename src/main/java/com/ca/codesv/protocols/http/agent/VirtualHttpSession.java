/*
 * Bytes the client writes go into clientOutput, a ConsumableOutputStream whose consumer is this
 * session for plain HTTP or, for HTTPS, a consumer that hands whole TLS records to an SslServer
 * built with this session and the pipe's writer. addInput appends to pending and cuts off each
 * complete request with nextRequest, so a request split over several writes waits for its last
 * byte. Each request is wrapped in an HttpClientRequest; answers pass through send into
 * responseOutput and end in clientInput, the ClientPipe the client reads from, whose timeout
 * follows the socket's SO_TIMEOUT.
 */
package com.ca.codesv.protocols.http.agent;

import com.ca.codesv.protocols.http.HttpConnection;
import com.ca.codesv.protocols.http.HttpInterceptor;
import com.ca.codesv.protocols.ssl.SslServer;
import com.ca.codesv.sdk.ClientRequest;
import com.ca.codesv.sdk.RawBody;
import com.ca.codesv.sdk.RawRequest;
import com.ca.codesv.sdk.RawResponse;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.io.ByteStreams;
import com.google.common.primitives.Bytes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The in-process server side of one intercepted client socket. It parses the HTTP/1.1 requests
 * that the client writes (several on one kept-alive connection, bodies by Content-Length or
 * chunked) and hands each to the handler of the host's running interceptor; with HTTPS, the
 * client's bytes are first decrypted by an {@link SslServer}. A request that is not virtualized,
 * or that comes when the host is no longer intercepted, goes to the live host.
 */
class VirtualHttpSession implements OutputStreamConsumer {
    private static final Logger logger = LoggerFactory.getLogger(VirtualHttpSession.class);
    /**
     * CRLF ends a line; HEAD_END is the blank line that closes the header section.
     */
    private static final byte[] CRLF = {'\r', '\n'};
    private static final byte[] HEAD_END = {'\r', '\n', '\r', '\n'};
    /**
     * A TLS record starts with its type, version and a two-byte length.
     */
    private static final int RECORD_HEADER = 5;

    /**
     * Copied from the interceptor at connect time; each request looks the interceptor up again
     * with them.
     */
    private final String host;
    private final int port;
    private final boolean secure;
    /**
     * What the client reads from; the plain and the TLS paths both end by writing into its writer.
     */
    private final ClientPipe clientInput = new ClientPipe();
    private final OutputStream clientOutput;
    /**
     * The pipe's writer for plain HTTP, the SslServer's output stream for HTTPS.
     */
    private final OutputStream responseOutput;
    /**
     * Client bytes received but not yet part of a complete request; only addInput and nextRequest
     * change it, both under the session lock.
     */
    private byte[] pending = new byte[0];

    VirtualHttpSession(HttpInterceptor interceptor) throws IOException {
        host = interceptor.getHost();
        port = interceptor.getPort();
        HttpConnection.HttpsConfiguration https = interceptor.getHttpsConfiguration();
        secure = https != null;
        // Plain path: client bytes go straight to this session's addInput, answers straight into
        // the pipe.
        if (!secure) {
            clientOutput = new ConsumableOutputStream(this);
            responseOutput = clientInput.getWriter();
            return;
        }
        final SslServer sslServer;
        try {
            sslServer = new SslServer(https, clientInput.getWriter(), this);
            // Any failure to build or start the SSL server becomes an IOException, which the
            // socket's connect passes to its caller.
            sslServer.start();
        } catch (Exception e) {
            throw new IOException("Cannot start HTTPS for " + host + ":" + port, e);
        }
        responseOutput = sslServer.getOutputStream();
        clientOutput = new ConsumableOutputStream(new OutputStreamConsumer() {
            // TLS bytes received but not yet forming a whole record, carried across writes.
            private byte[] records = new byte[0];

            // hands the SSL server whole TLS records only
            public void addInput(ByteBuffer data) {
                records = Bytes.concat(records, toArray(data));
                int end = 0;
                // Walks record by record, leaving end at the boundary after the last complete one.
                // Example: a header whose length bytes are 0x00 0x10 gives next = 0 + 5 + 16 = 21;
                // with 30 bytes buffered, end becomes 21, and if the 9 bytes after it are no whole
                // record they stay in records.
                while (end + RECORD_HEADER <= records.length) {
                    // Bytes 3 and 4 of the header hold the record length, big-endian; the 0xff
                    // masks undo Java's signed bytes, so 0x90 counts as 144, not -112.
                    int next = end + RECORD_HEADER + ((records[end + 3] & 0xff) << 8 | records[end + 4] & 0xff);
                    if (next > records.length) {
                        break;
                    }
                    end = next;
                }
                // With no complete record yet, nothing goes to the SSL server.
                if (end > 0) {
                    sslServer.addClientInput(ByteBuffer.wrap(Arrays.copyOf(records, end)));
                    records = Arrays.copyOfRange(records, end, records.length);
                }
            }

            public void addInputEof() {
                sslServer.addClientInputEof();
            }
        });
    }

    InputStream getInputStream() {
        return clientInput;
    }

    OutputStream getOutputStream() {
        return clientOutput;
    }

    void setTimeout(int timeout) {
        clientInput.setTimeout(timeout);
    }

    void close() throws IOException {
        clientOutput.close();
        clientInput.close();
    }

    /**
     * Drains the buffer's remaining bytes, leaving its position at the limit.
     */
    private static byte[] toArray(ByteBuffer data) {
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        return bytes;
    }

    @Override
    public synchronized void addInput(ByteBuffer data) {
        pending = Bytes.concat(pending, toArray(data));
        RawRequest request;
        // Loops because one write can carry several pipelined requests; it stops at the first
        // incomplete one, whose bytes stay in pending.
        while ((request = nextRequest()) != null) {
            // Looked up again for each request, so one arriving after the interceptor stopped goes
            // live even if earlier ones on this connection were virtual.
            HttpInterceptor interceptor = HttpInterceptor.find(host, port);
            HttpClientRequest clientRequest = new HttpClientRequest(request);
            if (interceptor != null) {
                // Runs while this session's lock is held, so the next addInput call waits until
                // the handler returns.
                interceptor.getHandler().handleClientRequest(clientRequest);
            } else {
                clientRequest.responseNotVirtualized();
            }
        }
    }

    @Override
    public void addInputEof() {
    }

    /**
     * Takes the first complete request off the pending bytes.
     *
     * @return the request, or null while it is not complete
     */
    private RawRequest nextRequest() {
        // No blank line yet means the header section is still incomplete.
        int headEnd = indexOf(HEAD_END, 0);
        if (headEnd < 0) {
            return null;
        }
        // ISO-8859-1 maps each byte to one char, so the text matches the bytes one to one; the
        // first line is the request line, the rest are headers.
        String[] lines = new String(pending, 0, headEnd, StandardCharsets.ISO_8859_1).split("\r\n");
        ListMultimap<String, String> headers = ArrayListMultimap.create();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            // colon > 0 skips lines with no colon or an empty name; repeated names keep all their
            // values in order.
            if (colon > 0) {
                headers.put(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
            }
        }
        int position = headEnd + HEAD_END.length;
        byte[] payload;
        // Chunked framing wins over Content-Length when both are present; the test is a
        // case-insensitive substring, so a value such as "gzip, chunked" counts.
        if (header(headers, "Transfer-Encoding").toLowerCase(Locale.ROOT).contains("chunked")) {
            payload = new byte[0];
            int size;
            do {
                int lineEnd = indexOf(CRLF, position);
                if (lineEnd < 0) {
                    return null;
                }
                // The size is hex, with any ";" extension cut off, so "1a;name=x" gives 26; a
                // malformed size throws NumberFormatException out of addInput.
                size = Integer.parseInt(new String(pending, position, lineEnd - position, StandardCharsets.ISO_8859_1).split(";")[0].trim(), 16);
                position = lineEnd + CRLF.length;
                if (size > 0) {
                    // The chunk and its trailing CRLF must both be present; if not, pending is
                    // untouched and the whole request is parsed again from the start on the next
                    // write.
                    if (pending.length < position + size + CRLF.length) {
                        return null;
                    }
                    payload = Bytes.concat(payload, Arrays.copyOfRange(pending, position, position + size));
                    position += size + CRLF.length;
                }
            } while (size > 0);
            // the trailer section ends with an empty line
            int trailerEnd = indexOf(CRLF, position);
            // Skips non-empty trailer lines and stops when the CRLF found sits at position itself,
            // which is the empty closing line, or when none is found.
            while (trailerEnd > position) {
                position = trailerEnd + CRLF.length;
                trailerEnd = indexOf(CRLF, position);
            }
            if (trailerEnd < 0) {
                return null;
            }
            position = trailerEnd + CRLF.length;
        } else {
            String length = header(headers, "Content-Length");
            // A missing Content-Length means no body; a non-numeric value throws
            // NumberFormatException. Example: headers ending with the blank line at byte 100 put
            // position at 104, and with Content-Length 10 the request is complete once pending
            // holds 114 bytes.
            int size = length.isEmpty() ? 0 : Integer.parseInt(length);
            if (pending.length < position + size) {
                return null;
            }
            payload = Arrays.copyOfRange(pending, position, position + size);
            position += size;
        }
        RawRequest request = new RawRequest();
        // Only the method becomes the operation name; the full request line stays in the raw body,
        // where HttpRequestTransformer reads path and query.
        request.setOperationName(lines[0].split(" ")[0]);
        request.setMeta(headers);
        // The raw body keeps this request's exact bytes, framing included, and the payload holds
        // the body without chunk framing; the live path resends the raw bytes unchanged.
        request.setRawBody(new RawBody(Arrays.copyOf(pending, position), payload));
        // Bytes of a following request stay pending for the next loop round.
        pending = Arrays.copyOfRange(pending, position, pending.length);
        return request;
    }

    private static String header(ListMultimap<String, String> headers, String name) {
        // Case-insensitive lookup giving the first value of the first matching name, or "" when
        // absent, which the callers read as no such header.
        for (String key : headers.keySet()) {
            if (key.equalsIgnoreCase(name)) {
                return headers.get(key).get(0);
            }
        }
        return "";
    }

    /**
     * Plain scan of pending from the given index; the bound keeps the inner loop from reading past
     * the end, and -1 means not found.
     */
    private int indexOf(byte[] target, int from) {
        search:
        for (int i = from; i <= pending.length - target.length; i++) {
            for (int j = 0; j < target.length; j++) {
                if (pending[i + j] != target[j]) {
                    continue search;
                }
            }
            return i;
        }
        return -1;
    }

    /**
     * Synchronized so that writes from the handler and from live relay threads never interleave
     * within one call; the flush pushes each write out at once.
     */
    private synchronized void send(byte[] bytes) throws IOException {
        responseOutput.write(bytes);
        responseOutput.flush();
    }

    /**
     * One request of the client and the ways to answer it.
     */
    private class HttpClientRequest implements ClientRequest {
        private final RawRequest request;

        HttpClientRequest(RawRequest request) {
            this.request = request;
        }

        @Override
        public RawRequest getRequest() {
            return request;
        }

        @Override
        public boolean sendResponse(RawResponse rawResponse) {
            try {
                // The raw body is the full response, status line and headers included, as
                // HttpResponseTransformer builds it.
                send(rawResponse.getRawBody().getBody());
                return true;
            } catch (IOException e) {
                logger.error("Cannot send the response to the client.", e);
                return false;
            }
        }

        @Override
        public boolean sendException(Throwable throwable) {
            // Instead of a response, the client's reading side fails with this IOException; the
            // result is true in every case.
            clientInput.finish(new IOException("The virtual service failed: " + throwable, throwable));
            return true;
        }

        /**
         * Sends the request to the live host, and its reply to the client as it comes.
         */
        @Override
        public void responseNotVirtualized() {
            try {
                // A new live connection for each request, opened through a channel because new
                // Socket() would come back through the intercepting factory; an unknown host
                // surfaces as UnresolvedAddressException.
                Socket live = SocketChannel.open(new InetSocketAddress(host, port)).socket();
                if (secure) {
                    // The client's bytes arrive here already decrypted, so TLS is layered again
                    // over the channel socket; autoClose true closes the channel socket together
                    // with it.
                    live = ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(live, host, port, true);
                }
                live.getOutputStream().write(request.getRawBody().getBody());
                live.getOutputStream().flush();
                final Socket liveSocket = live;
                // Copies the live reply to the client as it arrives, without parsing it, until the
                // live host closes the connection.
                Thread relay = new Thread(new Runnable() {
                    public void run() {
                        try {
                            ByteStreams.copy(liveSocket.getInputStream(), new OutputStream() {
                                public void write(int b) throws IOException {
                                    send(new byte[]{(byte) b});
                                }

                                public void write(byte[] b, int off, int len) throws IOException {
                                    send(Arrays.copyOfRange(b, off, off + len));
                                }
                            });
                            liveSocket.close();
                        } catch (IOException e) {
                            logger.debug("Live connection to {}:{} ended.", host, port, e);
                        }
                    }
                }, "codesv-live-" + host + ":" + port);
                // Daemon, so a live connection left open does not keep the JVM running.
                relay.setDaemon(true);
                relay.start();
            } catch (IOException | UnresolvedAddressException e) {
                sendException(e);
            }
        }
    }
}
