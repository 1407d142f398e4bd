/*
 * Fetches collector patch metadata for a tenant as a JSON object over HTTP. The constructor reads
 * the service URL and connect timeout from injected properties and builds one HttpRequestClient.
 * getMetadataJson then sends a GET on a fixed path with a bearer token from getHeaders and parses
 * the body.
 */
package com.soltevo.oci.cache.client;

import com.soltevo.oci.jwt.JWTAuthData;
import com.soltevo.oci.jwt.JWTUtils;
import com.soltevo.oci.properties.ContainerCommonProperties;
import com.soltevo.oci.properties.ContainerInjectedProperties;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * This class is for service.collector usage
 *
 */
public class ExtendedDataClient {

  private HttpRequestClient client;

  /**
   * Throws ExtendedDataClientException if the configured or default URL cannot be parsed as a URL.
   */
  public ExtendedDataClient() throws ExtendedDataClientException {
    String serviceUrl = ContainerInjectedProperties.getString("service.collector.url",
        ContainerCommonProperties.getK8sClusterServiceURI("ci-service-collector", 8443));
    Integer serviceConnectionTimeoutMs = ContainerInjectedProperties.getInteger("service.collector.connectTimeout", "30000");
    try {
      this.client = new HttpRequestClient(new URL(serviceUrl), serviceConnectionTimeoutMs);
    } catch (MalformedURLException e) {
      throw new ExtendedDataClientException("Error creating extended data client for url: '" + serviceUrl + "', error: " + e.getMessage(), e);
    }
  }

  /**
   * Returns null on a 404, or when the body is null or empty; any other non-2xx status also ends
   * here, because the client returns no body for it. A top-level JSON value that is not an object
   * fails the cast and is wrapped like any other error.
   */
  public JSONObject getMetadataJson(String tenantId) throws ExtendedDataClientException {
    JSONObject metadata = null;
    String metadataJsonStr = null;
    try {
      metadataJsonStr = this.client.doGet("/rest/v1/collector/patch/metadata", Collections.emptyMap(), getHeaders(tenantId));
      if (metadataJsonStr != null && metadataJsonStr.length() > 0) {
        metadata = (JSONObject)new JSONParser().parse(metadataJsonStr);
      }
    } catch (HttpRequestClientNotFoundException e) {
      return null;
    } catch (Exception e) {
      throw new ExtendedDataClientException(e.getMessage(), e);
    }
    return metadata;
  }

  /**
   * Builds a new token on every call, so no token is cached between requests.
   */
  private Map<String, String> getHeaders(String tenantId) {
    return Collections.singletonMap("Authorization", "Bearer " +
        JWTUtils.toJWT(new JWTAuthData(tenantId, "admin", null,
            new String[]{"system_admin"})));
  }

}
