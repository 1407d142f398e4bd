package com.soltevo.oci.central.vault;

import com.soltevo.ci.ssl.SslValidationContextHolder;
import com.soltevo.ci.ssl.httpclient4.HostnameVerifierSupplier;
import com.soltevo.ci.ssl.httpclient4.SslSocketFactorySupplier;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpMessage;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Base for JSON-over-HTTP calls. Subclasses supply getUri. Every request builds its own client and
 * closes it afterwards, so no connections are reused between calls.
 */
public abstract class HttpClientHelper {
  private static final Logger log = LogManager.getLogger(HttpClientHelper.class);
  /**
   * Read once at class load. When the variable is unset the count is 3. A non-numeric value makes
   * parseInt throw during static initialisation, and the class then fails to load.
   */
  private static int HTTP_REQUEST_RETRY_COUNT;

  private static final String HTTP_REQUEST_RETRY_COUNT_KEY = "HTTP_REQUEST_RETRY_COUNT";

  static {
    if (System.getenv(HTTP_REQUEST_RETRY_COUNT_KEY) != null) {
      HTTP_REQUEST_RETRY_COUNT = Integer.parseInt(System.getenv(HTTP_REQUEST_RETRY_COUNT_KEY));
    } else {
      HTTP_REQUEST_RETRY_COUNT = 3;
    }
  }
  
  /**
   * POST and PUT read requestPayload, so a null payload fails with a NullPointerException for
   * those methods. Every exception is rethrown as CentralVaultClientException carrying the cause's
   * message.
   */
  private JSONObject execute(final String method, final String url, final Header[] headers, final JSONObject requestPayload) throws CentralVaultClientException {

    try (CloseableHttpClient httpclient = getHttpClient()) {
      HttpRequestBase request;
      if ("DELETE".equals(method)) {
        request = new HttpDelete(getUri(url));
      } else if ("GET".equals(method)) {
        request = new HttpGet(getUri(url));
      } else if ("POST".equals(method)) {
        HttpPost httpPost = new HttpPost(getUri(url));
        httpPost.setEntity(new StringEntity(requestPayload.toJSONString(), StandardCharsets.UTF_8));
        request = httpPost;
      } else if ("PUT".equals(method)) {
        HttpPut httpPut = new HttpPut(getUri(url));
        httpPut.setEntity(new StringEntity(requestPayload.toJSONString(), StandardCharsets.UTF_8));
        request = httpPut;
      } else {
        // This is thrown inside the try, so the catch below wraps it a second time with the
        // "Unable to perform HTTP" prefix.
        throw new CentralVaultClientException("Unsupported HTTP request method " + method + " for " + url);
      }

      setHeaders(request, headers);

      log.trace(String.format("HTTP " + method + ": %s", request.getURI().toString()));

      // The handler consumes the whole body before try-with-resources closes the client.
      return httpclient.execute(request, getResponseHandler());
    } catch (Exception e) {
      log.error(e.getMessage());
      throw new CentralVaultClientException("Unable to perform HTTP " + method + " - " + e.getMessage(), e);
    }
  }

  /**
   * Sets headers to the HttpMessage object that is, (either an HttpRequest object, for HTTP requests or an HttpResponse object, for HTTP responses).
   * @param message - HTTP message. <see org.apache.http.HttpMessage />
   * @param headers - authentication / request headers to be set to the HTTP message.
   */
  private void setHeaders(HttpMessage message, Header[] headers) {
    if (headers != null) {
      message.setHeaders(headers);
    }
  }

  private ResponseHandler<JSONObject> getResponseHandler() {
    return response -> {
      int status = response.getStatusLine().getStatusCode();
      // A 404 counts as success, so the caller gets the parsed body, or null when there is no
      // entity, and cannot tell it apart from a 2xx by the return value.
      if ((status >= 200 && status < 300) || status == 404) {
        log.trace(String.format("Response success. Status line: %s", response.getStatusLine().toString()));
        HttpEntity entity = response.getEntity();
        // A body that parses to anything other than a JSON object fails this cast.
        JSONObject respObj = (entity != null) ? (JSONObject) JSONValue.parse(EntityUtils.toString(entity)) : null;
        // the response body may carry tokens or passwords, so its content is not logged
        log.trace("Response object: " + (respObj != null ? "<<REDACTED>>" : null));
        return respObj;
      } else {
        log.trace(String.format("Failed response: %s", EntityUtils.toString(response.getEntity())));
        // Any status other than 2xx or 404 ends up here, and execute or get wraps it in
        // CentralVaultClientException.
        throw new ClientProtocolException("Unexpected response status: " + status);
      }
    };
  }

