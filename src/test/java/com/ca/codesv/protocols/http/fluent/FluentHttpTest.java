/*
 * Exercises the fluent HTTP builders end to end. Each test registers request matchers and
 * responses through ApiWrapper on the rule's server, calls the server through Client and checks
 * which body came back. Most tests give the host a 404 default response through otherwise, so a
 * failed match shows up as the body no match. The tests cover matching on path parameters, query,
 * headers, cookies, basic auth, JSON path, XPath, regex and file contents, as well as request
 * parsers that feed magic strings. They also cover response headers, bodies, think time, matching
 * under concurrent calls, and the rule that verification needs a transaction reference.
 */
package com.ca.codesv.protocols.http.fluent;

import static com.ca.codesv.Client.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertTrue;

import com.ca.codesv.Client;
import com.ca.codesv.engine.junit4.VirtualServerRule;
import com.ca.codesv.protocols.http.fluent.impl.ApiWrapperImpl;
import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.function.Consumer;
import com.google.common.io.BaseEncoding;
import com.google.common.io.ByteStreams;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.hamcrest.Matchers;
import org.junit.Rule;
import org.junit.Test;

public class FluentHttpTest {

    @Rule
    public VirtualServerRule vs = new VirtualServerRule();

    private final ApiWrapper http = new ApiWrapperImpl(vs);

    private void otherwise(String host) {
        // Any request on the host that no transaction matches gets 404 with no match.
        http.createDefaultResponseBuilder("http://" + host).doReturn(http.createResponseBuilder(404).withStringBody("no match"));
    }

