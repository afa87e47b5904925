/*
 * Abstract fluent builder for an HTTP response, where subclasses set headers, a body taken from a
 * file, a string, JSON, XML or bytes, a think time, and the magic string and date switches. Each
 * setter returns a builder so calls can chain, and build() turns the collected settings into an
 * HttpResponseMessage. The ApiWrapper given to the constructor is kept for subclasses.
 */
package com.ca.codesv.protocols.http.fluent;

/**
 * Describes an HTTP response.
 */
public abstract class HttpResponseMessageBuilder {

    protected final ApiWrapper apiWrapper;

    protected HttpResponseMessageBuilder(ApiWrapper apiWrapper) {
        this.apiWrapper = apiWrapper;
    }

    public abstract HttpResponseMessageBuilder withHeader(String key, Object... values);

    /**
     * Only delegates to withHeader with the Content-Type name, so the subclass's withHeader
     * decides what repeated calls do.
     */
    public HttpResponseMessageBuilder withContentType(String contentType) {
        return withHeader("Content-Type", contentType);
    }

    public abstract HttpResponseMessageBuilder withBodyFile(String fileName);

    public abstract HttpResponseMessageBuilder withStringBody(String body);

    public abstract HttpResponseMessageBuilder withStringBody(String body, String charset);

    public abstract HttpResponseMessageBuilder withJsonBody(String json);

    public abstract HttpResponseMessageBuilder withJsonBody(String json, String charset);

    public abstract HttpResponseMessageBuilder withXmlBody(String body);

    public abstract HttpResponseMessageBuilder withXmlBody(String body, String charset);

    public abstract HttpResponseMessageBuilder withBody(byte[] body);

    public abstract HttpResponseMessageBuilder withThinkTime(long milliseconds);

    public abstract HttpResponseMessageBuilder enableMagicStrings();

    public abstract HttpResponseMessageBuilder disableMagicStrings();

    public abstract HttpResponseMessageBuilder enableMagicDates();

    public abstract HttpResponseMessageBuilder disableMagicDates();

    protected abstract HttpResponseMessage build();
}
