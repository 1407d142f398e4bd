/*
 * Calls JWTUtils and JWTTestUtils as library users do. The tests cover replacing the processor on
 * re-init, where a token is looked for in headers or cookies, and the error for a key id the
 * current processor does not know.
 */
package com.soltevo.oci.jwt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Library calls as the callers make them: JWTUtils over a processor set up by init / JWTTestUtils. */
class JWTUtilsTest {

    /**
     * Builds a Basic header value; the tests put the token in the password part, after the colon.
     */
    private static String basic(String credential) {
        return "Basic " + Base64.getEncoder().encodeToString(credential.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void initWithAnotherSecretReplacesTheProcessor() throws Exception {
        // Each call sets up a processor for its password, so the second call replaces the first.
        String first = JWTUtils.getTestJWTToken("pw1", "admin");
        String second = JWTUtils.getTestJWTToken("pw2", "admin");
        // the current processor holds pw2: its own token verifies (no login, so null), pw1's does not
        assertNull(JWTUtils.fromJWT(second));
        assertThrows(InvalidTokenException.class, () -> JWTUtils.fromJWT(first));
    }

    @Test
    void tokenIsTakenFromBearerBasicOrCookie() throws Exception {
        JWTTestUtils.mockJWT("extraction-secret");
        String token = JWTTestUtils.getMockWebJwtToken("t1", "u1", "admin");

        assertEquals("u1", JWTUtils.fromJWT(null, Map.of("Authorization", "Bearer " + token)).getLogin());
        // A lowercase header name is found as well.
        assertEquals("u1", JWTUtils.fromJWT(null, Map.of("authorization", basic("someone:" + token))).getLogin());
        // With no headers, the token comes from the cookie map under the key JWT.
        assertEquals("t1", JWTUtils.fromJWT(Map.of("JWT", token), null).getTenant());
        // a Basic credential that is no valid token falls back to the cookie
        assertEquals(token, JWTUtils.getJwtToken(Map.of("JWT", token), Map.of("Authorization", basic("someone:not.a.token"))));
        // When nothing usable is found anywhere, the result is null, not an exception.
        assertNull(JWTUtils.fromJWT(Map.of(), Map.of("Authorization", basic("someone:not.a.token"))));
    }

    @Test
    void tokenWithUnknownKidFindsNoAlgorithm() {
        JWTTestUtils.mockJWT(name -> Map.of("JWT_SECRET", "kid-secret", "JWT_KID", "a").get(name));
        String token = JWTTestUtils.getMockWebJwtToken("t1", "u1", "admin");
        // The secret is the same and only the key id differs, so the failure below comes from the
        // kid lookup alone.
        JWTUtils.init(name -> Map.of("JWT_SECRET", "kid-secret", "JWT_KID", "b").get(name));

        RuntimeException e = assertThrows(RuntimeException.class, () -> JWTUtils.fromJWT(token));
        // fromJWT wraps the missing-algorithm error in an unchecked exception, and its cause
        // carries the real type.
        assertInstanceOf(NoAlgorithmFoundException.class, e.getCause());
    }
}
