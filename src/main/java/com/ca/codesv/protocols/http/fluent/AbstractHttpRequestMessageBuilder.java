/*
 * Abstract fluent builder for the conditions an HTTP request must meet. Subclasses record each
 * matcher given to the matches methods and to usingRequestParser and return T, so calls chain
 * while keeping the subclass's type. buildMatcherInternal then turns everything collected into one
 * RequestMessageMatcher.
 */
package com.ca.codesv.protocols.http.fluent;

import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.function.Consumer;
import org.hamcrest.Matcher;

/**
 * Collects the conditions that an HTTP request must meet.
 */
public abstract class AbstractHttpRequestMessageBuilder<T extends AbstractHttpRequestMessageBuilder> {

    /**
     * Kept for subclasses, which reach the shared fluent API through it.
     */
    protected final ApiWrapper apiWrapper;

    protected AbstractHttpRequestMessageBuilder(ApiWrapper apiWrapper) {
        this.apiWrapper = apiWrapper;
    }

    public abstract T usingRequestParser(Consumer<Request> parser);

    public abstract T matchesMessage(Matcher<Request> requestMessage);

    public abstract T matchesHeader(String name, Matcher<String> valueMatcher);

    public abstract T matchesHeaderFromFile(String filePath, String headerName);

    public abstract T matchesHeaderField(Matcher<String> fieldMatcher);

    public abstract T matchesQuery(String queryParameterName, Matcher<String> queryParameterMatcher);

    public abstract T matchesBodyPayload(Matcher<HttpPayload> bodyMatcher);

    public abstract T matchesBody(Matcher<String> bodyMatcher);

    public abstract T matchesBodyFromFile(String filePath);

    public abstract T matchesCookie(String cookieName, Matcher<String> cookieValue);

    public abstract T matchesBasicAuthorization(Matcher<String> usernameMatcher, Matcher<String> passwordMatcher);

    public abstract T matchesPathParameter(String parameterName, Matcher<String> parameterMatcher);

    /**
     * Called when the conditions are complete; AbstractHttpTransactionBuilder.doReturn calls it.
     */
    protected abstract RequestMessageMatcher buildMatcherInternal();
}
