/*
 * Sends HTTP requests to a single server through a retry loop and returns either the 2xx body as a
 * string or a ResponseObject. Each public do* method builds a host-less URI from a path and query
 * parameters and wraps it in the matching request type. It passes that request to doHttpRequest or
 * straight to doHttpRequestImpl, which adds headers, creates a new client for each attempt and
 * runs the request against the host taken from serverUrl. All requests made through one instance
 * share a single cookie store, so cookies set by one response are sent with later requests.
 */
package com.soltevo.oci.cache.client;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.client.CookieStore;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * This class is base http client: handles ssl certificates, sessions and generic http requests that can be extended for specific API
 *
 */
@Deprecated
public class HttpRequestClient {
    private static Logger logger = Logger.getLogger(HttpRequestClient.class);

    /**
     * Lives as long as the instance and is attached to each attempt's context, so session cookies
     * carry over across calls and retries.
     */
    private CookieStore cookieStore;
    /**
     * Only the host, port and protocol are read (see getHost); any path in this URL is not part of
     * the request.
     */
    private URL serverUrl;
    /**
     * Number of attempts doHttpRequestImpl makes; at 0 or less it makes none and throws at once.
     */
    private int maxNumberOfTries = 30;
    private int connectionTimeout;
    /**
     * Pause in milliseconds that logHttpRequestError takes after logging. It applies both between
     * retries and to non-2xx results in doHttpRequest.
     */
    private int failRetrySleep = 2000; // Thread.sleep set to 2 seconds

    public HttpRequestClient(URL serverUrl, int connectionTimeout) {
        this.serverUrl = serverUrl;
        this.connectionTimeout = connectionTimeout;
        cookieStore = new BasicCookieStore();
    }

    /**
     * Creates a new client for each attempt, with the SSL context from a default SSLContextBuilder
     * and the default hostname verifier.
     */
    private CloseableHttpClient createClient() throws KeyManagementException, NoSuchAlgorithmException,
                                                      KeyStoreException {
        SSLContextBuilder builder = new SSLContextBuilder();

        SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(builder.build(),
            SSLConnectionSocketFactory.getDefaultHostnameVerifier());
        // The wait for a pooled connection is fixed at 15000 ms. connectionTimeout limits both
        // connecting and each socket read, for example 30000 ms with ExtendedDataClient's default.
        RequestConfig requestConfig = RequestConfig.custom().setConnectionRequestTimeout(15000).
            setConnectTimeout(connectionTimeout).setSocketTimeout(connectionTimeout).build();

        // LaxRedirectStrategy follows redirects for POST and DELETE as well as GET and HEAD.
        return HttpClients.custom().setSSLSocketFactory(sslsf).setDefaultRequestConfig(requestConfig)
            .setRedirectStrategy(new LaxRedirectStrategy()).build();

    }

    private HttpHost getHost() {
        // URL.getPort() returns -1 when the URL has no port, and HttpHost then uses the scheme's
        // default port.
        return new HttpHost(serverUrl.getHost(), serverUrl.getPort(), serverUrl.getProtocol());
    }

    private URI getURI(String path, Map<String, String> params) throws URISyntaxException {
        // The URI holds only a path and query, with no scheme or host, so the target comes only
        // from getHost when the request runs.
        URIBuilder uriBuilder = new URIBuilder();
        uriBuilder.setPath(path);
        for (Map.Entry<String, String> oneParam : params.entrySet()) {
            uriBuilder.setParameter(oneParam.getKey(), oneParam.getValue());
        }
        return uriBuilder.build();

    }

