package com.ca.codesv.protocols.http.parsers;

import com.ca.codesv.protocols.http.HttpConstants;
import com.ca.codesv.protocols.http.exception.PayloadParsingException;
import com.ca.codesv.protocols.http.fluent.impl.payload.JsonHttpPayload;
import com.ca.codesv.protocols.http.fluent.impl.payload.TextHttpPayload;
import com.ca.codesv.protocols.http.fluent.impl.payload.XmlHttpPayload;
import com.google.common.collect.ListMultimap;
import com.jayway.jsonpath.Configuration;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Parses HTTP bodies: text that starts with '{' or '[' into a {@link JsonHttpPayload}, text that
 * starts with '<' into an {@link XmlHttpPayload}, any other text into a {@link TextHttpPayload}.
 */
public class ParserFactory {

    private static final ParserFactory INSTANCE = new ParserFactory();
    private static final Pattern CHARSET = Pattern.compile("charset=\"?([^\";\\s]+)", Pattern.CASE_INSENSITIVE);

    public static ParserFactory getInstance() {
        return INSTANCE;
    }

    /**
     * @param meta headers of a message
     * @return the charset named by the Content-Type header, else {@link HttpConstants#DEFAULT_CHARSET}
     * @throws PayloadParsingException when the named charset is not supported
     */
    public static String getCharset(ListMultimap<String, String> meta) throws PayloadParsingException {
        for (Map.Entry<String, String> header : meta.entries()) {
            Matcher matcher = CHARSET.matcher(header.getValue());
            if ("Content-Type".equalsIgnoreCase(header.getKey()) && matcher.find()) {
                try {
                    return Charset.forName(matcher.group(1)).name();
                } catch (IllegalArgumentException e) {
                    throw new PayloadParsingException("Unsupported charset " + matcher.group(1), e);
                }
            }
        }
        return HttpConstants.DEFAULT_CHARSET;
    }

    /**
     * @param body    bytes of the body, may be null
     * @param charset charset of the body
     * @return the parsed payload
     * @throws PayloadParsingException when a JSON or XML body is not well formed
     */
    public Object parse(byte[] body, String charset) throws PayloadParsingException {
        String text = body == null ? "" : new String(body, Charset.forName(charset));
        String trimmed = text.trim();
        try {
            if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
                return new JsonHttpPayload(text, Configuration.defaultConfiguration().jsonProvider().parse(text));
            }
            if (trimmed.startsWith("<")) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                return new XmlHttpPayload(text, factory.newDocumentBuilder().parse(new ByteArrayInputStream(trimmed.getBytes(charset))));
            }
        } catch (Exception e) {
            throw new PayloadParsingException("Cannot parse body: " + text, e);
        }
        return new TextHttpPayload(text);
    }
}
