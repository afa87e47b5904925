/*
 * Wraps a Response supplied by the caller and writes each setting straight into it, returning
 * itself so calls can chain. It keeps no state of its own, so the caller's Response holds the
 * result.
 */
package com.ca.codesv.sdk;

import java.nio.charset.Charset;

/**
 * Fills a {@link Response} with meta data, body, delay and filter switches.
 */
public class GenericResponseBuilder implements ResponseBuilder {

    private final Response response;

    public GenericResponseBuilder(Response response) {
        this.response = response;
    }

    public GenericResponseBuilder withMetaDataEntry(String key, String value) {
        response.getMetaData().put(key, value);
        return this;
    }

    /**
     * Raw bytes mark the response binary, while the string overload clears that flag, so whichever
     * body method is called last decides it.
     */
    public GenericResponseBuilder withBody(byte[] body) {
        response.setBody(body);
        response.setBinary(true);
        return this;
    }

    public GenericResponseBuilder withBody(String body, Charset charset) {
        response.setCharset(charset);
        // The given charset is both stored and used to encode, so 'é' in UTF-8 gives a two-byte
        // body.
        response.setBody(body.getBytes(charset));
        response.setBinary(false);
        return this;
    }

    public GenericResponseBuilder withFixedDelay(long delay) {
        response.setDelay(delay);
        return this;
    }

    public GenericResponseBuilder enableMagicStrings() {
        response.setMagicStrings(true);
        return this;
    }

    public GenericResponseBuilder disableMagicStrings() {
        response.setMagicStrings(false);
        return this;
    }

    public GenericResponseBuilder enableMagicDates() {
        response.setMagicDates(true);
        return this;
    }

    public GenericResponseBuilder disableMagicDates() {
        response.setMagicDates(false);
        return this;
    }
}
