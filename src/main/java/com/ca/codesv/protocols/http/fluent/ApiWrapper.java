/*
 * Defines the fluent HTTP API: factories for transaction, default-response, response and
 * verification builders, and Hamcrest matcher factories for strings, JSON or XML payloads and call
 * counts. HttpFluentInterface wraps an implementation of it for each static call.
 */
package com.ca.codesv.protocols.http.fluent;

import org.hamcrest.Matcher;

/**
 * The fluent HTTP API.
 */
public interface ApiWrapper {

    AbstractHttpTransactionBuilder createRequestBuilder(String method, String url);

    HttpResponseBuilder createDefaultResponseBuilder(String url);

    HttpResponseMessageBuilder createResponseBuilder(int statusCode);

    /**
     * Verification can target a transaction through its reference, or requests by method and URL
     * with the overload below.
     */
    AbstractHttpRequestVerificationBuilder createVerificationBuilder(HttpTransactionReference transactionReference);

    AbstractHttpRequestVerificationBuilder createVerificationBuilder(String method, String url);

    Matcher<String> isEqualTo(String value);

    Matcher<String> isEqualIgnoringCaseTo(String value);

    Matcher<String> contains(String value);

    Matcher<String> matchesRegex(String regex);

    Matcher<HttpPayload> matchesJsonPath(String path);

    Matcher<HttpPayload> matchesJsonPath(String path, Matcher matcher);

    Matcher<HttpPayload> matchesXPath(String path);

    Matcher<HttpPayload> matchesXPath(String path, Matcher<String> matcher);

    Matcher<Integer> exactly(int count);

    Matcher<Integer> moreThan(int count);

    Matcher<Integer> moreThanOrEqualTo(int count);

    Matcher<Integer> lessThan(int count);

    Matcher<Integer> lessThanOrEqualTo(int count);
}
