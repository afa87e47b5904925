package com.ca.codesv.protocols.http.agent;

import com.ca.codesv.sdk.RawRequest;
import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.RequestTransformer;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Turns a raw HTTP request into a {@link Request}: operation "METHOD /path", the query's
 * parameters as arguments, the headers as meta and the body (without chunk framing) as body.
 */
class HttpRequestTransformer implements RequestTransformer {

    @Override
    public Request transform(RawRequest rawRequest) {
        byte[] message = rawRequest.getRawBody().getBody();
        String requestLine = new String(message, StandardCharsets.ISO_8859_1).split("\r\n", 2)[0];
        String[] parts = requestLine.split(" ");
        String[] target = parts[1].split("\\?", 2);
        Request request = new Request(parts[0] + " " + target[0], rawRequest.getRawBody().getPayload());
        if (target.length > 1) {
            for (String parameter : target[1].split("&")) {
                String[] pair = parameter.split("=", 2);
                request.getArguments().put(decode(pair[0]), pair.length > 1 ? decode(pair[1]) : "");
            }
        }
        request.getMeta().putAll(rawRequest.getMeta());
        return request;
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
