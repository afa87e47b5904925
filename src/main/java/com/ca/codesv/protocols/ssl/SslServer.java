/*
 * Bridges a plaintext HTTP server side and an encrypted client side through an SSLEngine in server
 * mode, driven by one background thread. Client TLS bytes arrive through addClientInput, and
 * server plaintext through the stream from getOutputStream. Both are queued in a shared
 * DataChannel that also serves as the lock and wait monitor. Each pass of runSsl takes at most one
 * queued item, wraps server data and writes the records to the piped output stream, and unwraps
 * client records to hand plaintext to the input consumer. Construct first, which loads the
 * keystore and builds the context, then call start.
 */
package com.ca.codesv.protocols.ssl;

import com.ca.codesv.protocols.http.HttpConnection;
import com.ca.codesv.protocols.http.agent.ConsumableOutputStream;
import com.ca.codesv.protocols.http.agent.OutputStreamConsumer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SslServer class. Creates https server.
 */
public class SslServer {
    final static Logger logger = LoggerFactory.getLogger(SslServer.class);
    /**
     * serverOut holds server plaintext waiting for wrap; serverIn receives plaintext unwrapped
     * from client records.
     */
    private ByteBuffer serverIn, serverOut;
    /**
     * clientToServer holds client TLS bytes waiting for unwrap; serverToClient receives records
     * made by wrap before they are written out.
     */
    private ByteBuffer clientToServer, serverToClient;
    private PipedOutputStream serverToClientStream;
    private OutputStreamConsumer serverInputConsumer;
    private SSLContext sslContext;
    private SSLEngine sslEngine;
    /**
     * Handoff queue between the input methods and the SSL thread, and also the monitor that thread
     * waits on; every access is inside synchronized (dataChannels).
     */
    private final DataChannel dataChannels = new DataChannel();

    /**
     * Upper bound in milliseconds on each wait in processDataChannel, so an idle loop re-checks at
     * least every five seconds even without a notify.
     */
    private static long waitForInputTimeout = 5_000;

    private volatile boolean clientClosed;

    private volatile boolean serverClosed;

    /**
     * @param httpsConfiguration configuration for ssl.
     * @param serverToClientStream server output stream. to be used for communication over socket.
     * @param serverInputConsumer consumer for server input. to be used for communication over socket.
     * @throws Exception on creating ssl context.
     */
    public SslServer(HttpConnection.HttpsConfiguration httpsConfiguration, PipedOutputStream serverToClientStream, OutputStreamConsumer serverInputConsumer) throws Exception {
        this.serverToClientStream = serverToClientStream;
        this.serverInputConsumer = serverInputConsumer;
        // Built before the context because init needs them; a missing keystore file or a wrong
        // password throws out of this constructor.
        KeyManager[] keyManagers = createKeyManagers(httpsConfiguration);
        if (httpsConfiguration.getSecureProtocol() != null && !httpsConfiguration.getSecureProtocol().isEmpty()) {
            sslContext = SSLContext.getInstance(httpsConfiguration.getSecureProtocol());
        } else {
            sslContext = SSLContext.getInstance("TLS");
        }
        // Null trust managers make init use the installed default ones; the key managers supply
        // the server's key and certificate.
        sslContext.init(keyManagers, null, new SecureRandom());
    }

    /**
     * @return server output stream.
     */
    public OutputStream getOutputStream() {
        // The anonymous consumer routes each buffer it gets to addServerOutput, where it is queued
        // for wrap; end of input goes to addServerOutputEof, which closes the engine's outbound side
        // once all queued data is wrapped.
        return new ConsumableOutputStream(new OutputStreamConsumer() {
            public void addInput(ByteBuffer data) {
                addServerOutput(data);
            }

            public void addInputEof() {
                addServerOutputEof();
            }
        });
    }

    /**
     * Starts thread with ssl server.
     */
    public void start() throws Exception {
        // The loop runs on its own thread; any exception ends it and is only logged, so the caller
        // of start sees no error.
        new Thread(new Runnable() {
            public void run() {
                try {
                    runSsl();
                } catch (Exception e) {
                    logger.error("Error during running ssl.", e);
                }
            }
        }).start();
    }

