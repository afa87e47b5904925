/*
 * Describes an HTTP or HTTPS endpoint as a host, a port and an optional HTTPS configuration, all
 * held in final fields. to() starts at port 80, and port() and useHttps() each return a new
 * connection instead of changing this one. HTTPS is on exactly when a configuration is present.
 * Only useHttps can create a configuration, because the nested builder's build method is private.
 * equals and hashCode cover all three parts.
 */
package com.ca.codesv.protocols.http;

import com.ca.codesv.sdk.Connection;

public class HttpConnection implements Connection {
    private final String host;
    private final int port;
    private final HttpsConfiguration httpsConfiguration;

    /**
     * The default is port 80 with no HTTPS configuration.
     */
    private HttpConnection(String host) {
        this(host, 80, null);
    }

    private HttpConnection(String host, int port, HttpsConfiguration httpsConfiguration) {
        // Only the host is checked; the port takes any int without a range check.
        if (host == null) {
            throw new IllegalArgumentException("Host cannot be null");
        }
        this.host = host;
        this.port = port;
        this.httpsConfiguration = httpsConfiguration;
    }

    public static HttpConnection to(String host) {
        return new HttpConnection(host);
    }

    /**
     * The current HTTPS configuration is carried over. For example, useHttps(b).port(9000) keeps
     * HTTPS on port 9000.
     */
    public HttpConnection port(int port) {
        return new HttpConnection(host, port, httpsConfiguration);
    }

    public HttpConnection useHttps(HttpConnection.HttpsConfigurationBuilder httpsConfigurationBuilder) {
        // Port 80 becomes 443, so to("h").useHttps(b) listens on 443 while
        // to("h").port(8080).useHttps(b) keeps 8080. An explicit port(80) is also changed to 443,
        // since it cannot be told apart from the default.
        int httpsPort = port;
        if (httpsPort == 80) {
            httpsPort = 443;
        }
        return new HttpConnection(host, httpsPort, httpsConfigurationBuilder.build());
    }

    String getHost() {
        return host;
    }

    int getPort() {
        return port;
    }

    /**
     * A connection is secure exactly when an HTTPS configuration is present.
     */
    boolean isSecure() {
        return httpsConfiguration != null;
    }

    HttpsConfiguration getHttpsConfiguration() {
        return httpsConfiguration;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HttpConnection that = (HttpConnection) o;

        if (port != that.port) return false;
        if (!host.equals(that.host)) return false;
        // HttpsConfiguration does not override equals, so configurations compare by identity. Two
        // connections built from separate builders with the same settings are not equal.
        return httpsConfiguration != null ? httpsConfiguration.equals(that.httpsConfiguration) : that.httpsConfiguration == null;

    }

    @Override
    public int hashCode() {
        int result = host.hashCode();
        // Combines host, port and configuration with factor 31, using the same parts as equals. A
        // null configuration contributes 0.
        result = 31 * result + port;
        result = 31 * result + (httpsConfiguration != null ? httpsConfiguration.hashCode() : 0);
        return result;
    }

    /**
     * Only the protocol is set at creation; the keystore path and both passwords are optional and
     * are not validated.
     */
    public static class HttpsConfigurationBuilder {
        private String secureProtocol;
        private String keystorePath;
        private String keystorePassword;
        private String keyPassword;

        private HttpsConfigurationBuilder(String secureProtocol) {
            this.secureProtocol = secureProtocol;
        }

        public static HttpsConfigurationBuilder secureProtocol(String secureProtocol) {
            return new HttpsConfigurationBuilder(secureProtocol);
        }

        public HttpsConfigurationBuilder keystorePath(String keystorePath) {
            this.keystorePath = keystorePath;
            return this;
        }

        public HttpsConfigurationBuilder keystorePassword(String keystorePassword) {
            this.keystorePassword = keystorePassword;
            return this;
        }

        public HttpsConfigurationBuilder keyPassword(String keyPassword) {
            this.keyPassword = keyPassword;
            return this;
        }

        /**
         * Private, so configurations can only be built from within HttpConnection through
         * useHttps.
         */
        private HttpsConfiguration build() {
            return new HttpsConfiguration(this);
        }
    }

    public static class HttpsConfiguration {
        private String secureProtocol;
        private String keystorePath;
        private String keystorePassword;
        private String keyPassword;

        /**
         * Values are copied from the builder when build runs, so later builder calls do not change
         * a configuration that has already been built.
         */
        private HttpsConfiguration(HttpsConfigurationBuilder builder) {
            secureProtocol = builder.secureProtocol;
            keystorePath = builder.keystorePath;
            keystorePassword = builder.keystorePassword;
            keyPassword = builder.keyPassword;
        }

        public String getSecureProtocol() {
            return secureProtocol;
        }

        public String getKeystorePath() {
            return keystorePath;
        }

        public String getKeystorePassword() {
            return keystorePassword;
        }

        public String getKeyPassword() {
            return keyPassword;
        }
    }
}
