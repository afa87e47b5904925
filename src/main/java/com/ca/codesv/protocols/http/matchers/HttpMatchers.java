/*
 * Static factories that build request matchers for use in the fluent HTTP API. The body factories
 * wrap a library matcher (XPath from hamcrest, JsonPath from jayway, or a plain string matcher) in
 * a loading matcher that takes the matching kind of payload. They then wrap that in
 * HttpRequestMessageMatcher to get a Matcher<Request>. The method and path factories instead
 * return matchers that read the request's operation line directly. A body matcher used on a
 * payload of the wrong kind throws IllegalArgumentException instead of reporting a mismatch.
 */
package com.ca.codesv.protocols.http.matchers;

import com.ca.codesv.protocols.http.fluent.impl.HttpRequestMessageMatcher;
import com.ca.codesv.sdk.Request;
import com.jayway.jsonpath.matchers.JsonPathMatchers;

import javax.xml.namespace.NamespaceContext;

import org.hamcrest.CoreMatchers;
import org.hamcrest.Matcher;
import org.hamcrest.core.IsNot;
import org.hamcrest.xml.HasXPath;

/**
 * This class provides API for hamcrest matcher creation for http requests.
 */
public class HttpMatchers {

    /**
     * Matches xml body against passed {@link HasXPath xml path} match.
     * @param xpath {@link HasXPath xml path}
     * @param namespaceContext {@link HasXPath namespace context}
     * @param valueMatcher {@link HasXPath xml path match}
     * @return matcher of the xml body of the http request.
     */
    public static Matcher<Request> hasXPath(String xpath, NamespaceContext namespaceContext, Matcher<String> valueMatcher) {
        // Each XPath variant nests three matchers: the hamcrest XPath matcher inside
        // XmlLoadingMatcher, which checks the payload is XML, inside HttpRequestMessageMatcher,
        // which accepts a Request.
        return new HttpRequestMessageMatcher(new XmlLoadingMatcher(HasXPath.hasXPath(xpath, namespaceContext, valueMatcher)));
    }

    /**
     * Matches xml body against passed {@link HasXPath xml path} match.
     * @param xpath {@link HasXPath xml path}
     * @return matcher of the xml body of the http request.
     */
    public static Matcher<Request> hasXPath(String xpath) {
        // Without a value matcher, hamcrest's hasXPath only requires the expression to select a
        // node.
        return new HttpRequestMessageMatcher(new XmlLoadingMatcher(HasXPath.hasXPath(xpath)));
    }

    /**
     * Matches xml body against passed {@link HasXPath xml path} match.
     * @param xpath {@link HasXPath xml path}
     * @param valueMatcher {@link HasXPath xml path match}
     * @return matcher of the xml body of the http request.
     */
    public static Matcher<Request> hasXPath(String xpath, Matcher<String> valueMatcher) {
        return new HttpRequestMessageMatcher(new XmlLoadingMatcher(HasXPath.hasXPath(xpath, valueMatcher)));
    }

    /**
     * Matches json body against passed {@link com.jayway.jsonpath.matchers.JsonPathMatchers#hasJsonPath(String) json path} match.
     * @param jsonPath {@link com.jayway.jsonpath.matchers.JsonPathMatchers#hasJsonPath(String) json path}
     * @return matcher of the json body of the http request.
     */
    public static Matcher<Request> hasJsonPath(String jsonPath) {
        // The JSON variants use the same nesting, with JsonLoadingMatcher in the middle, so the
        // payload must be a JsonHttpPayload.
        return new HttpRequestMessageMatcher(new JsonLoadingMatcher(JsonPathMatchers.hasJsonPath(jsonPath)));
    }

    /**
     * Matches json body against passed {@link com.jayway.jsonpath.matchers.JsonPathMatchers#hasJsonPath(String, org.hamcrest.Matcher) json path} match.
     * @param jsonPath {@link com.jayway.jsonpath.matchers.JsonPathMatchers#hasJsonPath(String, org.hamcrest.Matcher) json path}
     * @param valueMatcher {@link com.jayway.jsonpath.matchers.JsonPathMatchers#hasJsonPath(String, org.hamcrest.Matcher) json path matcher}
     * @return matcher of the json body of the http request.
     */
    public static Matcher<Request> hasJsonPath(String jsonPath, Matcher<?> valueMatcher) {
        return new HttpRequestMessageMatcher(new JsonLoadingMatcher(JsonPathMatchers.hasJsonPath(jsonPath, valueMatcher)));
    }

    /**
     * Matches non-parsed {@link com.ca.codesv.protocols.http.fluent.impl.payload.TextHttpPayload} that is not null.
     * @return matcher of the plain text body of the http request.
     */
    public static Matcher<Request> hasBody() {
        // Only a null text fails; any non-null body, even an empty one, matches.
        return new HttpRequestMessageMatcher(new PlainTextLoadingMatcher(IsNot.not(CoreMatchers.nullValue(String.class))));
    }

    /**
     * Matches non-parsed {@link com.ca.codesv.protocols.http.fluent.impl.payload.TextHttpPayload}.
     * @param valueMatcher A string matcher which matches any hamcrest string matcher
     * @return matcher of the plain text body of the http request.
     */
    public static Matcher<Request> hasBody(Matcher<String> valueMatcher) {
        return new HttpRequestMessageMatcher(new PlainTextLoadingMatcher(valueMatcher));
    }

    /**
     * Builds a request method matcher.
     * @param valueMatcher A string matcher to match against operation field (like: "POST", "HEAD", "DELETE" etc.) in http request
     * @return matcher of the request method.
     */
    public static HttpOperationLoadingMatcher method(Matcher<String> valueMatcher) {
        // Returned as the concrete type and applied to a Request directly, without
        // HttpRequestMessageMatcher, since it reads the operation line rather than the body.
        return new HttpOperationLoadingMatcher(valueMatcher);
    }


    /**
     * Builds a matcher for the second whitespace-separated token of the operation line; for "GET
     * /orders HTTP/1.1" the value matcher sees "/orders".
     */
    public static HttpPathLoadingMatcher path(Matcher<String> valueMatcher) {
        return new HttpPathLoadingMatcher(valueMatcher);
    }


}