    private static String basic(String user, String password) {
        // Builds a Basic Authorization value by Base64-encoding user:password as UTF-8; for ann
        // and pw the encoded text is ann:pw.
        return "Basic " + BaseEncoding.base64().encode((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    private static String get(String url, String... headers) throws Exception {
        return call("GET", url, null, headers).body;
    }

    @Test
    public void requestMatchesUrlQueryHeaderCookieAuthAndPathParameter() throws Exception {
        otherwise("api.example.test");
        // All five conditions must hold together. Each no match call below breaks exactly one of
        // them.
        http.createRequestBuilder("GET", "http://api.example.test/users/{id}/orders")
                .matchesPathParameter("id", http.isEqualTo("7"))
                .matchesQuery("page", http.isEqualTo("2"))
                .matchesHeader("Accept", http.contains("json"))
                .matchesCookie("session", http.isEqualTo("abc"))
                .matchesBasicAuthorization(http.isEqualTo("ann"), http.isEqualTo("pw"))
                .doReturn(http.createResponseBuilder(200).withStringBody("orders"));
        String url = "http://api.example.test/users/7/orders?page=2";
        // The Cookie header holds two cookies, and matchesCookie picks session out of them.
        String[] headers = {"Accept", "application/json", "Cookie", "theme=dark; session=abc", "Authorization", basic("ann", "pw")};

        assertEquals("orders", get(url, headers));
        assertEquals("no match", get(url.replace("/7/", "/8/"), headers));
        assertEquals("no match", get(url.replace("page=2", "page=3"), headers));
        // Only Accept changes, to text/plain, which lacks json. Cookie and Authorization are kept
        // from headers[2] to headers[5].
        assertEquals("no match", get(url, "Accept", "text/plain", headers[2], headers[3], headers[4], headers[5]));
        assertEquals("no match", get(url, headers[0], headers[1], "Cookie", "session=xyz", headers[4], headers[5]));
        assertEquals("no match", get(url, headers[0], headers[1], headers[2], headers[3], "Authorization", basic("ann", "bad")));
        // Same URL and headers, but the method POST alone fails the match.
        assertEquals("no match", call("POST", url, "", headers).body);
    }

    @Test
    public void requestMatchesJsonPathAndXPath() throws Exception {
        otherwise("json.example.test");
        otherwise("xml.example.test");
        // The JSON path value is compared as a number here, so equalTo takes the int 2.
        http.createRequestBuilder("POST", "http://json.example.test/orders")
                .matchesBodyPayload(http.matchesJsonPath("$.qty", Matchers.equalTo(2)))
                .doReturn(http.createResponseBuilder(201).withStringBody("json"));
        // The XPath /order/item selects the text of the item element.
        http.createRequestBuilder("POST", "http://xml.example.test/orders")
                .matchesBodyPayload(http.matchesXPath("/order/item", http.isEqualTo("book")))
                .doReturn(http.createResponseBuilder(201).withStringBody("xml"));

        assertEquals("json", call("POST", "http://json.example.test/orders", "{\"qty\": 2}").body);
        assertEquals("no match", call("POST", "http://json.example.test/orders", "{\"qty\": 3}").body);
        assertEquals("xml", call("POST", "http://xml.example.test/orders", "<order><item>book</item></order>").body);
        assertEquals("no match", call("POST", "http://xml.example.test/orders", "<order><item>pen</item></order>").body);
    }

    @Test
    public void bodyConditionsOfOneTransactionLeaveTheOthersOfTheHostAlone() throws Exception {
        // Three transactions share one host, two with body conditions and one with none, and each
        // request must reach only its own transaction.
        http.createRequestBuilder("POST", "http://mix.example.test/json")
                .matchesBodyPayload(http.matchesJsonPath("$.a", Matchers.equalTo(1)))
                .doReturn(http.createResponseBuilder(200).withStringBody("json"));
        http.createRequestBuilder("GET", "http://mix.example.test/plain")
                .doReturn(http.createResponseBuilder(200).withStringBody("plain"));
        http.createRequestBuilder("POST", "http://mix.example.test/xml")
                .matchesBodyPayload(http.matchesXPath("/b", http.isEqualTo("2")))
                .doReturn(http.createResponseBuilder(200).withStringBody("xml"));

        assertEquals("json", call("POST", "http://mix.example.test/json", "{\"a\":1}").body);
        // The plain GET still matches even though the other transactions of the host check the
        // body.
        assertEquals("plain", get("http://mix.example.test/plain"));
        assertEquals("xml", call("POST", "http://mix.example.test/xml", "<b>2</b>").body);

        // requests that come at the same time are matched each on its own
        otherwise("mix.example.test");
        // 400 pairs of calls run on 8 threads, mixing a path that matches with one that only the
        // default answers. Each future must get its own answer.
        ExecutorService pool = Executors.newFixedThreadPool(8);
        List<Future<String>> plain = new ArrayList<>();
        List<Future<String>> other = new ArrayList<>();
        for (int i = 0; i < 400; i++) {
            plain.add(pool.submit(() -> get("http://mix.example.test/plain")));
            other.add(pool.submit(() -> get("http://mix.example.test/other")));
        }
        for (int i = 0; i < 400; i++) {
            // get rethrows any failure from the call's thread.
            assertEquals("plain", plain.get(i).get());
            assertEquals("no match", other.get(i).get());
        }
        pool.shutdown();
    }

    @Test
    public void requestParserAddsWhatTheResponseReads() throws Exception {
        // The parser runs on the request before the response is built. It stores the body length
        // in an attribute that ${attribute.len} reads, so abcd gives 4 bytes.
        http.createRequestBuilder("POST", "http://parse.example.test/b")
                .usingRequestParser(new Consumer<Request>() {
                    @Override
                    public void accept(Request r) {
                        r.getAttributes().put("len", Integer.toString(r.getBody().length));
                    }
                })
                .doReturn(http.createResponseBuilder(200).withStringBody("${attribute.len} bytes"));

        assertEquals("4 bytes", call("POST", "http://parse.example.test/b", "abcd").body);
        assertEquals("5 bytes", call("POST", "http://parse.example.test/b", "abcde").body);
    }

    @Test
    public void requestMatchesBodyAndFiles() throws Exception {
        otherwise("files.example.test");
        // matchesRegex must match the whole body, so hello world matches and bye world does not.
        http.createRequestBuilder("PUT", "http://files.example.test/text")
                .matchesBody(http.matchesRegex("hello .*"))
                .doReturn(http.createResponseBuilder(200).withStringBody("text"));
        // The expected header value and body are read from classpath files. The calls below match
        // only with X-Token secret-token and the pen order.
        http.createRequestBuilder("PUT", "http://files.example.test/file")
                .matchesHeaderFromFile("fluent/token.txt", "X-Token")
                .matchesBodyFromFile("fluent/order.json")
                .doReturn(http.createResponseBuilder(200).withStringBody("file"));

        assertEquals("text", call("PUT", "http://files.example.test/text", "hello world").body);
        assertEquals("no match", call("PUT", "http://files.example.test/text", "bye world").body);
        assertEquals("file", call("PUT", "http://files.example.test/file", "{\"item\": \"pen\"}", "X-Token", "secret-token").body);
        assertEquals("no match", call("PUT", "http://files.example.test/file", "{\"item\": \"pen\"}", "X-Token", "other").body);
        assertEquals("no match", call("PUT", "http://files.example.test/file", "{\"item\": \"ink\"}", "X-Token", "secret-token").body);
    }

    @Test
    public void responsesCarryStatusHeadersBodiesAndThinkTime() throws Exception {
        http.createRequestBuilder("GET", "http://out.example.test/xml")
                .doReturn(http.createResponseBuilder(202).withHeader("X-Tag", "a", "b").withXmlBody("<ok/>"));
        http.createRequestBuilder("GET", "http://out.example.test/bytes")
                .doReturn(http.createResponseBuilder(200).withBody(new byte[]{0, (byte) 255, 7}));
        http.createRequestBuilder("GET", "http://out.example.test/file")
                .doReturn(http.createResponseBuilder(200).withBodyFile("fluent/response.http").withThinkTime(300));

        Client xml = call("GET", "http://out.example.test/xml", null);
        assertEquals(202, xml.status);
        assertEquals("application/xml", xml.header("Content-Type"));
        assertThat(xml.connection.getHeaderFields().get("X-Tag"), Matchers.containsInAnyOrder("a", "b"));
        assertEquals("<ok/>", xml.body);

        // Read straight from the connection so the bytes 0, 255 and 7 are compared raw rather than
        // decoded as UTF-8 text the way Client does.
        HttpURLConnection bytes = (HttpURLConnection) new URL("http://out.example.test/bytes").openConnection();
        assertArrayEquals(new byte[]{0, (byte) 255, 7}, ByteStreams.toByteArray(bytes.getInputStream()));

        long start = System.currentTimeMillis();
        assertEquals("from file", get("http://out.example.test/file"));
        assertTrue(System.currentTimeMillis() - start >= 300);
    }

    @Test(expected = IllegalArgumentException.class)
    public void verificationNeedsATransactionReference() {
        // The cast selects the overload that takes a transaction reference, and a null reference
        // is rejected with IllegalArgumentException.
        http.createVerificationBuilder((HttpTransactionReference) null);
    }
}
