/*
 * Selects the web or API key set, each naming its storage path.
 */
package com.soltevo.oci.jwt;

public enum Type {
  WEB("jwtKeySet"),
  API("apiKeySet");

  private final String keyPath;

  Type(String keyPath) {
    this.keyPath = keyPath;
  }

  public String getPath() {
    return keyPath;
  }
}
