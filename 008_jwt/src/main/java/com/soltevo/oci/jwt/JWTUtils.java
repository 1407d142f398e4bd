/*
 * Holds one process-wide JWTProcessor and exposes its token operations as static calls.
 * getInstance lazily builds a default processor whose web key-set refresh interval comes from the
 * central vault, while init and getTestJWTToken replace that instance with one driven by an
 * EnvProvider. All other methods go through getInstance, so whichever instance was set last serves
 * every caller; checked signing and algorithm errors are rethrown as RuntimeException, while
 * invalid and expired token exceptions reach the caller.
 */
package com.soltevo.oci.jwt;

import com.google.common.collect.ImmutableMap;
import com.soltevo.oci.common.util.PasswordUtil;
import com.nimbusds.jose.JOSEException;

import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility for wrapping {@link JWTProcessor} static methods
 * Clients are instantiating a single instance
 */
public class JWTUtils {
  public static final String JWT_PREFIX = "Bearer ";
  public static final String JWT_COOKIE_ID = "JWT";
  public static final String JWT_HEADER_NAME = "Authorization";
  //default duration in minute
  static final int DEFAULT_CACHE_EXPIRATION_DURATION_IN_MIN = 24 * 60;
  //we will use cached jwk to sign:
  private static final boolean USE_CACHED_JWK_TO_SIGN = true;
  public static final int JWT_TEST_TOKEN_LIFE_MINUTES = 30; // 30 minutes

  private static final Logger logger = LoggerFactory.getLogger(JWTUtils.class);

  /**
   * Volatile so that a processor published by getInstance or init is seen fully built by other
   * threads.
   */
  protected static volatile JWTProcessor instance = null;

  public static JWTProcessor getInstance() {
    // Double-checked locking: the outer check skips the lock once the instance exists, and the
    // inner check stops two threads that both saw null from building it twice.
    if (instance == null) {
      synchronized (JWTProcessor.class) {
        if (instance == null) {
          //using default refresh policy and cache expiration policy for cached JWKSetProvider
          JWKSetProvider cachedProvider =
              new CachedJWKSetProvider(new ReadThroughPolicyImpl(new VaultCacheRefreshFrequency(Type.WEB)),
                  USE_CACHED_JWK_TO_SIGN,
                  new ConcreteJWKSetProvider(Type.WEB));
          // No EnvProvider is set on this default instance, unlike the one built by init.
          instance = new JWTProcessor.Builder().setProvider(cachedProvider)
              .build();
        }
      }
    }
    return instance;
  }

  public static void init(EnvProvider envProvider) {
    // Unlike getInstance, this replaces the instance unconditionally and without taking the lock.
    JWTProcessor.Builder.clearBuilderCache();
    JWKSetProvider jwkSetProvider =
        new CachedJWKSetProvider(new ReadThroughPolicyImpl(DEFAULT_CACHE_EXPIRATION_DURATION_IN_MIN),
            USE_CACHED_JWK_TO_SIGN,
            new ConcreteJWKSetProvider(Type.WEB));
    // The interval is fixed at DEFAULT_CACHE_EXPIRATION_DURATION_IN_MIN rather than read from the
    // vault.
    instance = new JWTProcessor.Builder().setEnv(envProvider).setProvider(jwkSetProvider).build();
  }

  public static String getAdminAndUserTestJWT() {
    // Fresh per call, so each token is signed under a new secret that replaces the shared
    // instance.
    String randomPassword = PasswordUtil.generateRandomSecuredPassword();
    return getTestJWTToken(randomPassword, "admin", "user");
  }

  public static String getTestJWTToken(String password, String... roles) {
    // Side effect: the shared instance now uses this password and a 30-minute token life for every
    // later caller. ImmutableMap.of rejects nulls, so a null password throws NullPointerException.
    init(new MapEnvProvider(ImmutableMap.of("JWT_SECRET", password, "JWT_TOKEN_LIFE_MINUTES",
        Integer.toString(JWT_TEST_TOKEN_LIFE_MINUTES))));
    // Tenant and login are null; only the roles are carried.
    JWTAuthData info = new JWTAuthData(null, null, null, roles);
    return toJWT(info);
  }

  public static String toJWT(JWTAuthData authData) {
    try {
      return getInstance().toJWT(authData);
    } catch (NoAlgorithmFoundException | JOSEException e) {
      throw new RuntimeException(e);
    }
  }

  static String toJWT(JWTAuthData authData, int tokenLifeMinutes) {
    try {
      // The expiry is computed by the current instance from the given number of minutes.
      return getInstance().toJWT(authData, getExpireAt(tokenLifeMinutes));
    } catch (NoAlgorithmFoundException | JOSEException e) {
      throw new RuntimeException(e);
    }
  }

  static String toJWT(JWTAuthData authData, Date expiresAt) {
    try {
      // A null issue time is passed through, leaving its handling to JWTProcessor.
      return getInstance().toJWT(authData, expiresAt, null);
    } catch (NoAlgorithmFoundException | JOSEException e) {
      throw new RuntimeException(e);
    }
  }

  static String toJWT(JWTAuthData authData, Date expiresAt, Date issueAt) {
    try {
      return getInstance().toJWT(authData, expiresAt, issueAt);
    } catch (NoAlgorithmFoundException | JOSEException e) {
      throw new RuntimeException(e);
    }
  }

  private static Date getExpireAt(int tokenLifeMinutes) {
    return getInstance().getExpireAt(tokenLifeMinutes);
  }

  public static JWTAuthData fromJWT(String token) throws InvalidTokenException, ExpiredTokenException {
    try {
      return getInstance().getJwtAuthData(token);
    } catch (NoAlgorithmFoundException | JOSEException e) {
      throw new RuntimeException(e);
    }
  }

  public static JWTAuthData fromJWT(Map<String, String> cookies, Map<String, String> headers)
      throws InvalidTokenException, ExpiredTokenException {
    try {
      return getInstance().fromJWT(cookies, headers);
    } catch (NoAlgorithmFoundException | JOSEException e) {
      throw new RuntimeException(e);
    }
  }

  public static String getJwtToken(Map<String, String> cookies, Map<String, String> headers) {
    return getInstance().getJwtToken(cookies, headers);
  }

  public static void setJwtAuthDataToRequest(HttpServletRequest request, JWTAuthData jwtAuthData) {
    getInstance().setJwtAuthDataToRequest(request, jwtAuthData);
  }

  public static void setJwtAuthDataToRequest(jakarta.servlet.http.HttpServletRequest request, JWTAuthData jwtAuthData) {
    getInstance().setJwtAuthDataToRequest(request, jwtAuthData);
  }

  public static JWTAuthData getJwtAuthDataFromRequest(HttpServletRequest request) {
    return getInstance().getJwtAuthDataFromRequest(request);
  }

  public static JWTAuthData getJwtAuthDataFromRequest(jakarta.servlet.http.HttpServletRequest request) {
    return getInstance().getJwtAuthDataFromRequest(request);
  }

  private static String getRequestValue(Map<String, String> map, String key) {
    String value = map.get(key);
    // Falls back to the lower-case key whenever the exact key yields null, e.g. "Authorization"
    // then "authorization".
    return (value != null) ? value : map.get(key.toLowerCase());
  }

  static class MapEnvProvider implements EnvProvider {
    private final Map<String, String> map;

    MapEnvProvider(Map<String, String> map) {
      this.map = map;
    }

    @Override
    public String getEnv(String name) {
      // Returns null for any name that is not in the map.
      return map.get(name);
    }
  }
}