    /**
     * Returns a ResponseObject for any status from 100 to 599, with a body only for 2xx. It
     * retries only when the status is outside that range, and any IOException or SSL setup error
     * ends the loop at once.
     */
    private ResponseObject doHttpRequestImpl(HttpRequestBase request, Map<String, String> headers) throws Exception {

        // Headers are added before the loop, so repeated attempts on the same request object don't
        // add them again.
        for (String headerName : headers.keySet())
            request.addHeader(headerName, headers.get(headerName));

        // Post-decrement runs the body exactly maxNumberOfTries times: 30 attempts with the
        // default, none when set to 0.
        for (int numberOfTries = maxNumberOfTries; numberOfTries-- > 0;) {

            CloseableHttpClient client = null;

            try {
                HttpContext localContext = new BasicHttpContext();
                // Passing the shared store through the context lets cookies persist even though
                // each attempt uses a new client.
                localContext.setAttribute("http.cookie-store", cookieStore);
                HttpHost httpHost = getHost();

                String requestUrl = request.getRequestLine().getMethod() + ":" + httpHost.getSchemeName() + "://"
                                    + httpHost.getHostName() + ":" + httpHost.getPort() + "/"
                                    + request.getRequestLine().getUri();
                client = createClient();
                CloseableHttpResponse response = client.execute(httpHost, request, localContext);
                String method = request.getRequestLine().getMethod();
                String requestUri = request.getRequestLine().getUri();
                logger.debug("Logging in response: >>" + response.getStatusLine() + "<<");
                // The plain Exception thrown here is not caught by the catch below, so a null
                // status line is not retried.
                if (response.getStatusLine() == null) {
                    throw new Exception(String.format("Failed to run %s %s", requestUrl, response.getStatusLine()));
                }

                // Valid HTTP status code
                else if (response.getStatusLine().getStatusCode() >= 100
                         && response.getStatusLine().getStatusCode() < 600) {
                    // A missing entity leaves contentType null, so the MIME type falls back to
                    // application/json and the charset to the platform default. The charset is
                    // only reported and is not passed to EntityUtils.toString.
                    HttpEntity entity = response.getEntity();
                    ContentType contentType = null;
                    if (entity != null) {
                        contentType = ContentType.get(entity);
                    }

                    int statusCode = response.getStatusLine().getStatusCode();
                    String mimeType = contentType != null ? contentType.getMimeType() : "application/json";
                    Charset charset = contentType != null && contentType.getCharset() != null ? contentType.getCharset()
                        : Charset.defaultCharset();
                    // A non-2xx status within the valid range returns at once with a null body, so
                    // 4xx and 5xx responses are never retried here.
                    String responseString = (statusCode >= 200 && statusCode < 300 && entity != null)
                        ? EntityUtils.toString(entity) : null;
                    return new ResponseObject(statusCode, mimeType, responseString, charset.name());
                }

                // FAIL
                else {
                    // Reached only for a status below 100 or at 600 and above. After logging and
                    // sleeping failRetrySleep ms, the loop tries again.
                    logHttpRequestError(method, requestUri, httpHost, response.getStatusLine().getStatusCode(),
                        EntityUtils.toString(response.getEntity()));
                }

            } catch (IOException | KeyStoreException | KeyManagementException | NoSuchAlgorithmException e) {
                // Wrapping the error in a plain Exception ends the loop, so network and SSL
                // failures get no retry.
                throw new Exception(String.format("Failed to run %s, error: %s", request.getRequestLine().getMethod(),
                    e.getMessage()), e);
            } finally {
                // release the connection
                if (request != null) {
                    // This also runs when an attempt returns successfully, so the connection is
                    // released and the client closed before the caller gets the ResponseObject.
                    // The body string has already been read by then.
                    request.releaseConnection();
                }
                if (client != null) {
                    try {
                        client.close();
                    } catch (IOException e) {
                        logger.error("Failed closing connection: " + e.getMessage(), e);
                    }
                }
            }

        }

        // Reached only when every attempt had a status outside 100 to 599, or when
        // maxNumberOfTries is 0 or less.
        throw new Exception(String.format("Failed to do %s: %s, after %s tries", request.getRequestLine().getMethod(),
            request.getRequestLine().getUri(), maxNumberOfTries));

    }

    /**
     * Turns the ResponseObject into a string: the body for 2xx (null if there was no entity),
     * HttpRequestClientNotFoundException for 404, and for any other status a logged error, a
     * failRetrySleep pause and a null return.
     */
    private String doHttpRequest(HttpRequestBase request, Map<String, String> headers) throws Exception {
        String method = request.getRequestLine().getMethod();
        String requestUri = request.getRequestLine().getUri();
        ResponseObject responseObj = doHttpRequestImpl(request, headers);
        HttpHost httpHost = getHost();
        String responseString = null;
        // SUCCESS
        if (responseObj.getStatus() >= 200 && responseObj.getStatus() < 300) {
            responseString = responseObj.getBody();
        }

        // FAIL
        else {
            // FAIL with Not Found http error 404
            if (responseObj.getStatus() == 404) {
                throw new HttpRequestClientNotFoundException();
            } else {
                logHttpRequestError(method, requestUri, httpHost, responseObj.getStatus(), responseObj.getBody());
            }
        }
        return responseString;

    }

    /**
     * Blocks the calling thread for failRetrySleep ms after logging, and this is the only delay
     * between retries in doHttpRequestImpl. An interrupt during the sleep propagates as
     * InterruptedException.
     */
    private void logHttpRequestError(String method, String requestUri, HttpHost httpHost, int statusCode, String payload)
        throws IOException, InterruptedException {
        logger.error("Failed " + method + ":" + httpHost.getSchemeName() + "://" + httpHost.getHostName() + ":"
                     + httpHost.getPort() + "/" + requestUri);
        logger.error("    Status line: " + statusCode);
        logger.error("    Payload: " + payload);
        logger.error("    Sleeping for: " + failRetrySleep + "ms");
        Thread.sleep(failRetrySleep);
    }

