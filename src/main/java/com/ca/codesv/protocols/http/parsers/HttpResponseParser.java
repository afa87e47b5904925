package com.ca.codesv.protocols.http.parsers;

import com.ca.codesv.sdk.RawBody;
import com.ca.codesv.sdk.RawResponse;
import com.google.common.base.Function;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Parses an HTTP response as written in a file: a status line, header lines and, after an empty
 * line, the body. Bytes that do not start with a status line are all body.
 */
public class HttpResponseParser implements Function<byte[], RawResponse> {

    @Override
    public RawResponse apply(byte[] bytes) {
        RawResponse response = new RawResponse();
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        int bodyStart = 0;
        if (text.startsWith("HTTP/")) {
            int lineStart = 0;
            while (true) {
                int lineEnd = text.indexOf('\n', lineStart);
                String line = (lineEnd < 0 ? text.substring(lineStart) : text.substring(lineStart, lineEnd)).trim();
                bodyStart = lineEnd < 0 ? text.length() : lineEnd + 1;
                if (line.isEmpty()) {
                    break;
                }
                int colon = line.indexOf(':');
                if (lineStart == 0) {
                    response.getMeta().put("Status", line.split("\\s+")[1]);
                } else if (colon > 0) {
                    response.getMeta().put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
                if (lineEnd < 0) {
                    break;
                }
                lineStart = bodyStart;
            }
        }
        response.setRawBody(new RawBody(bytes, Arrays.copyOfRange(bytes, bodyStart, bytes.length)));
        return response;
    }
}
