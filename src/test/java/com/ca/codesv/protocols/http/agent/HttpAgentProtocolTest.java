/*
 * Checks that HTTP calls made in the test's own process reach the virtual server the rule starts.
 * This holds for plain HttpURLConnection, HttpsURLConnection and a raw Socket, including made-up
 * example.test hosts. Matched GET and POST requests get their virtual responses, and a default
 * response covers a whole host and port. HTTPS is served with a keystore. Requests no transaction
 * matches go on to a real local server. A chunked request and a second request on the same socket
 * are each answered in order.
 */
package com.ca.codesv.protocols.http.agent;

import static com.ca.codesv.Client.call;
import static org.junit.Assert.assertEquals;

import com.ca.codesv.Client;
import com.ca.codesv.engine.junit4.VirtualServerRule;
import com.ca.codesv.protocols.http.HttpConnection;
import com.ca.codesv.protocols.http.fluent.ApiWrapper;
import com.ca.codesv.protocols.http.fluent.impl.ApiWrapperImpl;
import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Rule;
import org.junit.Test;

public class HttpAgentProtocolTest {

    /**
     * This keystore serves both as the virtual server's key store and as the client's trust store
     * in secureCall.
     */
    private static final String KEYSTORE = "src/test/resources/keystore.jks";

    @Rule
    public VirtualServerRule vs = new VirtualServerRule();

    private final ApiWrapper http = new ApiWrapperImpl(vs);

    @Test
    public void getAndPostGetTheirVirtualResponses() throws Exception {
        http.createRequestBuilder("GET", "http://shop.example.test/items")
                .doReturn(http.createResponseBuilder(200).withHeader("X-Shop", "virtual").withStringBody("items"));
        // The POST matches only when the item field of the JSON body equals book.
        http.createRequestBuilder("POST", "http://shop.example.test/orders")
                .matchesBodyPayload(http.matchesJsonPath("$.item", http.isEqualTo("book")))
                .doReturn(http.createResponseBuilder(201).withJsonBody("{\"id\":7}"));

        Client get = call("GET", "http://shop.example.test/items", null);
        assertEquals(200, get.status);
        assertEquals("virtual", get.header("X-Shop"));
        assertEquals("items", get.body);

        Client post = call("POST", "http://shop.example.test/orders", "{\"item\":\"book\"}", "Content-Type", "application/json");
        assertEquals(201, post.status);
        // withJsonBody sends Content-Type application/json.
        assertEquals("application/json", post.header("Content-Type"));
        assertEquals("{\"id\":7}", post.body);
    }

    @Test
    public void defaultResponseAnswersAnyPathOfItsHost() throws Exception {
        // The default response is bound to host and port and answers any method, path and query
        // there.
        http.createDefaultResponseBuilder("http://fallback.example.test:8081").doReturn(http.createResponseBuilder(503).withStringBody("down"));

        assertEquals("down", call("DELETE", "http://fallback.example.test:8081/any/path?x=1", null).body);
        assertEquals(503, call("GET", "http://fallback.example.test:8081/", null).status);
    }

    @Test
    public void httpsCallGetsVirtualResponse() throws Exception {
        // with no secure protocol given, the server takes the default one
        for (String protocol : new String[]{"TLS", ""}) {
            // Each pass registers the transaction again with a different protocol. The second pass
            // expects the second registration's body, so that registration is the one that
            // answers.
            http.createRequestBuilder("GET", "https://secure.example.test/account")
                    .usingHttps(HttpConnection.HttpsConfigurationBuilder.secureProtocol(protocol)
                            .keystorePath(KEYSTORE).keystorePassword("changeit").keyPassword("changeit"))
                    .doReturn(http.createResponseBuilder(200).withStringBody("secret " + protocol));
            Client client = secureCall();
            assertEquals(200, client.status);
            assertEquals("secret " + protocol, client.body);
        }
    }

    private Client secureCall() throws Exception {
        // The client trusts the certificates from the same keystore the virtual server presents,
        // so the server's certificate validates during the handshake.
        KeyStore trusted = KeyStore.getInstance("JKS");
        trusted.load(new FileInputStream(KEYSTORE), "changeit".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        // No real server exists for this host, so the virtual server answers.
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://secure.example.test/account").openConnection();
        connection.setSSLSocketFactory(context.getSocketFactory());
        return Client.call(connection, "GET", null);
    }

    @Test
    public void unmatchedRequestGetsLiveReply() throws Exception {
        // Binding to port 0 on the loopback address lets the system pick a free port.
        HttpServer live = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        live.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // The reply echoes the request path, so a live answer can be told from a virtual
                // one by its text.
                byte[] body = ("live " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        live.start();
        try {
            String url = "http://localhost:" + live.getAddress().getPort();
            http.createRequestBuilder("GET", url + "/virtual").doReturn(http.createResponseBuilder(200).withStringBody("virtual"));

            assertEquals("virtual", call("GET", url + "/virtual", null).body);
            // No transaction matches /other, so the request reaches the live server.
            assertEquals("live /other", call("GET", url + "/other", null).body);
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges.
            live.stop(0);
        }
    }

    @Test
    public void chunkedBodyAndTwoRequestsOnOneConnection() throws Exception {
        // The body matcher sees the decoded body, so the chunked form and the Content-Length form
        // both equal hello world.
        http.createRequestBuilder("POST", "http://raw.example.test/echo")
                .matchesBody(http.isEqualTo("hello world"))
                .doReturn(http.createResponseBuilder(200).withStringBody("got it"));

        try (Socket socket = new Socket("raw.example.test", 80)) {
            OutputStream out = socket.getOutputStream();
            // Both requests are written at once. The first sends chunks of 5 and 6 bytes that join
            // to hello world, ended by a zero-size chunk. The second sends the same 11 bytes with
            // Content-Length.
            out.write(("POST /echo HTTP/1.1\r\nHost: raw.example.test\r\nTransfer-Encoding: chunked\r\n\r\n"
                    + "5\r\nhello\r\n6\r\n world\r\n0\r\n\r\n"
                    + "POST /echo HTTP/1.1\r\nHost: raw.example.test\r\nContent-Length: 11\r\n\r\nhello world").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            InputStream in = socket.getInputStream();
            // The status line ends with a space because no reason phrase is sent. Content-Length 6
            // is the length of got it.
            String expected = "HTTP/1.1 200 \r\nContent-Type: text/plain; charset=UTF-8\r\nContent-Length: 6\r\n\r\ngot it";
            byte[] both = new byte[expected.length() * 2];
            // readFully blocks until exactly two responses' worth of bytes have arrived, and
            // throws EOFException if the socket closes first.
            ByteStreams.readFully(in, both);
            assertEquals(expected + expected, new String(both, StandardCharsets.ISO_8859_1));
        }
    }
}
