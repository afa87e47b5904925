/*
 * Holds a finished virtual HTTP response and, as a Consumer, writes it into a
 * GenericResponseBuilder when the service answers. The status code travels as a Status meta entry
 * alongside the headers, both magic flags are set explicitly either way, and the body goes out as
 * text only when it has a charset and was not given as raw bytes. equals and hashCode compare the
 * stored values, so two messages built from the same inputs are equal.
 */
package com.ca.codesv.protocols.http.fluent.impl;

import com.ca.codesv.protocols.http.fluent.HttpResponseMessage;
import com.ca.codesv.sdk.GenericResponseBuilder;
import com.ca.codesv.sdk.function.Consumer;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class HttpResponseMessageImpl implements HttpResponseMessage, Consumer<GenericResponseBuilder> {

    private final int status;
    private final List<Map.Entry<String, String>> headers;
    private final byte[] body;
    private final Charset bodyCharset;
    private final long thinkTime;
    private final boolean binary;
    private final boolean magicStrings;
    private final boolean magicDates;

    public HttpResponseMessageImpl(int status, List<Map.Entry<String, String>> headers, byte[] body, Charset bodyCharset, long thinkTime, boolean binary, boolean magicStrings, boolean magicDates) {
        this.status = status;
        this.headers = headers;
        this.body = body;
        this.bodyCharset = bodyCharset;
        this.thinkTime = thinkTime;
        this.binary = binary;
        this.magicDates = magicDates;
        this.magicStrings = magicStrings;
    }

    @Override
    public void accept(GenericResponseBuilder input) {
        // The status goes out as a meta entry named Status, e.g. 404 becomes the string "404".
        input.withMetaDataEntry("Status", Integer.toString(this.status));
        // Both branches call the builder, so its own defaults never decide these flags.
        if (magicStrings) {
            input.enableMagicStrings();
        } else {
            input.disableMagicStrings();
        }
        if (magicDates) {
            input.enableMagicDates();
        } else {
            input.disableMagicDates();
        }
        // Each entry is added in turn, including repeated names.
        for (Map.Entry<String, String> header : headers) {
            input.withMetaDataEntry(header.getKey(), header.getValue());
        }
        // Raw bytes are sent when the body was binary, is absent, or has no charset; withJsonBody
        // followed by withBody(bytes) still sends bytes because binary is then true.
        if (binary || body == null || bodyCharset == null) {
            input.withBody(body);
        } else {
            // Text bodies are decoded with their charset and handed over together with it.
            input.withBody(new String(body, bodyCharset), bodyCharset);
        }
        // The think time is always set as a fixed delay, even when it is 0.
        input.withFixedDelay(thinkTime);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        HttpResponseMessageImpl that = (HttpResponseMessageImpl) o;

        if (status != that.status) {
            return false;
        }
        if (thinkTime != that.thinkTime) {
            return false;
        }
        if (binary != that.binary) {
            return false;
        }
        if (magicStrings != that.magicStrings) {
            return false;
        }
        if (magicDates != that.magicDates) {
            return false;
        }
        // Headers are compared as ordered lists, so the same headers in a different order make two
        // messages unequal.
        if (headers != null ? !headers.equals(that.headers) : that.headers != null) {
            return false;
        }
        // Body contents are compared element by element rather than by array identity.
        return Arrays.equals(body, that.body);

    }

    @Override
    public int hashCode() {
        int result = status;
        result = 31 * result + (headers != null ? headers.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(body);
        // Folds the 64-bit think time into 32 bits by XOR of its two halves, as Long.hashCode
        // does.
        result = 31 * result + (int) (thinkTime ^ (thinkTime >>> 32));
        result = 31 * result + (binary ? 1 : 0);
        result = 31 * result + (magicStrings ? 1 : 0);
        result = 31 * result + (magicDates ? 1 : 0);
        return result;
    }
}
