package com.soltevo.oci.platform.common.http;

import com.soltevo.oci.platform.common.table.PreparedStatementWrapper;
import com.soltevo.oci.platform.common.table.TableException;
import com.soltevo.oci.platform.common.table.TableResultParserDefault;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.sql.Connection;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;
import org.apache.http.util.EntityUtils;

/**
 * Check HTTP files and stream the content to the given file parser.
 */
public class FileChecker {
    /**
     * Gate host
     */
    public static final String DEFAULT_HOST = "gate.vendor.example";

    /**
     * HTTP port
     */
    public static final int DEFAULT_PORT = 80;
    
    /**
     * HTTP secure port
     */
    public static final int DEFAULT_SECURE_PORT = 443;

    /**
     * Enumeration for protocols
     */
    public enum Protocol {
        /**
         * HTTP protocol.
         */
        HTTP("http"),
        /**
         * HTTPS protocol.
         */
        HTTPS("https");

        final String value;

        Protocol(String value) {
            this.value = value;
        }

        /**
         * @see Object#toString()
         */
        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * All settings are fixed at construction. Every request builds its own client and shuts it
     * down.
     */
    private final Protocol protocol;
    private final String host;
    private final int port;
    private final Protocol proxyProtocol;
    private final HttpProxyConfiguration proxyConfig;

    /**
     * @param protocol Protocol
     * @param host Host
     * @param port Port
     * @param proxyProtocol Proxy Protocol
     * @param proxyConfig Proxy host
     */
    public FileChecker(Protocol protocol, String host, int port, Protocol proxyProtocol, HttpProxyConfiguration proxyConfig) {
        this.host = host;
        this.protocol = protocol;
        this.port = port;
        this.proxyProtocol = proxyProtocol;
        this.proxyConfig = proxyConfig;
    }

    /**
     * @param protocol Protocol
     * @param host Host
     * @param port Port
     */
    public FileChecker(Protocol protocol, String host, int port) {
        // Uses the default proxy configuration, with HTTP to reach the proxy.
        this(protocol, host, port, Protocol.HTTP, HttpProxyConfiguration.DEFAULT);
    }

    /**
     * Null-safe: two nulls count as the same.
     */
    private boolean isSame(String s1, String s2) {
        return s1 != null ? s1.equals(s2) : (s2 == null);
    }

    /**
     * Returns whether the two file checkers point to the same file
     * @param that FileChecker to compare
     * @return Whether the two file checkers point to the same file
     */
    public boolean isSame(FileChecker that) {
        // proxyProtocol is not compared. proxyConfig and that must not be null.
        return this.protocol == that.protocol
                && isSame(this.host, that.host)
                && this.port == that.port
                && this.proxyConfig.equals(that.proxyConfig);
    }

    /**
     * @return Host the HTTP link is pointing to
     */
    public String getHost() {
        return host;
    }

    /**
     * Process the given file parsing the returned stream by the given file parser.
     * HTTP error responses will result in {@link IOException I/O exception}.
     *
     * @param path path to the file to fetch
     * @param fileParser The file parser to parse the stream
     *
     * @throws IOException HTTP responded with status other than 200 (OK)
     */
    public void processFile(String path, FileParser fileParser) throws IOException {
        InputStream is = null;
        DefaultHttpClient httpClient = getHttpClient();
        try {
            URL url = new URL(protocol.toString(), host, port, path);
            HttpGet httpGet = new HttpGet(url.toString());
            HttpResponse httpResponse = httpClient.execute(httpGet);
            final int responseCode = httpResponse.getStatusLine().getStatusCode();
            // Any status other than 200, including other 2xx codes and redirects, fails before the
            // body is read.
            if (responseCode != HttpStatus.SC_OK) {
                throw new IOException("HTTP request failed with status "
                        + responseCode
                        + " "
                        + httpResponse.getStatusLine().getReasonPhrase());
            }
            HttpEntity entity = httpResponse.getEntity();
            is = entity.getContent();
            // The parser reads while the connection is open and must be done with the stream when
            // it returns.
            fileParser.parse(is);
            // Drains whatever the parser left unread.
            EntityUtils.consume(entity);
        } finally {
            // Shutdown runs on success and failure alike. Close errors are ignored so they cannot
            // replace an exception from the parser.
            httpClient.getConnectionManager().shutdown();
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                // just closing
            }
        }
    }

