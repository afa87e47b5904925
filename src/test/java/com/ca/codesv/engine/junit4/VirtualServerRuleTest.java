/*
 * Drives VirtualServerRule by hand, calling before and after directly, to check that invocation
 * counts set through verification builders are enforced when the rule finishes. A met count passes
 * silently. An unmet count makes after throw an AssertionFailedError, and the server is stopped
 * even then.
 */
package com.ca.codesv.engine.junit4;

import static com.ca.codesv.Client.call;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ca.codesv.protocols.http.fluent.ApiWrapper;
import com.ca.codesv.protocols.http.fluent.HttpTransactionReference;
import com.ca.codesv.protocols.http.fluent.impl.ApiWrapperImpl;

import java.io.IOException;

import junit.framework.AssertionFailedError;

import org.junit.Test;

public class VirtualServerRuleTest {

    private static final String URL = "http://verify.example.test/ping";

    /**
     * Starts the rule, registers one transaction answering 204 and calls it twice, so every
     * verification in these tests sees two invocations.
     */
    private HttpTransactionReference callTwice(VirtualServerRule rule, ApiWrapper http) throws Throwable {
        rule.before();
        HttpTransactionReference ping = http.createRequestBuilder("GET", URL).doReturn(http.createResponseBuilder(204));
        call("GET", URL, null);
        call("GET", URL, null);
        return ping;
    }

    @Test
    public void metCountPasses() throws Throwable {
        VirtualServerRule rule = new VirtualServerRule();
        ApiWrapper http = new ApiWrapperImpl(rule);
        // This verification by method and URL is created before the rule starts, and it still
        // counts the same two calls.
        http.createVerificationBuilder("GET", URL).invoked(http.exactly(2));
        // Two calls satisfy both exactly(2) and moreThan(1).
        http.createVerificationBuilder(callTwice(rule, http)).invoked(http.moreThan(1));
        rule.after();
    }

    @Test
    public void countNotMetFailsAfterTheTest() throws Throwable {
        VirtualServerRule rule = new VirtualServerRule();
        ApiWrapper http = new ApiWrapperImpl(rule);
        http.createVerificationBuilder(callTwice(rule, http)).invoked(http.exactly(3));
        try {
            rule.after();
            fail("expected a failed verification");
        } catch (AssertionFailedError e) {
            // The failure message begins with the expected count of 3 that was not met.
            assertTrue(e.getMessage(), e.getMessage().startsWith("Matching failed! Description: is <3> "));
        }
        // the failed test's server is stopped: its host is no longer answered in-process
        try {
            call("GET", URL, null);
            fail("expected the live host to be unreachable");
        } catch (IOException expected) {
        }
    }
}