    /**
     * Communication between client input stream and server.
     * @param input client input
     */
    public void addClientInput(ByteBuffer input) {
        // Writing and then calling notifyAll under the same monitor wakes a processDataChannel
        // call waiting on it; the data itself is taken in a later pass of runSsl.
        synchronized (dataChannels) {
            dataChannels.writeFromClient(input);
            dataChannels.notifyAll();
        }
    }

    /**
     * The client closed its side; ends the loop of runSsl.
     */
    public void addClientInputEof() {
        synchronized (dataChannels) {
            clientClosed = true;
            dataChannels.notifyAll();
        }
    }

    /**
     * Communication between client output stream and server.
     * @param input server input
     */
    public void addServerOutput(ByteBuffer input) {
        // Same handoff as addClientInput, but through writeFromServer, which processDataChannel
        // tells apart by the channel status and copies into serverOut.
        synchronized (dataChannels) {
            dataChannels.writeFromServer(input);
            dataChannels.notifyAll();
        }
    }

    /**
     * The server closed its side; once its data is wrapped, a close_notify ends the loop of runSsl.
     */
    public void addServerOutputEof() {
        synchronized (dataChannels) {
            serverClosed = true;
            dataChannels.notifyAll();
        }
    }

    /**
     * Runs the wrap and unwrap loop of the ssl engine.
     * @throws Exception on ssl or stream errors
     */
    private void runSsl() throws Exception {
        SSLEngineResult serverResult = null;
        // Both flags start true, so the first pass always runs; the loop stops only when the
        // latest wrap and the latest unwrap both made no progress outside a handshake (an unwrap
        // short of a whole record waits for more), when the client closed its side, or when the
        // close_notify has gone out.
        boolean isWrapResultValid = true;
        boolean isUnwrapResultValid = true;
        boolean waitForInput = false;

        setUpEngine();
        createBuffers();

            /*
             * Execute wrap and unwrap operations while they still have work to do.
             */
        while ((isWrapResultValid || isUnwrapResultValid) && !clientClosed && !sslEngine.isOutboundDone()) {

                /*
                 * Handle underflow of the previous result.
                 */
                if (serverResult != null && serverResult.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
                    resizeBufferUnderflow(serverToClient);
                }

                /*
                 * Read input data.
                 */
                processDataChannel(waitForInput);
                // Set right after reading, so the next pass waits for input unless this pass's
                // wrap or unwrap moves bytes; the first call passes false and never waits, so the
                // handshake starts at once.
                waitForInput = true;

                /*
                 * Server wrap
                 */
                serverResult = sslEngine.wrap(serverOut, serverToClient);
                // The wrap above encrypts pending server plaintext into serverToClient; while
                // handshaking it also emits handshake records when serverOut is empty.
                log("Wrap ", serverResult);
                isWrapResultValid = checkServerResult(serverResult);

                // Delegated tasks run right after wrap so the engine's handshake status has
                // advanced before the unwrap below.
                handleTasks();

                if (serverResult.bytesProduced() > 0 || serverResult.bytesConsumed() > 0) {
                    waitForInput = false;
                }

                /*
                 * Write data to output stream.
                 */
                serverToClient.flip();
                if (serverResult.bytesProduced() > 0 && serverToClient.remaining() > 0) {
                    // serverToClient is a direct buffer with no accessible array, so its bytes are
                    // copied into an exact-size heap buffer whose whole array() is written.
                    ByteBuffer bb = ByteBuffer.allocate(serverToClient.remaining());
                    bb.put(serverToClient);
                    serverToClientStream.write(bb.array());
                    logger.debug("Waiting for serverToClient write...");
                }
                // Cleared after each pass so the next wrap starts at position 0 with full
                // capacity.
                serverToClient.clear();

                /*
                 * Server unwrap
                 */
                if (clientToServer.hasRemaining()) {

                    // Runs only when client bytes are pending; otherwise isUnwrapResultValid keeps
                    // its last value, which can keep the loop alive while wrap makes no progress.
                    serverResult = sslEngine.unwrap(clientToServer, serverIn);

                    if (serverResult.bytesProduced() > 0 || serverResult.bytesConsumed() > 0) {
                        waitForInput = false;
                    }

                    /*
                    * Pass data to the server input consumer.
                    */
                    serverIn.flip();
                    if (serverResult.bytesProduced() > 0 && serverIn.remaining() > 0) {
                        // A fresh buffer goes to the consumer because serverIn is cleared and
                        // reused right after; the flip makes the copy readable from position 0.
                        ByteBuffer byteBufferHolder = ByteBuffer.allocate(serverIn.remaining());
                        byteBufferHolder.put(serverIn);
                        byteBufferHolder.flip();
                        serverInputConsumer.addInput(byteBufferHolder);
                        logger.debug("Waiting for serverInput addInput...");
                    }
                    serverIn.clear();

                    log("Unwrap", serverResult);
                    isUnwrapResultValid = serverResult.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW
                            || checkServerResult(serverResult);

                    handleTasks();
                }
            }
        // the reader of the piped stream sees its end
        sslEngine.closeOutbound();
        serverToClientStream.close();
    }