    /**
     * Read a remote file if it is newer than the given {@code lastModifiedTime} from HTTP server.
     *
     * @param remotePath remote path
     * @param lastModifiedTime value of the Last-Modified header of a previous response (the one returning current content)
     * @return remote file if it is newer or {@code null}
     * @throws Exception exception if unable to read the the file
     */
    public RemoteFile getIfModifiedSince(String remotePath, String lastModifiedTime) throws Exception {
        // remotePath is sent as the request target. Host and port are given separately below.
        final HttpGet httpGet = new HttpGet(remotePath);
        if (lastModifiedTime != null) {
            // The value is sent back exactly as received in Last-Modified. A null value makes the
            // request unconditional.
            httpGet.addHeader("If-Modified-Since", lastModifiedTime);
        }

        final DefaultHttpClient httpClient = getHttpClient();

        try {
            final HttpHost httpHost = new HttpHost(host, port, protocol.toString());
            final HttpResponse response = httpClient.execute(httpHost, httpGet);

            // A 304 response means the caller's copy is current.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_MODIFIED) {
                // okay just not modified
                return null;
            }

            // 304 and 407 are handled specially here. Any other status than 200 fails.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED) {
                throw new Exception("Invalid proxy authentication for user " + proxyConfig.getUserName());
            }
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new IOException("HTTP request failed with status "
                        + response.getStatusLine().getStatusCode()
                        + " "
                        + response.getStatusLine().getReasonPhrase());
            }

            // Stays null when the server sends no Last-Modified, so the next call fetches
            // unconditionally.
            String newLastModifiedTime = null;
            Header lastModifiedHeader = response.getFirstHeader("Last-Modified");
            if (lastModifiedHeader != null) {
                newLastModifiedTime = lastModifiedHeader.getValue();
            }

            HttpEntity entity = response.getEntity();
            // content length is -1 when the server does not send it
            StringWriter writer = new StringWriter(Math.max((int) entity.getContentLength(), 0));
            // Decodes the body with the platform default charset.
            IOUtils.copy(entity.getContent(), writer);
            EntityUtils.consume(entity);

            return new RemoteFile(new URL(protocol.toString(), host, port, remotePath), writer.toString(), newLastModifiedTime);

        } catch (Throwable e) {
            // Every failure, including the proxy one above, is wrapped. The message has no space
            // after the prefix, e.g. "INTERNAL ERRORtimeout".
            throw new Exception("INTERNAL ERROR" + e.getMessage(), e);

        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Remote File.
     */
    public static class RemoteFile {
        /**
         * The whole body is held in memory as one string.
         */
        final URL url;
        final String content;
        final String lastModifiedTime;

        /**
         * Constructor.
         *
         * @param url url
         * @param content content of the file
         * @param lastModifiedTime Last-Modified header value
         */
        public RemoteFile(URL url, String content, String lastModifiedTime) {
            this.url = url;
            this.content = content;
            this.lastModifiedTime = lastModifiedTime;
        }

        /**
         * @return URL of the file
         */
        public URL getUrl() {
            return url;
        }

        /**
         * @return File content
         */
        public String getContent() {
            return content;
        }

        /**
         * @return Last-Modified header value
         */
        public String getLastModifiedTime() {
            return lastModifiedTime;
        }
    }

    /**
     * Gets HTTP client.
     *
     * @return HTTP client
     * @throws IOException I/O error
     */
    private DefaultHttpClient getHttpClient() throws IOException {
        SSLSocketFactory sslFactory;
        try {
            // Uses the library's default SSL socket factory.
            sslFactory = SSLSocketFactory.getSocketFactory();
        } catch (Exception e) {
            throw new IOException("Cannot create SSLSocketFactory " + e.getMessage(), e);
        }
        final SchemeRegistry schemeRegistry = new SchemeRegistry();
        // 80 and 443 are the ports used when a request gives none.
        schemeRegistry.register(new Scheme(Protocol.HTTP.toString(), DEFAULT_PORT, PlainSocketFactory.getSocketFactory()));
        schemeRegistry.register(new Scheme(Protocol.HTTPS.toString(), DEFAULT_SECURE_PORT, sslFactory));

        final ClientConnectionManager cm = new BasicClientConnectionManager(schemeRegistry);
        final DefaultHttpClient httpClient = new DefaultHttpClient(cm);

        // Proxy credentials are set whenever a user name is given, even an empty one, and only for
        // the proxy's host and port.
        if (proxyConfig.isEnabled()) {
            String host = proxyConfig.getHost();
            int port = proxyConfig.getPort();
            String username = proxyConfig.getUserName();
            if (username != null) {
                AuthScope authScope = new AuthScope(host, port);
                Credentials credentials = new UsernamePasswordCredentials(username, proxyConfig.getPassword());
                httpClient.getCredentialsProvider().setCredentials(authScope, credentials);
            }
            // The proxy is reached with proxyProtocol, independent of the target protocol.
            HttpHost httpHost = new HttpHost(host, port, proxyProtocol.toString());
            httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, httpHost);
        }

        return httpClient;
    }

    /**
     * An empty value is treated like a missing one. A TableException also yields null.
     */
    private static String getParamString(Connection connection, String param) {
        try {
            String s = PreparedStatementWrapper.create(
                    connection,
                    "SELECT value FROM sanscreen.param WHERE param='" + param + "'",
                    TableResultParserDefault.STRING).executeQueryEx().stream().findFirst().orElse(null);
            if (s == null || s.isEmpty()) {
                return null;
            }
            return s;
        } catch (TableException e) {
            // return default
            return null;
        }
    }

    private static long getParamLong(Connection connection, String param, long defaultValue) {
        try {
            return PreparedStatementWrapper.executeFunctionQuery(
                    connection,
                    "SELECT value FROM sanscreen.param WHERE param='" + param + "'",
                    defaultValue);
        } catch (TableException e) {
            // return default
            return defaultValue;
        }
    }

    /**
     * Gets SL gate file checker for updating the phone home signature.
     *
     * @param connection db connection
     * @param httpProxyConfiguration proxy configuration
     * @return gate file checker to be used to download phone home signature
     */
    public static FileChecker createGateFileChecker(Connection connection, HttpProxyConfiguration httpProxyConfiguration) {
        // Falls back to DEFAULT_HOST when the parameter is missing, empty or unreadable.
        String host = getParamString(connection, "PHONE_HOME_FTP_ADDRESS");
        host = host != null ? host : DEFAULT_HOST;

        // Both branches use HTTPS on port 443 and differ only in proxy settings.
        if (httpProxyConfiguration.isEnabled()) {
            return new FileChecker(FileChecker.Protocol.HTTPS, host, DEFAULT_SECURE_PORT, FileChecker.Protocol.HTTP, httpProxyConfiguration);
        }
        return new FileChecker(FileChecker.Protocol.HTTPS, host, DEFAULT_SECURE_PORT);
    }
}
