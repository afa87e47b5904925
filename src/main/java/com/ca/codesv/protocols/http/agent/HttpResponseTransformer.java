package com.ca.codesv.protocols.http.agent;

import com.ca.codesv.sdk.RawBody;
import com.ca.codesv.sdk.RawResponse;
import com.ca.codesv.sdk.Response;
import com.ca.codesv.sdk.ResponseTransformer;
import com.google.common.primitives.Bytes;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Turns a {@link Response} into the bytes of an HTTP/1.1 response: the status line with the
 * "Status" meta entry (200 when there is none), the other meta entries as headers, a
 * Content-Length and the body.
 */
class HttpResponseTransformer implements ResponseTransformer {

    @Override
    public RawResponse transformResponse(Response response) {
        byte[] body = response.getBody() == null ? new byte[0] : response.getBody();
        RawResponse rawResponse = new RawResponse();
        rawResponse.getMeta().putAll(response.getMetaData());
        String status = response.getMetaData().containsKey("Status") ? response.getMetaData().get("Status").get(0) : "200";
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append(" \r\n");
        for (Map.Entry<String, String> header : response.getMetaData().entries()) {
            String name = header.getKey();
            if (!name.equals("Status") && !name.equalsIgnoreCase("Content-Length") && !name.equalsIgnoreCase("Transfer-Encoding")) {
                head.append(name).append(": ").append(header.getValue()).append("\r\n");
            }
        }
        head.append("Content-Length: ").append(body.length).append("\r\n\r\n");
        rawResponse.setRawBody(new RawBody(Bytes.concat(head.toString().getBytes(StandardCharsets.ISO_8859_1), body), body));
        return rawResponse;
    }
}
