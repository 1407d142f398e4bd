/*
 * A single shared instance builds every request URI from the scheme, host and port in
 * HashiCorpVaultConfig.
 */
package com.soltevo.oci.central.vault;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.client.utils.URIBuilder;

public class VaultHttpClientHelper extends HttpClientHelper {

  private static final VaultHttpClientHelper INSTANCE = new VaultHttpClientHelper();

  private VaultHttpClientHelper() {}

  public static VaultHttpClientHelper getInstance() {
    return INSTANCE;
  }

  @Override
  protected URI getUri(String url) throws URISyntaxException {
    URIBuilder baseUriBuilder = new URIBuilder();
    baseUriBuilder.setScheme(HashiCorpVaultConfig.getValueOrDefault("VAULT_HTTP_SCHEME", "https"))
            .setHost(HashiCorpVaultConfig.getValueOrDefault("VAULT_HOST_NAME", HashiCorpVaultConfig.getVaultHostName()))
            .setPort(HashiCorpVaultConfig.getVaultHostPort());
    return new URI(baseUriBuilder.build().toString() + "/v1/" + url);
  }
}
