/*
 * Collects the conditions an incoming HTTP request must meet and turns them into an
 * HttpRequestMessageMatcher. Conditions go into two lists: request matchers, checked against the
 * Request itself, and payload matchers, checked only after the body has been parsed into an
 * HttpPayload. Each match method appends to one list and returns this for chaining; nothing is
 * removed, so repeated calls add conditions that must all hold. An optional request parser is
 * carried through to the matcher unchanged.
 */
package com.ca.codesv.protocols.http.fluent.impl;

import com.ca.codesv.api.matchers.GenericMatchers;
import com.ca.codesv.api.matchers.ListLoadingMatcher;
import com.ca.codesv.api.matchers.ListMultimapLoadingMatcher;
import com.ca.codesv.protocols.http.fluent.AbstractHttpRequestMessageBuilder;
import com.ca.codesv.protocols.http.fluent.ApiWrapper;
import com.ca.codesv.protocols.http.fluent.HttpPayload;
import com.ca.codesv.protocols.http.fluent.RequestMessageMatcher;
import com.ca.codesv.protocols.http.matchers.BasicAuthMatcher;
import com.ca.codesv.protocols.http.matchers.CookieMatcher;
import com.ca.codesv.protocols.http.matchers.FileLoadingMatcher;
import com.ca.codesv.protocols.http.matchers.HttpMatchers;
import com.ca.codesv.protocols.http.matchers.PlainTextLoadingMatcher;
import com.ca.codesv.protocols.http.matchers.UrlParameterLoadingMatcher;
import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.function.Consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.hamcrest.Matcher;
import org.hamcrest.Matchers;

public class HttpRequestMessageBuilderImpl extends AbstractHttpRequestMessageBuilder<AbstractHttpRequestMessageBuilder> {

    /**
     * Request-level conditions; the constructor always seeds it with a method matcher and one path
     * matcher before any other condition is added.
     */
    private final List<Matcher> matchers = new ArrayList<>();
    /**
     * Kept apart from the request list because the matcher parses the body only when this list is
     * not empty.
     */
    private final List<Matcher<HttpPayload>> payloadMatchers = new ArrayList<>();
    /**
     * Stays null unless usingRequestParser is called; the transaction builder installs a parser
     * only when this is non-null.
     */
    private Consumer<Request> parser = null;

    protected HttpRequestMessageBuilderImpl(ApiWrapper apiWrapper, String method, String path) {
        super(apiWrapper);
        // The method is compared with equalTo, so the match is exact and case-sensitive.
        this.matchers.add(HttpMatchers.method(Matchers.equalTo(method)));
        // A path containing a brace-wrapped name of letters, digits, underscores or hyphens, such
        // as /users/{id}/orders, counts as a template and is handled by
        // UrlParameterLoadingMatcher; /users/{} also qualifies since the name may be empty. Any
        // other path, including /a/{x.y}, must equal the request path exactly.
        if (Pattern.matches(".*\\{([a-zA-Z0-9_\\-]*)\\}.*", path)) {
            //this is a path with parameters
            this.matchers.add(new UrlParameterLoadingMatcher(path));
        } else {
            this.matchers.add(HttpMatchers.path(Matchers.equalTo(path)));
        }
    }

    @Override
    public HttpRequestMessageBuilderImpl usingRequestParser(Consumer<Request> parser) {
        this.parser = parser;
        return this;
    }

    @Override
    public HttpRequestMessageBuilderImpl matchesMessage(Matcher<Request> requestMessage) {
        this.matchers.add(requestMessage);
        return this;
    }

    @Override
    public HttpRequestMessageBuilderImpl matchesHeader(String name, Matcher<String> valueMatcher) {
        this.matchers.add(GenericMatchers.hasMetaEntry(name, valueMatcher));
        return this;
    }

    @Override
    public AbstractHttpRequestMessageBuilder matchesHeaderFromFile(String filePath, String headerName) {
        // The file path and header name are handed to FileLoadingMatcher as they are; the
        // body-from-file variant below uses the same matcher with a null header name.
        this.matchers.add(new FileLoadingMatcher(filePath, headerName));
        return this;
    }

    @Override
    public HttpRequestMessageBuilderImpl matchesHeaderField(Matcher<String> fieldMatcher) {
        this.matchers.add(GenericMatchers.hasMeta(fieldMatcher));
        return this;
    }

    @Override
    public HttpRequestMessageBuilderImpl matchesQuery(String queryParameterName, Matcher<String> queryParameterMatcher) {
        // Query parameters are checked through the request's argument entries, not its meta
        // entries like headers.
        this.matchers.add(GenericMatchers.hasArgumentEntry(queryParameterName, queryParameterMatcher));
        return this;
    }


    /**
     * Matches the body of the request to the given matcher
     *
     * @param bodyMatcher body matcher
     * @return this builder
     */
    @Override
    public HttpRequestMessageBuilderImpl matchesBodyPayload(Matcher<HttpPayload> bodyMatcher) {
        // Goes to the payload list, so it is evaluated only after the body parses; a parse failure
        // makes the whole request fail to match.
        payloadMatchers.add(bodyMatcher);
        return this;
    }

    @Override
    public HttpRequestMessageBuilderImpl matchesBody(Matcher<String> bodyMatcher) {
        // PlainTextLoadingMatcher lets a plain String matcher run against the parsed payload.
        payloadMatchers.add(new PlainTextLoadingMatcher(bodyMatcher));
        return this;
    }

    @Override
    public AbstractHttpRequestMessageBuilder matchesBodyFromFile(String filePath) {
        // Unlike the other body conditions, the file-based one joins the request list, so it sees
        // the whole Request and runs even when there are no payload matchers.
        this.matchers.add(new FileLoadingMatcher(filePath, null));
        return this;
    }

    @Override
    public HttpRequestMessageBuilderImpl matchesCookie(String cookieName, Matcher<String> cookieValue) {
        // The cookie condition is applied to the Cookie header entry through CookieMatcher.
        this.matchers.add(GenericMatchers.hasMetaEntry("Cookie", new CookieMatcher(cookieName, cookieValue)));
        return this;
    }

    @Override
    public HttpRequestMessageBuilderImpl matchesBasicAuthorization(Matcher<String> usernameMatcher, Matcher<String> passwordMatcher) {
        // Likewise the credentials are checked against the Authorization header entry.
        this.matchers.add(GenericMatchers.hasMetaEntry("Authorization", new BasicAuthMatcher(usernameMatcher, passwordMatcher)));
        return this;
    }

    @Override
    public HttpRequestMessageBuilderImpl matchesPathParameter(String parameterName, Matcher<String> parameterMatcher) {
        // The path template matcher added in the constructor runs first and fills the template map.
        this.matchers.add(Matchers.hasProperty("templateMap", new ListMultimapLoadingMatcher(parameterName, new ListLoadingMatcher(parameterMatcher))));
        return this;
    }

    @Override
    protected RequestMessageMatcher buildMatcherInternal() {
        // The matcher copies both lists, so conditions added after this call do not change a
        // matcher already built.
        return new HttpRequestMessageMatcher(matchers, payloadMatchers, parser);
    }

}