    /**
     * Methods without the RawResponse suffix go through doHttpRequest and so return only a 2xx
     * body. The url argument is a path on the server, and params become its query string.
     */
    public String doGet(String url, Map<String, String> params, Map<String, String> headers) throws Exception {
        URI uri = getURI(url, params);
        HttpGet httpget = new HttpGet(uri);
        return doHttpRequest(httpget, headers);
    }

    public String doPost(String url, String body, Map<String, String> params, Map<String, String> headers)
        throws Exception {
        URI uri = getURI(url, params);
        HttpPost httpPost = new HttpPost(uri);
        if (body != null) {
            // StringEntity without a content type sends the body as text/plain in UTF-8.
            httpPost.setEntity(new StringEntity(body, StandardCharsets.UTF_8));
        }
        return doHttpRequest(httpPost, headers);
    }

    public String doPut(String url, String body, Map<String, String> params, Map<String, String> headers)
        throws Exception {
        URI uri = getURI(url, params);
        HttpPut httpPut = new HttpPut(uri);
        if (body != null) {
            httpPut.setEntity(new StringEntity(body, StandardCharsets.UTF_8));
        }
        return doHttpRequest(httpPut, headers);
    }

    public String doPatch(String url, String body, Map<String, String> params, Map<String, String> headers)
        throws Exception {
        URI uri = getURI(url, params);
        HttpPatch httpPatch = new HttpPatch(uri);
        if (body != null) {
            httpPatch.setEntity(new StringEntity(body, StandardCharsets.UTF_8));
        }
        return doHttpRequest(httpPatch, headers);
    }

    public String doDelete(String url, Map<String, String> params, Map<String, String> headers) throws Exception {
        URI uri = getURI(url, params);
        HttpDelete httpDelete = new HttpDelete(uri);
        return doHttpRequest(httpDelete, headers);
    }

    /**
     * RawResponse variants skip doHttpRequest, so a 404 or other non-2xx status comes back as a
     * ResponseObject with a null body instead of an exception or a sleep.
     */
    public ResponseObject doGetRawResponse(String url, Map<String, String> params, Map<String, String> headers)
        throws Exception {
        URI uri = getURI(url, params);
        HttpGet httpget = new HttpGet(uri);
        return doHttpRequestImpl(httpget, headers);
    }

    public ResponseObject doPostRawResponse(String url, String body, Map<String, String> params,
                                            Map<String, String> headers) throws Exception {
        URI uri = getURI(url, params);
        HttpPost httpPost = new HttpPost(uri);
        if (body != null) {
            httpPost.setEntity(new StringEntity(body, StandardCharsets.UTF_8));
        }
        return doHttpRequestImpl(httpPost, headers);
    }

    public ResponseObject doPutRawResponse(String url, String body, Map<String, String> params,
                                           Map<String, String> headers) throws Exception {
        URI uri = getURI(url, params);
        HttpPut httpPut = new HttpPut(uri);
        if (body != null) {
            httpPut.setEntity(new StringEntity(body, StandardCharsets.UTF_8));
        }
        return doHttpRequestImpl(httpPut, headers);
    }

    public ResponseObject doPatchRawResponse(String url, String body, Map<String, String> params,
                                             Map<String, String> headers) throws Exception {
        URI uri = getURI(url, params);
        HttpPatch httpPatch = new HttpPatch(uri);
        if (body != null) {
            httpPatch.setEntity(new StringEntity(body, StandardCharsets.UTF_8));
        }
        return doHttpRequestImpl(httpPatch, headers);
    }

    public ResponseObject doDeleteRawResponse(String url, Map<String, String> params, Map<String, String> headers)
        throws Exception {
        URI uri = getURI(url, params);
        HttpDelete httpDelete = new HttpDelete(uri);
        return doHttpRequestImpl(httpDelete, headers);
    }

    public void setMaxNumberOfTries(int maxNumberOfTries) {
        // Applies to later requests, because each request reads the field when its loop starts.
        this.maxNumberOfTries = maxNumberOfTries;
    }

    public void setFailRetrySleep(int failRetrySleep) {
        // A value of 0 removes the pause; Thread.sleep throws IllegalArgumentException for a
        // negative value.
        this.failRetrySleep = failRetrySleep;
    }

}
