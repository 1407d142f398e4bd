/*
 * A package-private holder for a Vault client token together with its service account name,
 * namespace, policy and lease duration, all set once in the constructor. equals and hashCode
 * compare all five fields, and toString hides the token.
 */
package com.soltevo.oci.central.vault;

import java.time.Duration;
import java.util.Objects;

class VaultAuth {
  private String clientToken;
  private String serviceAccountName;
  private String serviceAccountNamespace;
  private String policy;
  /**
   * The lease duration may be null; equals and hashCode go through Objects, so null fields compare
   * and hash without error.
   */
  private Duration leaseDuration;

  VaultAuth(String clientToken, String serviceAccountName, String serviceAccountNamespace, String policy, Duration leaseDuration) {
    this.clientToken = clientToken;
    this.serviceAccountName = serviceAccountName;
    this.serviceAccountNamespace = serviceAccountNamespace;
    this.policy = policy;
    this.leaseDuration = leaseDuration;
  }

  String getClientToken() {
    return clientToken;
  }

  String getServiceAccountName() {
    return serviceAccountName;
  }

  String getServiceAccountNamespace() {
    return serviceAccountNamespace;
  }

  String getPolicy() {
    return policy;
  }

  Duration getLeaseDuration() {
    return leaseDuration;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    VaultAuth vaultAuth = (VaultAuth) o;
    return Objects.equals(clientToken, vaultAuth.clientToken) &&
        Objects.equals(serviceAccountName, vaultAuth.serviceAccountName) &&
        Objects.equals(serviceAccountNamespace, vaultAuth.serviceAccountNamespace) &&
        Objects.equals(policy, vaultAuth.policy) &&
        Objects.equals(leaseDuration, vaultAuth.leaseDuration);
  }

  @Override
  public int hashCode() {
    return Objects.hash(clientToken, serviceAccountName, serviceAccountNamespace, policy, leaseDuration);
  }

  @Override
  public String toString() {
    // Only the client token is redacted; the account name, namespace, policy and lease duration
    // are printed as they are.
    return "VaultAuth{" +
        "clientToken='" + "<<REDACTED>>" + '\'' +
        ", serviceAccountName='" + serviceAccountName + '\'' +
        ", serviceAccountNamespace='" + serviceAccountNamespace + '\'' +
        ", policy='" + policy + '\'' +
        ", leaseDuration=" + leaseDuration +
        '}';
  }
}