    /**
     * Creates the key managers where the private key is loaded from the JKS keystore of the https configuration.
     *
     * @param httpsConfiguration configuration with keystore path and passwords
     * @return The key managers used to encrypt data
     */
    private KeyManager[] createKeyManagers(HttpConnection.HttpsConfiguration httpsConfiguration) throws GeneralSecurityException, IOException {
        // The keystore type is fixed to JKS; the file stream is closed in finally even when load
        // fails.
        KeyStore keyStore = KeyStore.getInstance("JKS");
        InputStream keyStoreFile = new FileInputStream(httpsConfiguration.getKeystorePath());
        try {
            keyStore.load(keyStoreFile, httpsConfiguration.getKeystorePassword().toCharArray());
        } finally {
            if (keyStoreFile != null) {
                keyStoreFile.close();
            }
        }

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

        // The key password is read separately from the store password, so the two may differ.
        kmf.init(keyStore, httpsConfiguration.getKeyPassword().toCharArray());

        return kmf.getKeyManagers();
    }

    /**
     * Processes calls of addClientInput and addServerOutput. Processes data invoked by these methods to ssl buffers.
     *
     * @param waitForInput whether to wait for data when none is pending
     * @throws InterruptedException when interrupted while waiting
     */
    private void processDataChannel(boolean waitForInput) throws InterruptedException {
        // At most one item is taken per call and at most one timed wait happens. After a wait,
        // waitForInput turns false and the loop exits without polling again, so data that arrived
        // during the wait is taken on the next runSsl pass.
        ByteBuffer input = null;
        do {
            synchronized (dataChannels) {
                /*
                 * take pending data, or wait for it
                 */
                input = dataChannels.poll();
                if (input != null) {

                    // The status read after poll says which side the item came from. The item is
                    // appended to the bytes of serverOut or clientToServer not yet consumed.
                    if (dataChannels.getStatus() == DataChannel.Status.FROM_SERVER) {
                        serverOut = append(serverOut, input);
                    } else if (dataChannels.getStatus() == DataChannel.Status.FROM_CLIENT) {
                        clientToServer = append(clientToServer, input);
                    }
                    waitForInput = false;
                } else if (serverClosed && !serverOut.hasRemaining()) {
                    // all server data is wrapped: the next wrap makes the close_notify
                    sslEngine.closeOutbound();
                    waitForInput = false;
                } else if (waitForInput) {
                    logger.debug("Waiting for data.");
                    dataChannels.wait(waitForInputTimeout);
                    waitForInput = false;
                }
            }
        } while (waitForInput);
    }

    /**
     * Creates a buffer, ready to be read, with the remaining bytes of pending followed by input.
     */
    private static ByteBuffer append(ByteBuffer pending, ByteBuffer input) {
        ByteBuffer merged = ByteBuffer.allocate(pending.remaining() + input.remaining());
        merged.put(pending).put(input);
        merged.flip();
        return merged;
    }

