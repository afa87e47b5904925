/*
 * Sends one HTTP request through a plain HttpURLConnection and keeps the status code, the body
 * decoded as UTF-8, and the connection so headers can be read afterwards. The URL overload opens
 * the connection and passes it to the connection overload. That overload sets the method, timeout,
 * headers and optional body, and then hands the connection to the private constructor, which reads
 * the response.
 */
package com.ca.codesv;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * A real HttpURLConnection call, as a test's own code makes it.
 */
public class Client {

    public final int status;
    public final String body;
    public final HttpURLConnection connection;

    private Client(HttpURLConnection connection) throws IOException {
        this.connection = connection;
        status = connection.getResponseCode();
        // Statuses of 400 and up make getInputStream throw, so the error stream is read instead.
        // It can be null when there is no error body, which yields an empty body.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        body = in == null ? "" : new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
    }

    /**
     * @param headers name, value, name, value...
     */
    public static Client call(String method, String url, String body, String... headers) throws IOException {
        return call((HttpURLConnection) new URL(url).openConnection(), method, body, headers);
    }

    public static Client call(HttpURLConnection connection, String method, String body, String... headers) throws IOException {
        connection.setRequestMethod(method);
        connection.setReadTimeout(10000);
        // Headers are taken in name, value pairs, so an odd count makes headers[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (body != null) {
            // A null body sends nothing. setDoOutput must come before getOutputStream, or
            // getOutputStream throws.
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        return new Client(connection);
    }

    public String header(String name) {
        return connection.getHeaderField(name);
    }
}
