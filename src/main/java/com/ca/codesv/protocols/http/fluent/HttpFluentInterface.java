/*
 * Each static method builds a new ApiWrapperImpl around the API instance that StaticApiProvider
 * holds at that moment and forwards its arguments unchanged. Results therefore depend on which
 * instance is registered when the call is made, not when the class loads. The class keeps no state
 * and cannot be instantiated.
 */
package com.ca.codesv.protocols.http.fluent;

import com.ca.codesv.api.StaticApiProvider;
import com.ca.codesv.protocols.http.fluent.impl.ApiWrapperImpl;

import org.hamcrest.Matcher;

/**
 * Static entry to the fluent HTTP API, for code that is not handed the virtual server, such as
 * the methods of transaction repository classes. Each method works on the virtual service builder
 * that the running {@link com.ca.codesv.engine.junit4.VirtualServerRule} registered in
 * {@link StaticApiProvider}, as the {@link ApiWrapper} method of the same name does.
 */
public final class HttpFluentInterface {

    /**
     * Private, so only the static methods can be used.
     */
    private HttpFluentInterface() {
    }

    /**
     * A fresh wrapper per call; nothing is cached, so a changed registration shows up on the next
     * call.
     */
    private static ApiWrapper api() {
        return new ApiWrapperImpl(StaticApiProvider.getInstance().getApiInstance());
    }

    public static AbstractHttpTransactionBuilder createRequestBuilder(String method, String url) {
        // The returned builder stays bound to the API instance that was current at this call.
        return api().createRequestBuilder(method, url);
    }

    public static HttpResponseBuilder createDefaultResponseBuilder(String url) {
        return api().createDefaultResponseBuilder(url);
    }

    public static HttpResponseMessageBuilder createResponseBuilder(int statusCode) {
        return api().createResponseBuilder(statusCode);
    }

    public static AbstractHttpRequestVerificationBuilder createVerificationBuilder(HttpTransactionReference transactionReference) {
        return api().createVerificationBuilder(transactionReference);
    }

    public static AbstractHttpRequestVerificationBuilder createVerificationBuilder(String method, String url) {
        return api().createVerificationBuilder(method, url);
    }

    public static Matcher<String> isEqualTo(String value) {
        return api().isEqualTo(value);
    }

    public static Matcher<String> isEqualIgnoringCaseTo(String value) {
        return api().isEqualIgnoringCaseTo(value);
    }

    public static Matcher<String> contains(String value) {
        return api().contains(value);
    }

    public static Matcher<String> matchesRegex(String regex) {
        return api().matchesRegex(regex);
    }

    public static Matcher<HttpPayload> matchesJsonPath(String path) {
        return api().matchesJsonPath(path);
    }

    public static Matcher<HttpPayload> matchesJsonPath(String path, Matcher matcher) {
        return api().matchesJsonPath(path, matcher);
    }

    public static Matcher<HttpPayload> matchesXPath(String path) {
        return api().matchesXPath(path);
    }

    public static Matcher<HttpPayload> matchesXPath(String path, Matcher<String> matcher) {
        return api().matchesXPath(path, matcher);
    }

    /**
     * The count matchers return Matcher<Integer>, the type
     * AbstractHttpRequestVerificationBuilder.invoked takes.
     */
    public static Matcher<Integer> exactly(int count) {
        return api().exactly(count);
    }

    public static Matcher<Integer> moreThan(int count) {
        return api().moreThan(count);
    }

    public static Matcher<Integer> moreThanOrEqualTo(int count) {
        return api().moreThanOrEqualTo(count);
    }

    public static Matcher<Integer> lessThan(int count) {
        return api().lessThan(count);
    }

    public static Matcher<Integer> lessThanOrEqualTo(int count) {
        return api().lessThanOrEqualTo(count);
    }
}