    /**
     * Sets up the engine parameters and begin handshake.
     */
    private void setUpEngine() throws SSLException {
        // Server mode with no client authentication; beginHandshake only prepares the engine, and
        // the records themselves are exchanged by the wrap/unwrap loop.
        sslEngine = sslContext.createSSLEngine();
        sslEngine.setUseClientMode(false);
        sslEngine.setNeedClientAuth(false);
        sslEngine.beginHandshake();
    }

    /**
     * Creates the byte buffers consumed and produced by the engine.
     */
    private void createBuffers() {
        // serverOut and clientToServer start with zero capacity, so the first wrap carries no
        // application data and only drives the handshake; the two output buffers are the session
        // sizes times 1024.
        SSLSession session = sslEngine.getSession();
        serverIn = ByteBuffer.allocate(session.getApplicationBufferSize() * 1024);
        serverOut = ByteBuffer.allocate(0);
        clientToServer = ByteBuffer.allocateDirect(0);
        serverToClient = ByteBuffer.allocateDirect(session.getPacketBufferSize() * 1024);
    }

    /**
     * Creates a byte buffer with at least the packet buffer size of the session.
     */
    private ByteBuffer resizeNetworkBuffer(ByteBuffer buffer) {
        return resizeBuffer(buffer, sslEngine.getSession().getPacketBufferSize());
    }

    /**
     * Creates a byte buffer of the session size, or of double capacity if the buffer is already large enough.
     */
    private ByteBuffer resizeBuffer(ByteBuffer buffer, int sessionSize) {
        // Example: a session size of 17000 with capacity 4096 gives a new 17000-byte buffer, and
        // capacity 20000 gives 40000. The new buffer is empty; callers copy any contents.
        if (sessionSize > buffer.capacity()) {
            buffer = ByteBuffer.allocate(sessionSize);
        } else {
            buffer = ByteBuffer.allocate(buffer.capacity() * 2);
        }
        return buffer;
    }

    /**
     * If the result indicates that we have an underflow condition, then copy current
     * buffer to enlarged one which has a capacity being at least equals to the packet buffer size.
     */
    private ByteBuffer resizeBufferUnderflow(ByteBuffer buffer) {
        // The copy happens only when the packet size is at least the current limit; flip makes the
        // old contents readable before put moves them into the larger buffer.
        if (sslEngine.getSession().getPacketBufferSize() >= buffer.limit()) {
            ByteBuffer replaceBuffer = resizeNetworkBuffer(buffer);
            buffer.flip();
            replaceBuffer.put(buffer);
            return replaceBuffer;
        }
        return buffer;
    }

    /**
     * Returns false when the engine is not handshaking and the operation neither consumed nor produced bytes.
     */
    private boolean checkServerResult(SSLEngineResult serverResult) {
        // During a handshake, a result counts as progress even with zero bytes, which keeps runSsl
        // looping until the handshake settles.
        if (serverResult.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING &&
                serverResult.bytesProduced() == 0 && serverResult.bytesConsumed() == 0) {
            return false;
        }
        return true;
    }

    /**
     * Executes all the required tasks on the engine.
     */
    private void handleTasks() throws Exception {
        // Tasks run one after another on the SSL thread; if the engine still reports NEED_TASK
        // after the queue is drained, the exception ends runSsl.
        if (sslEngine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_TASK) {
            Runnable runnable;
            while ((runnable = sslEngine.getDelegatedTask()) != null) {
                runnable.run();
            }
            SSLEngineResult.HandshakeStatus hsStatus = sslEngine.getHandshakeStatus();
            if (hsStatus == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                throw new Exception("Handshake shouldn't need additional tasks");
            }
        }
    }

    private static void log(String text, SSLEngineResult result) {
        // Called at info level after every wrap and every unwrap, so each loop pass writes at
        // least one line.
        logger.info("{} : SSLEngine result: {}, Handshake status: {}. Bytes consumed/bytes produced: {}/{}", text, result.getStatus(), result.getHandshakeStatus(), result.bytesConsumed(), result.bytesProduced());
    }

}
