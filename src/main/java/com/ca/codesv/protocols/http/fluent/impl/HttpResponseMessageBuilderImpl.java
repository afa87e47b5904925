/*
 * Accumulates the parts of a virtual HTTP response (status, headers, body bytes with their
 * charset, a delay and two magic flags) and freezes them into an HttpResponseMessageImpl when
 * build is called. Each body setter replaces the previous body; all but the raw byte variant also
 * record a charset and mark the body as text, and the string, JSON and XML variants call
 * withContentType with a matching type. Headers accumulate in call order and are never removed or
 * merged.
 */
package com.ca.codesv.protocols.http.fluent.impl;

import com.ca.codesv.protocols.http.HttpConstants;
import com.ca.codesv.protocols.http.fluent.ApiWrapper;
import com.ca.codesv.protocols.http.fluent.HttpResponseMessage;
import com.ca.codesv.protocols.http.fluent.HttpResponseMessageBuilder;
import com.ca.codesv.protocols.http.parsers.FileParser;
import com.ca.codesv.protocols.http.parsers.HttpResponseParser;
import com.ca.codesv.protocols.http.parsers.ParserFactory;
import com.ca.codesv.sdk.RawResponse;

import java.nio.charset.Charset;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpResponseMessageBuilderImpl extends HttpResponseMessageBuilder {

    private static final Logger logger = LoggerFactory.getLogger(HttpResponseMessageBuilderImpl.class);

    private final int statusCode;
    /**
     * A list of pairs rather than a map, so a name may repeat: withHeader("Accept", "a", "b")
     * stores two entries.
     */
    private final List<Map.Entry<String, String>> headers = new ArrayList<>();
    /**
     * Null until a body setter runs; a null body is passed on to the response as is.
     */
    private byte[] body;
    private Charset bodyCharset;
    /**
     * Delay in milliseconds, 0 unless withThinkTime is called.
     */
    private long thinkTime = 0;
    //set to true when the body was given as raw bytes
    private boolean binary;
    /**
     * Both magic features start enabled and are turned off only by the disable methods.
     */
    private boolean magicStrings = true;
    private boolean magicDates = true;

    public HttpResponseMessageBuilderImpl(ApiWrapper apiWrapper, int statusCode) {
        super(apiWrapper);
        this.statusCode = statusCode;
    }

    @Override
    public HttpResponseMessageBuilder withHeader(String key, Object... values) {
        for (Object object : values) {
            // Each value is cast to String, so a non-String value such as an Integer throws
            // ClassCastException; passing no values adds nothing.
            Map.Entry<String, String> entry = new AbstractMap.SimpleEntry<>(key, (String) object);
            headers.add(entry);
        }
        return this;
    }

    @Override
    public HttpResponseMessageBuilder withBodyFile(String fileName) {
        //parse the response file
        RawResponse rawResponse = (RawResponse) new FileParser<>().parseFile(fileName, new HttpResponseParser());
        String charset;
        try {
            charset = ParserFactory.getCharset(rawResponse.getMeta());
        } catch (Exception e) {
            logger.info("Failed to detect file '" + fileName + "' charset", e);
            charset = HttpConstants.DEFAULT_CHARSET;
        }

        body = rawResponse.getRawBody().getPayload();
        bodyCharset = Charset.forName(charset);
        binary = false;
        return this;
    }

    @Override
    public HttpResponseMessageBuilder withStringBody(String body) {
        return withStringBody(body, HttpConstants.DEFAULT_CHARSET);
    }

    @Override
    public HttpResponseMessageBuilder withStringBody(String body, String charset) {
        // The charset goes into the content type: withStringBody("hi", "UTF-8") sets text/plain;
        // charset=UTF-8 and stores the UTF-8 bytes of hi.
        withContentType("text/plain; charset=" + charset);
        this.bodyCharset = Charset.forName(charset);
        this.body = body.getBytes(bodyCharset);
        binary = false;
        return this;
    }

    @Override
    public HttpResponseMessageBuilder withJsonBody(String json) {
        return withJsonBody(json, HttpConstants.DEFAULT_CHARSET);
    }

    @Override
    public HttpResponseMessageBuilder withJsonBody(String json, String charset) {
        // The JSON and XML content types carry no charset parameter, even though the body is
        // encoded with the given charset.
        withContentType("application/json");
        this.bodyCharset = Charset.forName(charset);
        this.body = json.getBytes(bodyCharset);
        binary = false;
        return this;
    }

    @Override
    public HttpResponseMessageBuilder withXmlBody(String body) {
        return withXmlBody(body, HttpConstants.DEFAULT_CHARSET);
    }

    @Override
    public HttpResponseMessageBuilder withXmlBody(String body, String charset) {
        withContentType("application/xml");
        this.bodyCharset = Charset.forName(charset);
        this.body = body.getBytes(bodyCharset);
        binary = false;
        return this;
    }

    @Override
    public HttpResponseMessageBuilder withBody(byte[] body) {
        // The array is stored without copying and bodyCharset keeps whatever an earlier setter
        // left; binary makes the response send raw bytes regardless.
        this.body = body;
        binary = true;
        return this;
    }

    @Override
    public HttpResponseMessageBuilder withThinkTime(long milliseconds) {
        this.thinkTime = milliseconds;
        return this;
    }

    @Override
    public HttpResponseMessageBuilder enableMagicStrings() {
        this.magicStrings = true;
        return this;
    }

    @Override
    public HttpResponseMessageBuilder disableMagicStrings() {
        this.magicStrings = false;
        return this;
    }

    @Override
    public HttpResponseMessageBuilder disableMagicDates() {
        this.magicDates = false;
        return this;
    }

    @Override
    public HttpResponseMessageBuilder enableMagicDates() {
        this.magicDates = true;
        return this;
    }


    @Override
    protected HttpResponseMessage build() {
        // The header list and body array are passed by reference, not copied.
        return new HttpResponseMessageImpl(statusCode, headers, body, bodyCharset, thinkTime, binary, magicStrings, magicDates);
    }
}
