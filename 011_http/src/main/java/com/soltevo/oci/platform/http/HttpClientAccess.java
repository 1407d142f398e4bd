/*
 * Builds and hands out pooled Apache HTTP clients configured from system properties or environment
 * variables, with TLS trust, optional proxy authentication, retries and a request interceptor that
 * puts a bearer JWT on every request. One shared instance is built eagerly with the configured
 * socket timeout. getInstance returns it for a null or -1 timeout and builds a fresh client with
 * its own pool for any other value. The constructor sets up, in order, the trust material, scheme
 * registry, timeouts, pool, retry handler, proxy, interceptors and shutdown hook.
 */
package com.soltevo.oci.platform.http;

import com.soltevo.oci.common.TrustStoreCredentialProvider;
import com.soltevo.oci.jwt.ExpiredTokenException;
import com.soltevo.oci.jwt.InvalidTokenException;
import com.soltevo.oci.jwt.JWTAuthData;
import com.soltevo.oci.jwt.JWTUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.ProxyAuthenticationStrategy;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HttpClientAccess {
    private static final Logger logger = LogManager.getLogger();

    /**
     * Built when the class loads, so an exception from the constructor surfaces as an
     * ExceptionInInitializerError on first use of the class.
     */
    private static final HttpClientAccess INSTANCE = new HttpClientAccess(-1);
    private final CloseableHttpClient httpClient;

    /**
     * A system property wins over an environment variable of the same name, which wins over the
     * default. The caller parses the string, so a non-numeric value fails there.
     */
    private static String getValueOrDefault(String propertyKey, String defaultVal) {
        if (System.getProperty(propertyKey) != null) {
            return System.getProperty(propertyKey);
        }

        if (System.getenv(propertyKey) != null) {
            return System.getenv(propertyKey);
        }

        return defaultVal;
    }

    private HttpClientAccess(Integer readTimeout) {
        this(readTimeout, true);
    }

    /**
     * readTimeout is in seconds, and any negative value means the socket timeout comes from
     * configuration. Example: 30 gives 30000 ms, while -1 reads RMI_HTTP_SOCKET_TIMEOUT_MILLIS or
     * falls back to 15000.
     */
    private HttpClientAccess(Integer readTimeout, boolean addShutdownHook) {
        final String RMI_HTTP_REQUEST_RETRY_COUNT_KEY = "RMI_HTTP_REQUEST_RETRY_COUNT";
        final String RMI_HTTP_CONNECTION_TIMEOUT_MILLIS_KEY = "RMI_HTTP_CONNECTION_TIMEOUT_MILLIS";
        final String RMI_HTTP_SOCKET_TIMEOUT_MILLIS_KEY = "RMI_HTTP_SOCKET_TIMEOUT_MILLIS";
        final String RMI_HTTP_CONNECTION_REQUEST_TIMEOUT_MILLIS_KEY = "RMI_HTTP_CONNECTION_REQUEST_TIMEOUT_MILLIS";
        final String RMI_HTTP_CONNECTION_POOL_MAX_TOTAL_KEY = "RMI_HTTP_CONNECTION_POOL_MAX_TOTAL";
        final String RMI_HTTP_CONNECTION_POOL_MAX_PER_ROUTE_KEY = "RMI_HTTP_CONNECTION_POOL_MAX_PER_ROUTE";
        // These parses sit outside the try block, so a non-numeric setting throws
        // NumberFormatException directly rather than RmiHttpRuntimeException.
        final int RMI_HTTP_REQUEST_RETRY_COUNT = Integer.parseInt(getValueOrDefault(RMI_HTTP_REQUEST_RETRY_COUNT_KEY, "5"));
        final int RMI_HTTP_CONNECTION_TIMEOUT_MILLIS = Integer.parseInt(getValueOrDefault(RMI_HTTP_CONNECTION_TIMEOUT_MILLIS_KEY, "15000"));
        final int RMI_HTTP_CONNECTION_REQUEST_TIMEOUT_MILLIS = Integer.parseInt(getValueOrDefault(RMI_HTTP_CONNECTION_REQUEST_TIMEOUT_MILLIS_KEY, "15000"));
        // read timeout as seconds and convert to milliseconds
        final int RMI_HTTP_SOCKET_TIMEOUT_MILLIS = readTimeout < 0
                ? Integer.parseInt(getValueOrDefault(RMI_HTTP_SOCKET_TIMEOUT_MILLIS_KEY, "15000"))
                : readTimeout * 1000;

        // Pool limits default to 200 connections overall and 100 per route, so two busy routes can
        // take the whole pool.
        final int RMI_HTTP_CONNECTION_POOL_MAX_TOTAL = Integer.parseInt(getValueOrDefault(RMI_HTTP_CONNECTION_POOL_MAX_TOTAL_KEY, "200"));
        final int RMI_HTTP_CONNECTION_POOL_MAX_PER_ROUTE = Integer.parseInt(getValueOrDefault(RMI_HTTP_CONNECTION_POOL_MAX_PER_ROUTE_KEY, "100"));

        try {
            SSLConnectionSocketFactory sslsf;
            SSLContextBuilder builder = new SSLContextBuilder();
            // Only the first TrustStoreCredentialProvider found is used: its trust store backs the
            // SSL context and DomainHostnameVerifier checks hostnames. With no provider,
            // TrustSelfSignedStrategy accepts self-signed chains and NoopHostnameVerifier performs
            // no hostname check.
            Iterator<TrustStoreCredentialProvider> providerIterator = ServiceLoader.load(TrustStoreCredentialProvider.class).iterator();
            if (providerIterator.hasNext()) {
                TrustStoreCredentialProvider trustStoreCredentialProvider = providerIterator.next();
                String trustStorePassword = trustStoreCredentialProvider.getTrustStorePassword();
                File trustStoreFile = trustStoreCredentialProvider.getTrustStoreFile();
                // A null password from the provider throws here, and the catch below wraps the
                // exception.
                builder.loadTrustMaterial(trustStoreFile, trustStorePassword.toCharArray());
                sslsf = new SSLConnectionSocketFactory(builder.build(), new DomainHostnameVerifier());
            } else {
                builder.loadTrustMaterial(null, new TrustSelfSignedStrategy());
                sslsf = new SSLConnectionSocketFactory(builder.build(), new NoopHostnameVerifier());
            }
            // Maps each URL scheme to its socket factory, and the pool uses this registry for
            // every connection it opens.
            Registry<ConnectionSocketFactory> r = RegistryBuilder.<ConnectionSocketFactory>create().register("http", PlainConnectionSocketFactory.getSocketFactory())
                    .register("https", sslsf).build();
            // The connection request timeout bounds the wait for a pooled connection, the connect
            // timeout bounds the TCP handshake, and the socket timeout bounds the gap between
            // incoming data.
            RequestConfig.Builder requestConfigBuilder = RequestConfig.custom()
                    .setConnectionRequestTimeout(RMI_HTTP_CONNECTION_REQUEST_TIMEOUT_MILLIS)
                    .setConnectTimeout(RMI_HTTP_CONNECTION_TIMEOUT_MILLIS)
                    .setSocketTimeout(RMI_HTTP_SOCKET_TIMEOUT_MILLIS);
            final PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(r);
            // Increase max total connection to RMI_HTTP_CONNECTION_POOL_MAX_TOTAL
            connectionManager.setMaxTotal(RMI_HTTP_CONNECTION_POOL_MAX_TOTAL);
            // Increase default max connection per route to RMI_HTTP_CONNECTION_POOL_MAX_PER_ROUTE
            connectionManager.setDefaultMaxPerRoute(RMI_HTTP_CONNECTION_POOL_MAX_PER_ROUTE);
            HttpClientBuilder httpClientBuilder = HttpClients.custom();
            httpClientBuilder.setConnectionManager(connectionManager);
            // With requestSentRetryEnabled false, requests already sent are not retried. The empty
            // list means no IOException subtype is excluded from the up to
            // RMI_HTTP_REQUEST_RETRY_COUNT retries.
            httpClientBuilder.setRetryHandler(new CustomRmiHttpRequestRetryHandler(RMI_HTTP_REQUEST_RETRY_COUNT, false, Collections.emptyList()));
            // Proxy settings come only from system properties, not from environment variables as
            // getValueOrDefault allows.
            String auProxyHost = System.getProperty("au.proxy.host");
            String auProxyPort = System.getProperty("au.proxy.port");
            String auProxyUser = System.getProperty("au.proxy.user");
            String auProxyPassword = System.getProperty("au.proxy.password");
            String auProxyDomain = System.getProperty("au.proxy.domain");
            // Host and port must both be set, and a non-numeric port throws NumberFormatException,
            // which the catch wraps.
            if (auProxyHost != null && auProxyPort != null) {
                // Set proxy on the http client instead of global system properties
                logger.info("set proxy to httpclient");
                httpClientBuilder.setProxy(new HttpHost(auProxyHost, Integer.parseInt(auProxyPort)));
                // Credentials are added only when both user and password are set, and the
                // AuthScope limits them to the proxy host and port.
                if (auProxyUser != null && auProxyPassword != null) {
                    CredentialsProvider credsProvider = new BasicCredentialsProvider();
                    if (auProxyDomain != null) {
                        // set NTCredentials only when a domain name is given
                        logger.info("set proxy NTCredentials to httpclient");
                        // The NTCredentials carry no workstation name, only user, password and
                        // domain.
                        credsProvider.setCredentials(new AuthScope(auProxyHost, Integer.parseInt(auProxyPort)), new NTCredentials(auProxyUser, auProxyPassword, null, auProxyDomain));
                    } else {
                        logger.info("set proxy UsernamePasswordCredentials to httpclient");
                        credsProvider.setCredentials(new AuthScope(auProxyHost, Integer.parseInt(auProxyPort)), new UsernamePasswordCredentials(auProxyUser, auProxyPassword));
                    }
                    httpClientBuilder.setProxyAuthenticationStrategy(new ProxyAuthenticationStrategy()).setDefaultCredentialsProvider(credsProvider);
                    // With a domain, NTLM is tried before Basic, and without one only Basic is
                    // used. This must run before the request config is built below, or the schemes
                    // would be lost.
                    requestConfigBuilder.setProxyPreferredAuthSchemes(auProxyDomain != null ? Arrays.asList("NTLM", "Basic") : Collections.singletonList("Basic"));
                }
            }
            httpClientBuilder.setDefaultRequestConfig(requestConfigBuilder.build());
            // add interceptors:
            boolean disableJwtAuth = "true".equalsIgnoreCase(getValueOrDefault("DISABLE_JWT_AUTH", "false"));
            if (!disableJwtAuth) {
                // Every interceptor found by ServiceLoader is added in discovery order, and
                // CustomRequestInterceptor is added only when none is found.
                Iterator<HttpRequestInterceptor> iterator = ServiceLoader.load(HttpRequestInterceptor.class).iterator();
                if (iterator.hasNext()) {
                    // use the interceptors provided through the ServiceLoader
                    while (iterator.hasNext()) {
                        httpClientBuilder.addInterceptorLast(iterator.next());
                    }
                } else {
                    // otherwise fall back to the default JWT interceptor
                    httpClientBuilder.addInterceptorLast(new CustomRequestInterceptor());
                }
            }
            httpClient = httpClientBuilder.build();
            // The hook closes this client at JVM exit. Without it, nothing in this class closes
            // the client.
            if (addShutdownHook) {
                Runtime.getRuntime().addShutdownHook(new HttpClientShutdownHook(httpClient));
            }
            logger.info("Http client has been created.");
        } catch (Exception e) {
            String msg = "Failed to create http client.";
            logger.error(msg, e);
            throw new RmiHttpRuntimeException(msg, e);
        }
    }

    /**
     * The default instance's client is shared by all of its callers, so closing it closes it for
     * every one of them.
     */
    public CloseableHttpClient get() {
        return httpClient;
    }

    public static HttpClientAccess getInstance(Integer timeoutOverride) {
        return getInstance(timeoutOverride, true);
    }

    /**
     * Only null and -1 select the shared instance, and any other value, even another negative,
     * builds a separate client and pool. Example: -5 builds a new instance whose constructor,
     * seeing a negative value, still reads the socket timeout from configuration.
     */
    public static HttpClientAccess getInstance(Integer timeoutOverride, boolean addShutdownHook) {
        if (timeoutOverride == null || timeoutOverride == -1) {
            return INSTANCE;
        } else {
            return new HttpClientAccess(timeoutOverride, addShutdownHook);
        }
    }

    /**
     * Adds no behaviour of its own. It passes an explicit retry count, sent-request flag and
     * excluded-exception list to the DefaultHttpRequestRetryHandler constructor.
     */
    private static class CustomRmiHttpRequestRetryHandler extends DefaultHttpRequestRetryHandler {

        CustomRmiHttpRequestRetryHandler(int retryCount, boolean requestSentRetryEnabled,
                                         Collection<Class<? extends IOException>> clazzes) {
            super(retryCount, requestSentRetryEnabled, clazzes);
        }
    }

    private static class HttpClientShutdownHook extends Thread {
        private final CloseableHttpClient httpClient;

        HttpClientShutdownHook(CloseableHttpClient httpClient) {
            this.httpClient = httpClient;
        }

        @Override
        public void run() {
            // An exception from close is logged and rethrown, which ends only this hook thread.
            if (this.httpClient != null) {
                try {
                    logger.info("Closing http client.");
                    this.httpClient.close();
                } catch (IOException e) {
                    String msg = "Failed to close http client.";
                    logger.error(msg, e);
                    throw new RmiHttpRuntimeException(msg, e);
                }
            }
        }
    }

    /**
     * Puts a bearer JWT with a fixed full role set on every request and asks for compressed
     * responses.
     */
    private static class CustomRequestInterceptor implements HttpRequestInterceptor {

        /**
         * An incoming bearer token is re-issued with full roles. Without one, an internal token is
         * made for the tenant in the X-TenantId header, and that tenant is null when the header is
         * absent.
         */
        private void addJwtTokenToHeader(HttpRequest request) {

            String userJwt = getUserJwt(request);
            if (userJwt != null && !userJwt.isEmpty()) {
                logger.debug("updating provided user jwt with all roles");
                userJwt = overrideUserJwtWithFullRoles(userJwt);
            } else {
                String tenantId = getTenantId(request);
                userJwt = getUserTokenWithFullRoles(tenantId);
                logger.debug("created user jwt with all roles and tenantId {}", tenantId);
            }
            String authHeader = "Bearer " + userJwt;
            // setHeader replaces any Authorization header already present instead of adding a
            // second one.
            request.setHeader("Authorization", authHeader);
        }

        private String getTenantId(HttpRequest request) {
            if (request.containsHeader(EjbHttpUtils.TENANTID_HEADER_IDENTIFIER)) {
                return request.getFirstHeader(EjbHttpUtils.TENANTID_HEADER_IDENTIFIER).getValue();
            }
            return null;
        }

        private String getUserJwt(HttpRequest request) {
            if (request.containsHeader("Authorization")) {
                String authHeader = request.getFirstHeader("Authorization").getValue();
                if (authHeader != null && authHeader.startsWith("Bearer ")) {
                    // replace removes every occurrence of the prefix, not just the leading one.
                    // Example: Bearer abc becomes abc.
                    return authHeader.replace("Bearer ", "");
                }
            }
            return null;
        }

        private void logNullTenantIdSource(String tenantId, String logMessage) {
            if (tenantId == null) {
                try {
                    throw new Exception(logMessage);
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }


        /**
         * The token is set first, and addHeader appends, so an Accept-Encoding header already on
         * the request stays beside this one.
         */
        @Override
        public void process(HttpRequest request, HttpContext context) {
            addJwtTokenToHeader(request);
            // accept compressed responses
            request.addHeader("Accept-Encoding", "gzip, deflate");
        }

        // wrap the user jwt in a token containing all roles
        private String overrideUserJwtWithFullRoles(String userTokenString) {
            // An expired or unparsable token is passed on unchanged, while other runtime
            // exceptions from JWTUtils propagate.
            try {
                JWTAuthData userJwt = JWTUtils.fromJWT(userTokenString);
                return genTokenWithFullRoles(userJwt.getTenant(), userJwt.getLogin(), userJwt.getClaims());
            } catch (ExpiredTokenException | InvalidTokenException e) {
                logger.error("Exception thrown during overriding user JWT, defaulting to original", e);
                return userTokenString;
            }
        }

        /**
         * The new token expires 60 minutes from now and always carries the admin, user, guest and
         * acquisition roles, keeping the given tenant, login and claims.
         */
        private String genTokenWithFullRoles(String tenantId, String login, Map<String, String> claims) {
            Calendar now = Calendar.getInstance();
            now.add(Calendar.MINUTE, 60);
            return JWTUtils.toJWT(new JWTAuthData(tenantId, login, now.getTime(), claims,
                    new String[]{"admin", "user", "guest", "acquisition"}));
        }

        /**
         * Uses the fixed login _internal with placeholder displayName, name and email claims.
         */
        private String getUserTokenWithFullRoles(String tenantId) {
            Map<String, String> claims = new HashMap<>();
            claims.put("displayName", "internalUserDisplayName");
            claims.put("name", "internalUserName");
            claims.put("email", "internalUserEmail");
            return genTokenWithFullRoles(tenantId, "_internal", claims);
        }
    }
}