  private CloseableHttpClient getHttpClient() {
    // Only "true", in any letter case, takes the configured path, and an unset key defaults to it.
    // Any other value falls back to a default client with no timeouts, no lax redirects and no
    // custom retry count.
    String isVaultSecure = HashiCorpVaultConfig.getValueOrDefault("IS_VAULT_SECURE", "true");
    if (Boolean.parseBoolean(isVaultSecure)) {
      // Each limit is 15000 ms: waiting for a pooled connection, connecting, and waiting on the
      // socket between reads.
      RequestConfig requestConfig = RequestConfig.custom()
              .setConnectionRequestTimeout(15000)
              .setConnectTimeout(15000)
              .setSocketTimeout(15000).build();

      // LaxRedirectStrategy also follows redirects for POST, PUT and DELETE, not just for GET and
      // HEAD.
      CloseableHttpClient httpClient = HttpClients.custom().setSSLSocketFactory(new SslSocketFactorySupplier().get())
              .setDefaultRequestConfig(requestConfig).setSSLHostnameVerifier(HostnameVerifierSupplier.INSTANCE.get())
              .setRedirectStrategy(new LaxRedirectStrategy())
              .setRetryHandler(new CustomHttpRequestRetryHandler(HTTP_REQUEST_RETRY_COUNT, false, Collections.emptyList())).build();
      SslValidationContextHolder.clear();
      return httpClient;
    }
    return HttpClients.createDefault();
  }

  /**
   * Adds no behaviour over the parent. It only passes the arguments through.
   */
  private class CustomHttpRequestRetryHandler extends DefaultHttpRequestRetryHandler {
    CustomHttpRequestRetryHandler(int retryCount, boolean requestSentRetryEnabled, Collection<Class<? extends IOException>> clazzes) {
      super(retryCount, requestSentRetryEnabled, clazzes);
    }
  }

  /**
   * Performs DELETE request to the remote url by setting the headers (auth and other headers)
   * @param url - relative URL, resolved through getUri.
   * @param headers - authentication token headers.
   * @throws CentralVaultClientException - if the request fails
   */
  public JSONObject delete(String url, Header[] headers) throws CentralVaultClientException {
    // The null payload is fine here because only POST and PUT read it.
    return execute("DELETE", url, headers,null);
  }

  /**
   * Performs DELETE request to the remote url.
   * @param url - relative URL, resolved through getUri.
   * @throws CentralVaultClientException - if the request fails
   */
  public JSONObject delete(String url) throws CentralVaultClientException {
    return delete(url, null);
  }

  /**
   * Performs GET request to the remote url
   * @param url - relative URL, resolved through getUri.
   * @param headers - headers for the GET request. may contain authentication token in the headers.
   * @return JSONObject - response from the GET request. for non-success http status codes other than 404, this method throws an Exception
   * @throws CentralVaultClientException - if the request fails
   */
  public JSONObject get(String url, Header[] headers) throws CentralVaultClientException {

    // Same flow as execute("GET", ...), except the wrapped message does not include the cause's
    // message.
    try (CloseableHttpClient httpclient = getHttpClient()) {
      HttpGet httpget = new HttpGet(getUri(url));
      setHeaders(httpget, headers);
      log.trace(String.format("HTTP GET: %s", httpget.getURI().toString()));
      return httpclient.execute(httpget, getResponseHandler());
    } catch (Exception e) {
      log.error(e.getMessage());
      throw new CentralVaultClientException("Unable to perform HTTP GET.", e);
    }
  }

  /**
   * Performs a POST request to the given URL and request payload and HTTP request headers.
   * @param url - Target URL to perform HTTP REST API POST call.
   * @param requestPayload - JSON request body for the HTTP POST call
   * @param headers - Headers to be sent to the API endpoint
   * @return - JSON response from the API endpoint.
   * @throws CentralVaultClientException - if the request fails
   */
  public JSONObject post(String url, JSONObject requestPayload, Header[] headers) throws CentralVaultClientException {
    return execute("POST", url, headers, requestPayload);
  }

  public JSONObject post(String url, JSONObject requestPayload) throws CentralVaultClientException{
    return post(url, requestPayload, null);
  }

  public JSONObject put(String url, JSONObject requestPayload) throws CentralVaultClientException {
    return put(url, requestPayload, null);
  }

  public JSONObject put(String url, JSONObject requestPayload, Header[] headers) throws CentralVaultClientException {
    return execute("PUT", url, headers, requestPayload);
  }

  /**
   * Builds the full request URI from the given url.
   * @param url - input string url.
   * @return URI object for the request
   * @throws URISyntaxException
   */
  protected abstract URI getUri(String url) throws URISyntaxException;
}
