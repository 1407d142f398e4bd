/*
 * Builds JWT signers for tests. Each mockJWT variant wraps a secret source in an EnvProvider and
 * passes it to initializeProcessor, which rebuilds a web and an API JWTProcessor in static fields
 * and also resets the shared JWTUtils instance with the same provider. The getMock token methods
 * then sign JWTAuthData with those processors, so some mockJWT call must come first, and each
 * later call replaces whatever the earlier one set up.
 */
package com.soltevo.oci.jwt;

import com.google.common.base.Preconditions;
import com.soltevo.oci.common.util.PasswordUtil;
import com.nimbusds.jose.JOSEException;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * test utilities for mocking {@link JWTProcessor} for secrets and tokens
 */
public class JWTTestUtils {
  /**
   * Minutes, since it feeds ReadThroughPolicyImpl(int): 24 * 60 = 1440, one day between key-set
   * reads.
   */
  private static final int DEFAULT_READ_THROUGH_TIMEOUT = 24 * 60;
  /**
   * Generated once, when the class loads, so every default mockJWT() call in the same JVM signs
   * with the same 16-character secret.
   */
  private static final String RANDOM_JWT_SECRET = PasswordUtil.generateRandomSecuredAlphaNumericPassword(16);

  private static JWTProcessor webJwtProcessor;
  private static JWTProcessor apiJwtProcessor;

  private static final Logger logger = LoggerFactory.getLogger(JWTTestUtils.class);

  public static void mockJWT() {
    EnvProvider envProvider = (String name) -> {
      // Read on every lookup, not once, so changing the system property later changes what this
      // provider returns.
      String nightlySmokeTest = System.getProperty("nightlySmokeTest");
      if ("JWT_SECRET".equals(name)) {
        String jwtSecret = System.getenv("JWT_SECRET");
        // The real secret is used only when nightlySmokeTest is exactly "true" and JWT_SECRET is
        // set; any other case falls back to the random secret, so JWT_SECRET never resolves to
        // null here.
        if ("true".equals(nightlySmokeTest) && jwtSecret != null) {
          return jwtSecret;
        } else {
          return RANDOM_JWT_SECRET;
        }
      } else if ("JWT_KID".equals(name)) {
        String kid = System.getenv("JWT_KID");
        // The key id has no fallback: outside a nightly smoke test, or with JWT_KID unset, it
        // falls through to null.
        if ("true".equals(nightlySmokeTest) && kid != null) {
          return kid;
        }
      }
      return null;
    };
    initializeProcessor(envProvider, DEFAULT_READ_THROUGH_TIMEOUT);
  }

  public static void mockJWT(String secret) {
    // Only JWT_SECRET is answered; any other name, JWT_KID included, gives null.
    EnvProvider envProvider = (String name) -> {
      if ("JWT_SECRET".equals(name)) {
        return secret;
      } else {
        return null;
      }
    };
    initializeProcessor(envProvider, DEFAULT_READ_THROUGH_TIMEOUT);
  }

  public static void mockJWT(String secret, int timeout) {
    EnvProvider envProvider = (String name) -> {
      if ("JWT_SECRET".equals(name)) {
        return secret;
      } else {
        return null;
      }
    };
    // The timeout sets only the read-through interval of the two test processors; JWTUtils.init
    // still uses its own one-day default.
    initializeProcessor(envProvider, timeout);
  }

  public static void mockJWT(EnvProvider envProvider) {
    initializeProcessor(envProvider, DEFAULT_READ_THROUGH_TIMEOUT);
  }

  private static void initializeProcessor(EnvProvider envProvider, int timeout) {
    JWTProcessor.Builder.clearBuilderCache();
    // The web provider is built with the flag JWTUtils names USE_CACHED_JWK_TO_SIGN set to true,
    // and the API provider below with it false.
    JWKSetProvider jwkSetProviderWeb =
        new CachedJWKSetProvider(new ReadThroughPolicyImpl(timeout), true,
            new ConcreteJWKSetProvider(Type.WEB));
    JWKSetProvider jwkSetProviderApi =
        new CachedJWKSetProvider(new ReadThroughPolicyImpl(timeout), false,
            new ConcreteJWKSetProvider(Type.API));
    webJwtProcessor = new JWTProcessor.Builder().setProvider(jwkSetProviderWeb)
        .setEnv(envProvider)
        .build();
    apiJwtProcessor = new JWTProcessor.Builder().setProvider(jwkSetProviderApi)
        .setEnv(envProvider)
        .build();
    // Without this, code that signs or reads tokens through JWTUtils would keep its earlier
    // instance and disagree with the test secret.
    JWTUtils.init(envProvider);
  }

  public static String getMockWebJwtToken(String tenant, String login, String... roles) {
    // Delegates with null claims.
    return getMockWebJwtToken(tenant, login, null, roles);
  }

  public static String getMockWebJwtToken(String tenant, String login, Map<String, String> claims, String... roles) {
    JWTAuthData authData = new JWTAuthData(tenant, login, null, claims, roles);
    return getMockWebJwtToken(authData);
  }

  public static String getMockWebJwtToken(JWTAuthData authData) {
    // Throws IllegalStateException if no mockJWT variant has run yet in this JVM.
    Preconditions.checkState(webJwtProcessor != null, "Initialize processors by calling mockJWT methods");
    try {
      return webJwtProcessor.toJWT(authData);
    } catch (NoAlgorithmFoundException | JOSEException e) {
      logger.error("Unable to create web token", e);
      // Checked signing failures are logged and rethrown unchecked, so tests need no throws
      // clause.
      throw new RuntimeException("Unable to create web token", e);
    }
  }

  public static String getMockApiJwtToken(String tenant, String login, String... roles) {
    Preconditions.checkState(apiJwtProcessor != null, "Initialize processors by calling mockJWT methods");
    // Unlike the web variant, this uses the constructor without a claims map.
    JWTAuthData authData = new JWTAuthData(tenant, login, null, roles);
    try {
      return apiJwtProcessor.toJWT(authData);
    } catch (NoAlgorithmFoundException | JOSEException e) {
      logger.error("Unable to create api token", e);
      throw new RuntimeException("Unable to create api token", e);
    }
  }

  public static String getMockApiJwtToken(JWTAuthData authData) {
    Preconditions.checkState(apiJwtProcessor != null, "Initialize processors by calling mockJWT methods");
    try {
      return apiJwtProcessor.toJWT(authData);
    } catch (NoAlgorithmFoundException | JOSEException e) {
      logger.error("Unable to create api token", e);
      throw new RuntimeException("Unable to create api token", e);
    }
  }

}
