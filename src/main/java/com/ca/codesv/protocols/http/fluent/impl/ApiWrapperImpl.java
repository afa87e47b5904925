/*
 * Serves as the entry point of the fluent HTTP API. It binds an HTTP agent protocol to the virtual
 * service once, then hands that protocol server to every transaction, default-response and
 * verification builder it creates, passing itself along so they can reach the same factories. It
 * also supplies Hamcrest matchers for strings, counts and parsed payloads, wrapping JSON path and
 * XPath matchers in loading matchers that accept an HttpPayload. Verification can start either
 * from the reference a transaction builder returned or from a fresh method and URL.
 */
package com.ca.codesv.protocols.http.fluent.impl;

import com.ca.codesv.api.ConnectedServer;
import com.ca.codesv.api.ProtocolServer;
import com.ca.codesv.api.VirtualServiceBuilder;
import com.ca.codesv.api.matchers.GenericMatchers;
import com.ca.codesv.protocols.http.HttpConnection;
import com.ca.codesv.protocols.http.agent.HttpAgentProtocol;
import com.ca.codesv.protocols.http.fluent.AbstractHttpRequestVerificationBuilder;
import com.ca.codesv.protocols.http.fluent.AbstractHttpTransactionBuilder;
import com.ca.codesv.protocols.http.fluent.ApiWrapper;
import com.ca.codesv.protocols.http.fluent.HttpPayload;
import com.ca.codesv.protocols.http.fluent.HttpResponseBuilder;
import com.ca.codesv.protocols.http.fluent.HttpResponseMessageBuilder;
import com.ca.codesv.protocols.http.fluent.HttpTransactionReference;
import com.ca.codesv.protocols.http.matchers.JsonLoadingMatcher;
import com.ca.codesv.protocols.http.matchers.XmlLoadingMatcher;
import com.ca.codesv.sdk.GenericResponseBuilder;
import com.jayway.jsonpath.matchers.JsonPathMatchers;

import org.hamcrest.Matcher;
import org.hamcrest.Matchers;
import org.hamcrest.xml.HasXPath;

public class ApiWrapperImpl implements ApiWrapper {

    /**
     * Created once in the constructor and shared by every builder this wrapper creates, so all
     * transactions and verifications register against the same protocol binding.
     */
    private final ProtocolServer<HttpConnection, GenericResponseBuilder> protocolServer;

    public ApiWrapperImpl(VirtualServiceBuilder virtualServerBuilder) {
        protocolServer = virtualServerBuilder.forProtocol(new HttpAgentProtocol());
    }

    @Override
    public AbstractHttpTransactionBuilder createRequestBuilder(String method, String url) {
        // Passes this wrapper along so the transaction builder can reach response builders and
        // matchers through the same instance and protocol server.
        return new HttpTransactionBuilderImpl(this, this.protocolServer, method, url);
    }

    @Override
    public HttpResponseBuilder createDefaultResponseBuilder(String url) {
        // The connection is derived from the URL alone, and the default response builder gets a
        // server bound to it with no request matcher attached.
        HttpConnection connection = HttpFluentUtils.createConnection(url);
        ConnectedServer<GenericResponseBuilder> server = this.protocolServer.withConnection(connection);
        return new HttpDefaultResponseBuilderImpl(server);
    }

    @Override
    public HttpResponseMessageBuilder createResponseBuilder(int statusCode) {
        return new HttpResponseMessageBuilderImpl(this, statusCode);
    }

    @Override
    public AbstractHttpRequestVerificationBuilder createVerificationBuilder(HttpTransactionReference transactionReference) {
        // Only references produced by this package's transaction builder are accepted, because the
        // server, method, path and request matcher are read from that concrete type; null or any
        // other implementation is rejected before anything is built.
        if (transactionReference == null) {
            throw new IllegalArgumentException("transactionReference cannot be null");
        } else if (!(transactionReference instanceof HttpTransactionVerificationBuilderImpl)) {
            throw new IllegalArgumentException(
                    "Unsupported HttpTransactionReference instance passed in: " + transactionReference.getClass().getName());
        }
        HttpTransactionVerificationBuilderImpl reference = (HttpTransactionVerificationBuilderImpl) transactionReference;
        HttpRequestVerificationBuilderImpl verificationBuilder = new HttpRequestVerificationBuilderImpl(this, reference.getServer(),
                reference.getMethod(), reference.getPath());
        // Reusing the transaction's own request matcher means verification starts with the same
        // conditions that selected the virtualized transaction, and the caller can add more.
        verificationBuilder.matchesMessage(reference.getRequestMessageMatcher());
        return verificationBuilder;
    }

    @Override
    public AbstractHttpRequestVerificationBuilder createVerificationBuilder(String method, String url) {
        // Unlike the reference-based overload, this builds a new connection from the URL, so no
        // HTTPS configuration from a transaction is applied; the path is split off the same URL.
        HttpConnection connection = HttpFluentUtils.createConnection(url);
        ConnectedServer<GenericResponseBuilder> server = this.protocolServer.withConnection(connection);
        String path = HttpFluentUtils.createPath(url);
        return new HttpRequestVerificationBuilderImpl(this, server, method, path);
    }

    @Override
    public Matcher<String> isEqualTo(String value) {
        // Matchers.is on a value compares with equals, so the match is exact and case-sensitive,
        // unlike the ignoring-case variant below.
        return Matchers.is(value);
    }

    @Override
    public Matcher<String> isEqualIgnoringCaseTo(String value) {
        return Matchers.equalToIgnoringCase(value);
    }

    @Override
    public Matcher<String> contains(String value) {
        return Matchers.containsString(value);
    }

    @Override
    public Matcher<String> matchesRegex(String regex) {
        return GenericMatchers.matchesPattern(regex);
    }

    @Override
    public Matcher<HttpPayload> matchesJsonPath(String path) {
        // The loading matcher prepares the HttpPayload as JSON before the JsonPath matcher runs;
        // this overload only asks that the path exists, the next one also checks the value found
        // there.
        return new JsonLoadingMatcher(JsonPathMatchers.hasJsonPath(path));
    }

    @Override
    public Matcher<HttpPayload> matchesJsonPath(String path, Matcher matcher) {
        return new JsonLoadingMatcher(JsonPathMatchers.hasJsonPath(path, matcher));
    }

    @Override
    public Matcher<HttpPayload> matchesXPath(String path) {
        // XmlLoadingMatcher lets Hamcrest's XPath matcher, which works on XML nodes, run against
        // an HttpPayload; this overload only requires the XPath to select something.
        return new XmlLoadingMatcher(HasXPath.hasXPath(path));
    }

    @Override
    public Matcher<HttpPayload> matchesXPath(String path, Matcher<String> matcher) {
        return new XmlLoadingMatcher(HasXPath.hasXPath(path, matcher));
    }

    @Override
    public Matcher<Integer> exactly(int count) {
        // Count matchers compare Integers strictly where named: exactly(2) matches only 2,
        // moreThan(2) needs 3 or more, while moreThanOrEqualTo(2) accepts 2.
        return Matchers.is(count);
    }

    @Override
    public Matcher<Integer> moreThan(int count) {
        return Matchers.greaterThan(count);
    }

    @Override
    public Matcher<Integer> moreThanOrEqualTo(int count) {
        return Matchers.greaterThanOrEqualTo(count);
    }

    @Override
    public Matcher<Integer> lessThan(int count) {
        return Matchers.lessThan(count);
    }

    @Override
    public Matcher<Integer> lessThanOrEqualTo(int count) {
        return Matchers.lessThanOrEqualTo(count);
    }
}
