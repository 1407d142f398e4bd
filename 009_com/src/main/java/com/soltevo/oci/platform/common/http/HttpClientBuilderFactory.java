/*
 * Sets up an Apache HTTP client builder with an optional proxy, a TLS 1.2 socket factory and
 * optional host credentials. getHttpClientBuilder creates one credentials provider and one
 * socket-factory registry, lets the helper methods fill them, and then finalizeHttpClientBuilder
 * attaches both to the builder. The registry is built only in that last step, so it holds whatever
 * configureHttps managed to register. The builder is returned unbuilt, so callers can still change
 * it before building.
 */
package com.soltevo.oci.platform.common.http;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Factory for HTTP client builders.
 */
@Deprecated
public class HttpClientBuilderFactory {
    private static final Logger logger = LogManager.getLogger();

    /**
     * Creates an HTTP client builder with the given proxy, HTTPS and host credential settings.
     *
     * @param isHttps whether HTTPS is configured
     * @param proxyConfiguration proxy configuration
     * @param hostUsername user name for the host, set only together with the password
     * @param hostPassword password for the host, set only together with the user name
     * @return configured HTTP client builder
     */
    public static HttpClientBuilder getHttpClientBuilder(boolean isHttps, HttpProxyConfiguration proxyConfiguration, String hostUsername, String hostPassword) {
        BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
        RegistryBuilder<ConnectionSocketFactory> registryBuilder
                = RegistryBuilder.create();

        // Plain http is always registered; https is added only when isHttps is true and the TLS
        // setup succeeds, so without it https targets have no socket factory.
        registryBuilder.register("http", PlainConnectionSocketFactory.getSocketFactory());

        configureProxy(proxyConfiguration, credentialsProvider, httpClientBuilder);
        if (isHttps) {
            configureHttps(httpClientBuilder, registryBuilder);
        }

        // Credentials are set only when both values are given; exactly one logs a warning and sets
        // nothing, and neither is silently skipped.
        if (hostUsername != null || hostPassword != null) {
            if (hostUsername == null || hostPassword == null) {
                logger.warn("Only host username or host password provided. Both required, credentials not set");
            } else {
                setCredentialsForHostAccess(hostUsername, hostPassword, credentialsProvider);
            }
        }

        finalizeHttpClientBuilder(httpClientBuilder, credentialsProvider, registryBuilder);

        return httpClientBuilder;
    }

    /**
     * Does nothing when the proxy is disabled; otherwise proxy credentials are scoped to the
     * proxy's host and port, and a null or empty user name skips them.
     */
    private static void configureProxy(HttpProxyConfiguration proxyConfiguration, CredentialsProvider credentialsProvider, HttpClientBuilder httpClientBuilder) {
        if (proxyConfiguration.isEnabled()) {
            String host = proxyConfiguration.getHost();
            int port = proxyConfiguration.getPort();
            AuthScope authScope = new AuthScope(host, port);

            String username = proxyConfiguration.getUserName();
            if (username != null && username.length() > 0) {
                String password = proxyConfiguration.getPassword();
                UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(username, password);
                credentialsProvider.setCredentials(authScope, credentials);
            }

            // No scheme is given, so the proxy is reached over plain http.
            HttpHost proxy = new HttpHost(host, port);
            httpClientBuilder.setProxy(proxy);
        }
    }

    private static void configureHttps(HttpClientBuilder httpClientBuilder, RegistryBuilder<ConnectionSocketFactory> registryBuilder) {
        try {
            SSLContext sslContext = new SSLContextBuilder()
                    .useProtocol("TLSv1.2")
                    .build();
            SSLConnectionSocketFactory sslConnectionSocketFactory = new SSLConnectionSocketFactory(sslContext,
                    SSLConnectionSocketFactory.getDefaultHostnameVerifier());

            httpClientBuilder.setSSLSocketFactory(sslConnectionSocketFactory);

            registryBuilder.register("https", sslConnectionSocketFactory);
        } catch (Exception ex) {
            // The failure is only logged, so the builder is still returned, but without an https
            // factory in the registry.
            logger.warn("Exception while setting HTTPS configuration of HttpClientBuilder", ex);
        }
    }

    private static void setCredentialsForHostAccess(String hostUsername, String hostPassword, CredentialsProvider credentialsProvider) {
        // AuthScope.ANY matches every host, port and realm, so these credentials are offered to
        // any server that asks.
        credentialsProvider.setCredentials(
                new AuthScope(AuthScope.ANY),
                new UsernamePasswordCredentials(hostUsername, hostPassword));
    }

    private static void finalizeHttpClientBuilder(HttpClientBuilder httpClientBuilder,
            CredentialsProvider credentialsProvider, RegistryBuilder<ConnectionSocketFactory> registryBuilder) {
        httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);

        // Once the builder has its own connection manager, it ignores the SSL factory set by
        // setSSLSocketFactory, so https works only through this registry entry.
        Registry<ConnectionSocketFactory> registry = registryBuilder.build();
        // The basic manager holds a single connection, so a client built from this builder cannot
        // run requests in parallel.
        BasicHttpClientConnectionManager httpConnManager = new BasicHttpClientConnectionManager(registry);
        httpClientBuilder.setConnectionManager(httpConnManager);
    }
}
