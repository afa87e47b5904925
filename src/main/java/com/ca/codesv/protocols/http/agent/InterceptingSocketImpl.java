/*
 * Replaces the JVM's client socket implementation so that sockets aimed at intercepted host and
 * port pairs are answered in-process. install sets the global SocketImplFactory once, and every
 * Socket created afterwards gets an instance of this class. connect decides per socket: when
 * HttpInterceptor.find returns an interceptor, a VirtualHttpSession supplies the streams and the
 * socket reports a loopback address under the requested name; otherwise a socket-channel socket
 * carries the traffic. Stream, close, shutdown and timeout calls go to whichever of the two fields
 * connect set, and server-side operations throw.
 */
package com.ca.codesv.protocols.http.agent;

import com.ca.codesv.protocols.http.HttpInterceptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;
import java.net.SocketImplFactory;
import java.nio.channels.SocketChannel;

/**
 * The client socket of this JVM once {@link #install()} ran: a socket that connects to a host and
 * port with a running {@link HttpInterceptor} is served in-process by a
 * {@link VirtualHttpSession}; any other socket connects to the network through a socket channel.
 */
public class InterceptingSocketImpl extends SocketImpl {

    /**
     * Guards install, because Socket.setSocketImplFactory throws when a factory is already set;
     * with the flag, repeated calls do nothing.
     */
    private static boolean installed;

    /**
     * connect sets exactly one of session and live; the stream methods dereference one of them, so
     * connect must run first.
     */
    private VirtualHttpSession session;
    private Socket live;
    /**
     * Last SO_TIMEOUT value, kept so that a timeout set before connect is applied to whichever
     * side connect creates.
     */
    private int timeout;

    /**
     * Makes every client socket created from now on an intercepting one; runs once per JVM.
     */
    public static synchronized void install() {
        if (!installed) {
            try {
                Socket.setSocketImplFactory(new SocketImplFactory() {
                    public SocketImpl createSocketImpl() {
                        return new InterceptingSocketImpl();
                    }
                });
            } catch (IOException e) {
                throw new IllegalStateException("Cannot intercept sockets: another socket factory is set.", e);
            }
            installed = true;
        }
    }

    /**
     * Nothing is allocated here; the session or live socket only comes into being in connect.
     */
    @Override
    protected void create(boolean stream) {
    }

    @Override
    protected void connect(String host, int port) throws IOException {
        // An unresolved address keeps the host name as given, so the interceptor lookup sees that
        // name and no DNS lookup happens first.
        connect(InetSocketAddress.createUnresolved(host, port), 0);
    }

    @Override
    protected void connect(InetAddress address, int port) throws IOException {
        connect(new InetSocketAddress(address, port), 0);
    }

    @Override
    protected void connect(SocketAddress address, int timeout) throws IOException {
        InetSocketAddress endpoint = (InetSocketAddress) address;
        // getHostString gives the host name without resolving it, which is the key the interceptor
        // lookup uses.
        HttpInterceptor interceptor = HttpInterceptor.find(endpoint.getHostString(), endpoint.getPort());
        // Fills the inherited port field, which Socket.getPort reports.
        port = endpoint.getPort();
        if (interceptor != null) {
            session = new VirtualHttpSession(interceptor);
            // this.timeout is the read timeout; the parameter of the same name is the connect
            // timeout and plays no part for an in-process session.
            session.setTimeout(this.timeout);
            // Pairs the requested name with the loopback address bytes, so Socket.getInetAddress
            // shows the caller's host name though nothing went over the network.
            this.address = InetAddress.getByAddress(endpoint.getHostString(), InetAddress.getLoopbackAddress().getAddress());
        } else {
            // A socket channel cannot connect to an unresolved address, so the name is resolved
            // here and DNS is consulted only for live sockets.
            if (endpoint.isUnresolved()) {
                endpoint = new InetSocketAddress(endpoint.getHostString(), endpoint.getPort());
            }
            // A channel-backed socket is used because new Socket() would come back through the
            // installed factory to this class.
            live = SocketChannel.open().socket();
            live.setSoTimeout(this.timeout);
            // Here the connect timeout parameter applies; 0 means wait without limit.
            live.connect(endpoint, timeout);
            this.address = live.getInetAddress();
        }
    }

    @Override
    protected void bind(InetAddress host, int port) throws IOException {
        // Only client sockets are handled; bind, listen and accept fail with SocketException.
        throw new SocketException("Binding is not supported");
    }

    @Override
    protected void listen(int backlog) throws IOException {
        throw new SocketException("Listening is not supported");
    }

    @Override
    protected void accept(SocketImpl s) throws IOException {
        throw new SocketException("Accepting is not supported");
    }

    @Override
    protected InputStream getInputStream() throws IOException {
        return session != null ? session.getInputStream() : live.getInputStream();
    }

    @Override
    protected OutputStream getOutputStream() throws IOException {
        return session != null ? session.getOutputStream() : live.getOutputStream();
    }

    @Override
    protected int available() throws IOException {
        // Goes through the chosen input stream, so the connect-before-use rule holds here too.
        return getInputStream().available();
    }

    @Override
    protected void close() throws IOException {
        // A socket that never connected has neither field set and closes without effect.
        if (session != null) {
            session.close();
        } else if (live != null) {
            live.close();
        }
    }

    @Override
    protected void shutdownInput() throws IOException {
        // Half-close reaches live sockets only; on a virtual session it is ignored and both
        // directions stay open.
        if (live != null) {
            live.shutdownInput();
        }
    }

    @Override
    protected void shutdownOutput() throws IOException {
        if (live != null) {
            live.shutdownOutput();
        }
    }

    @Override
    protected void sendUrgentData(int data) throws IOException {
        throw new SocketException("Urgent data is not supported");
    }

    @Override
    public void setOption(int optID, Object value) throws SocketException {
        // Only SO_TIMEOUT is stored; every other option is accepted and dropped without error.
        if (optID == SO_TIMEOUT) {
            // The boxed Integer is applied to the session or live socket if connect already ran,
            // otherwise it waits in the field until connect.
            timeout = (Integer) value;
            if (session != null) {
                session.setTimeout(timeout);
            } else if (live != null) {
                live.setSoTimeout(timeout);
            }
        }
    }

    @Override
    public Object getOption(int optID) throws SocketException {
        if (optID == SO_TIMEOUT) {
            return timeout;
        }
        // Fixed answers for the rest: -1 for SO_LINGER, which Socket.getSoLinger reports as
        // disabled, and Boolean.FALSE for any other option.
        return optID == SO_LINGER ? -1 : Boolean.FALSE;
    }
}
