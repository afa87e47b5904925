/*
 * Front half of the fluent transaction definition. Each matches method and usingRequestParser
 * forward their arguments unchanged to the single request message builder given at construction
 * and return this, so the chain stays on the transaction builder. doReturn ends the chain: it asks
 * the message builder for its matcher and the response message builder for its message, and hands
 * both to buildTransaction, which subclasses implement.
 */
package com.ca.codesv.protocols.http.fluent;

import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.function.Consumer;
import org.hamcrest.Matcher;

/**
 * Describes an HTTP transaction by delegating its request conditions to a message builder.
 */
public abstract class AbstractHttpTransactionBuilder implements HttpTransactionBuilder {

    protected final ApiWrapper apiWrapper;
    /**
     * The one collector of conditions; every forwarding method writes into it, so sharing an
     * instance between transactions would mix their conditions.
     */
    private final AbstractHttpRequestMessageBuilder<?> requestBuilder;

    protected AbstractHttpTransactionBuilder(ApiWrapper apiWrapper, AbstractHttpRequestMessageBuilder<?> requestBuilder) {
        this.apiWrapper = apiWrapper;
        this.requestBuilder = requestBuilder;
    }

    /**
     * Returns this rather than the message builder's T, so a chain can end with doReturn, which
     * only this builder offers.
     */
    public AbstractHttpTransactionBuilder usingRequestParser(Consumer<Request> parser) {
        requestBuilder.usingRequestParser(parser);
        return this;
    }

    public AbstractHttpTransactionBuilder matchesMessage(Matcher<Request> requestMessage) {
        requestBuilder.matchesMessage(requestMessage);
        return this;
    }

    public AbstractHttpTransactionBuilder matchesHeader(String name, Matcher<String> valueMatcher) {
        requestBuilder.matchesHeader(name, valueMatcher);
        return this;
    }

    public AbstractHttpTransactionBuilder matchesHeaderFromFile(String filePath, String headerName) {
        requestBuilder.matchesHeaderFromFile(filePath, headerName);
        return this;
    }

    public AbstractHttpTransactionBuilder matchesHeaderField(Matcher<String> fieldMatcher) {
        requestBuilder.matchesHeaderField(fieldMatcher);
        return this;
    }

    public AbstractHttpTransactionBuilder matchesQuery(String name, Matcher<String> valueMatcher) {
        requestBuilder.matchesQuery(name, valueMatcher);
        return this;
    }

    public AbstractHttpTransactionBuilder matchesBodyPayload(Matcher<HttpPayload> bodyMatcher) {
        requestBuilder.matchesBodyPayload(bodyMatcher);
        return this;
    }

    public AbstractHttpTransactionBuilder matchesBody(Matcher<String> bodyMatcher) {
        requestBuilder.matchesBody(bodyMatcher);
        return this;
    }

    public AbstractHttpTransactionBuilder matchesBodyFromFile(String filePath) {
        requestBuilder.matchesBodyFromFile(filePath);
        return this;
    }

    public AbstractHttpTransactionBuilder matchesCookie(String cookieName, Matcher<String> cookieValue) {
        requestBuilder.matchesCookie(cookieName, cookieValue);
        return this;
    }

    public AbstractHttpTransactionBuilder matchesBasicAuthorization(Matcher<String> username, Matcher<String> password) {
        requestBuilder.matchesBasicAuthorization(username, password);
        return this;
    }

    public AbstractHttpTransactionBuilder matchesPathParameter(String parameterName, Matcher<String> parameterMatcher) {
        requestBuilder.matchesPathParameter(parameterName, parameterMatcher);
        return this;
    }

    @Override
    public HttpTransactionVerificationBuilder doReturn(HttpResponseMessageBuilder responseMessageBuilder) {
        // Builds the matcher and the response message now, from the conditions added up to this
        // call.
        return buildTransaction(requestBuilder.buildMatcherInternal(), responseMessageBuilder.build());
    }

    /**
     * Subclasses decide how matcher and message become a transaction and which verification
     * builder comes back.
     */
    protected abstract HttpTransactionVerificationBuilder buildTransaction(RequestMessageMatcher requestMatcher,
                                                                           HttpResponseMessage responseMessage);
}
