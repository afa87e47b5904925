/*
 * Makes real HTTP calls against a VirtualServerRule to check the response filters. Magic strings
 * fill ${...} placeholders from the request, and magic dates shift a date taken from the request.
 * Both can be turned off per response, and a placeholder with no request value makes the call
 * fail. The file also checks that setting the codesv.export system property writes request and
 * response files for each call. It then checks that exporters created on many threads at once each
 * produce a separate file.
 */
package com.ca.codesv.engine.filter;

import static com.ca.codesv.Client.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ca.codesv.engine.RrPairsExporter;
import com.ca.codesv.engine.junit4.VirtualServerRule;
import com.ca.codesv.protocols.http.fluent.ApiWrapper;
import com.ca.codesv.protocols.http.fluent.impl.ApiWrapperImpl;
import com.ca.codesv.sdk.RawBody;
import com.ca.codesv.sdk.RawRequest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MagicFiltersTest {

    /**
     * ${argument.name} reads a query argument and ${operation} reads the method and path.
     * ${argument.day:ISO_DATE:1d:ISO_DATE} parses day as an ISO date, adds one day and writes the
     * result back as an ISO date, so the last day of a month becomes the first of the next.
     */
    private static final String BODY = "Hello ${argument.name} from ${operation}, due ${argument.day:ISO_DATE:1d:ISO_DATE}";

    @Rule
    public VirtualServerRule vs = new VirtualServerRule();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final ApiWrapper http = new ApiWrapperImpl(vs);

    @Test
    public void magicStringsAndDatesFillTheResponseFromTheRequest() throws Exception {
        http.createRequestBuilder("GET", "http://magic.example.test/greet")
                .doReturn(http.createResponseBuilder(200).withStringBody(BODY));

        // Ann comes from the query string, and the operation is rendered as method and path
        // without the query.
        assertEquals("Hello Ann from GET /greet, due 2026-02-01",
                call("GET", "http://magic.example.test/greet?name=Ann&day=2026-01-31", null).body);
    }

    @Test
    public void disabledFiltersLeaveTheBodyAsWritten() throws Exception {
        http.createRequestBuilder("GET", "http://magic.example.test/plain")
                .doReturn(http.createResponseBuilder(200).withStringBody(BODY).disableMagicStrings().disableMagicDates());

        // With both filters turned off, the placeholders come back as literal text.
        assertEquals(BODY, call("GET", "http://magic.example.test/plain?name=Ann&day=2026-01-31", null).body);
    }

    @Test
    public void missingRequestValueFailsTheCall() throws Exception {
        http.createRequestBuilder("GET", "http://magic.example.test/broken")
                .doReturn(http.createResponseBuilder(200).withStringBody("Hello ${argument.name}"));
        try {
            // The request has no name argument, so the filter fails and the client sees an
            // IOException whose message names FilterException.
            call("GET", "http://magic.example.test/broken", null);
            fail("expected the call to fail");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("FilterException"));
        }
    }

    @Test
    public void exportWritesRequestAndResponseFiles() throws Exception {
        File export = new File(folder.getRoot(), "pairs");
        // The property is set before the calls and cleared in finally, so tests that run later do
        // not export.
        System.setProperty("codesv.export", export.getPath());
        try {
            http.createRequestBuilder("POST", "http://export.example.test/save")
                    .doReturn(http.createResponseBuilder(200).withStringBody("saved"));
            call("POST", "http://export.example.test/save", "one");
            call("POST", "http://export.example.test/save", "two");
            String[] files = export.list();
            Arrays.sort(files);
            // Two calls give four files, one request file and one response file per call. Sorted,
            // the first call's files come first: POST, a number, then req or rsp0.
            assertEquals(4, files.length);
            assertTrue(files[0], files[0].matches("POST-\\d+-req\\.txt"));
            assertTrue(files[1], files[1].matches("POST-\\d+-rsp0\\.txt"));

            // requests that come at the same time each get their own number
            RawRequest request = new RawRequest();
            request.setOperationName("PUT");
            request.setRawBody(new RawBody(new byte[0], new byte[0]));
            // Eight threads each create 500 exporters for the same PUT request, and each one adds
            // a file. The total only comes to 4 + 8 * 500 if no two exporters get the same number.
            ExecutorService pool = Executors.newFixedThreadPool(8);
            List<Future<?>> exporters = new ArrayList<>();
            for (int i = 0; i < 8; i++) {
                exporters.add(pool.submit(() -> {
                    for (int n = 0; n < 500; n++) {
                        new RrPairsExporter(request);
                    }
                }));
            }
            for (Future<?> exporter : exporters) {
                // get rethrows any exception thrown on an exporter thread, which fails the test.
                exporter.get();
            }
            pool.shutdown();
            assertEquals(4 + 8 * 500, export.list().length);
        } finally {
            System.clearProperty("codesv.export");
        }
    }
}
