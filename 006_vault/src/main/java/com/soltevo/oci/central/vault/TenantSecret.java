/*
 * Holds one tenant's MySQL user name and password, keyed by a tenant id that every static factory
 * checks and rejects when null or empty. JSON input comes in two shapes: a nested "value" string
 * that holds a "password" field, or flat password keys. toJSONObject writes back only the two
 * secret fields. replaceValuesFrom merges non-empty fields from another instance. isTenantSecret
 * and isTenantSecretWithoutTenantId check a JSON object's keys against TENANT_SECRET_KEYS.
 */
package com.soltevo.oci.central.vault;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.util.Strings;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

@SuppressWarnings("WeakerAccess")
public class TenantSecret {
  private final String tenantId;
  private String mysqlPassword;
  private String mysqlUserName;

  public static final String TENANT_ID_KEY = "tenantId";
  public static final String TENANT_PASSWORD_KEY = "password";
  public static final String TENANT_MYSQL_USER_NAME_KEY = "mysqlUserName";
  public static final String TENANT_MYSQL_PASSWORD_KEY = "mysqlPassword";

  private static final String JSON_VALUE = "value";
  /**
   * isTenantSecret copies this list before adding tenantId, so the shared list keeps its two
   * entries.
   */
  public static List<String> TENANT_SECRET_KEYS = new ArrayList<>(Arrays.asList(TENANT_MYSQL_PASSWORD_KEY, TENANT_MYSQL_USER_NAME_KEY));

  private TenantSecret(String tenantId, String mysqlPassword, String mysqlUserName) {
    this.tenantId = tenantId;
    this.mysqlPassword = mysqlPassword;
    this.mysqlUserName = mysqlUserName;
  }

  public static TenantSecret createInstance(String tenantId, String mysqlPassword, String mysqlUserName) {
    verifyTenantId(tenantId);
    return new TenantSecret(tenantId, mysqlPassword, mysqlUserName);
  }

  public static TenantSecret createInstance(String tenantId, JSONObject jsonObject) {
    verifyTenantId(tenantId);
    // The user name is cast straight to String, so a non-string value under mysqlUserName throws
    // ClassCastException.
    return new TenantSecret(tenantId, getPasswordFromJson(jsonObject), (String) jsonObject.get(TENANT_MYSQL_USER_NAME_KEY));
  }


  /**
   * The tenant id comes from the "tenantId" key; if it is missing or empty, verifyTenantId throws
   * IllegalArgumentException.
   */
  public static TenantSecret createInstance(JSONObject jsonObject) {
    String tenantId = (String) jsonObject.get(TENANT_ID_KEY);
    return createInstance(tenantId, jsonObject);
  }

  private static String getPasswordFromJson(JSONObject jsonObject) {
    if (jsonObject.containsKey(JSON_VALUE) && jsonObject.get(JSON_VALUE) != null) {

      try {
        // The "value" entry is turned back into text and parsed again, so
        // {"value":"{\"password\":\"p\"}"} yields "p"; text that fails to parse yields null.
        JSONObject value = (JSONObject) new JSONParser().parse(jsonObject.get(JSON_VALUE).toString());
        return (String) value.get(TENANT_PASSWORD_KEY);
      } catch (ParseException e) {
        return null;
      }

    }
    // A mysqlPassword key wins whenever it is present, even if it maps to null: {"password":"p"}
    // yields "p", but {"mysqlPassword":null,"password":"p"} yields null.
    return (String) (jsonObject.getOrDefault(TENANT_MYSQL_PASSWORD_KEY, jsonObject.get(TENANT_PASSWORD_KEY)));
  }

  private static void verifyTenantId(String tenantId) {
    // Strings.isEmpty is true for both null and "", so both are rejected.
    if (Strings.isEmpty(tenantId)) {
      throw new IllegalArgumentException("Tenant id cannot be null or empty.");
    }
  }

  public String getTenantId() {
    return tenantId;
  }

  public String getMysqlPassword() {
    return mysqlPassword;
  }

  public String getMysqlUserName() {
    return mysqlUserName;
  }

  /**
   * The tenant id is left out; null fields are still written as keys with null values.
   */
  public JSONObject toJSONObject() {
    JSONObject jsonObject = new JSONObject();
    jsonObject.put(TENANT_MYSQL_PASSWORD_KEY, getMysqlPassword());
    jsonObject.put(TENANT_MYSQL_USER_NAME_KEY, getMysqlUserName());
    return jsonObject;
  }

  /**
   * Changes this instance in place and returns it; null or empty fields in thatSecret keep the
   * current values, and tenantId never changes.
   */
  TenantSecret replaceValuesFrom(TenantSecret thatSecret) {
    if (!Strings.isEmpty(thatSecret.getMysqlUserName())) {
      mysqlUserName = thatSecret.getMysqlUserName();
    }
    if (!Strings.isEmpty(thatSecret.getMysqlPassword())) {
      mysqlPassword = thatSecret.getMysqlPassword();
    }
    return this;
  }

  /**
   * Requires all three keys; extra keys are allowed, and a key mapped to null still counts as
   * present.
   */
  public static boolean isTenantSecret(JSONObject jsonObject) {
    Set<String> jsonKeys = jsonObject.keySet();
    List<String> tenantSecretKeys = new ArrayList<>(TENANT_SECRET_KEYS);
    tenantSecretKeys.add(TENANT_ID_KEY);
    return jsonKeys.containsAll(tenantSecretKeys);
  }

  public static boolean isTenantSecretWithoutTenantId(JSONObject jsonObject) {
    Set<String> jsonKeys = jsonObject.keySet();
    return jsonKeys.containsAll(TENANT_SECRET_KEYS);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    TenantSecret that = (TenantSecret) o;
    return Objects.equals(tenantId, that.tenantId) &&
        Objects.equals(mysqlPassword, that.mysqlPassword) &&
        Objects.equals(mysqlUserName, that.mysqlUserName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(tenantId, mysqlPassword, mysqlUserName);
  }

  @Override
  public String toString() {
    return "TenantSecret{" +
        "tenantId='" + tenantId + '\'' +
        ", mysqlPassword='" + "<<REDACTED>>" + '\'' +
        ", mysqlUserName='" + "<<REDACTED>>" + '\'' +
        '}';
  }
}
