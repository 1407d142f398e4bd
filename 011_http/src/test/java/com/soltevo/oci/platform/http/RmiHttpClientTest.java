/*
 * Runs RmiHttpClient end to end against an RmiTestServer whose handlers are registered per path in
 * start. The find handler records each request's tenant and trace headers and its JWT claims in
 * seen, then returns items or throws, depending on the names sent. The other handlers return a
 * Boolean, a String, null, a log4j record, or throw an Error. Tests build calls through the
 * builder, or through ItemFacade as an RmiHttpFacade subclass. They then compare results, recorded
 * headers, rebuilt exceptions and the server mapper's type rules. Start must run first, so that
 * tokens are signed with the test secret the handler can verify.
 */
package com.soltevo.oci.platform.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.exc.InvalidTypeIdException;
import com.soltevo.oci.jwt.JWTAuthData;
import com.soltevo.oci.jwt.JWTUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.core.impl.ExtendedStackTraceElement;
import org.apache.logging.log4j.core.impl.ThrowableProxy;
import org.apache.logging.log4j.message.ObjectMessage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RmiHttpClientTest {
    /**
     * Plain payload sent back by the find handler; its name and count fields are compared after
     * the mapper round trip.
     */
    public static class Item {
        String name;
        int count;

        Item() {
        }

        Item(String name, int count) {
            this.name = name;
            this.count = count;
        }
    }

    /**
     * Declared checked exception; the tests expect the client to rebuild it with the server's
     * message.
     */
    public static class ItemNotFoundException extends Exception {
        ItemNotFoundException() {
        }

        ItemNotFoundException(String message) {
            super(message);
        }
    }

    /** The kind of client the acquisition server's facade is. */
    static class ItemFacade extends RmiHttpFacade {
        ItemFacade(String serverBaseURL, String tenantId) {
            super(serverBaseURL, tenantId);
        }

        /**
         * Sends the names typed as ArrayList<String>, reads the reply as List<Item>, and names
         * ItemNotFoundException as the exception class to rebuild when the server throws one.
         */
        List<Item> find(ArrayList<String> names) throws ItemNotFoundException {
            return RmiHttpClient.<List<Item>>builder().serverBaseURL(getServerBaseURL()).tenantId(getTenantId())
                    .path("/items/find").requestObject(names, collectionType(ArrayList.class, String.class))
                    .responseType(new TypeReference<List<Item>>() {}).build().execute(ItemNotFoundException.class);
        }
    }

    /**
     * Carries log4j Level, ObjectMessage and ThrowableProxy values, so the test can check that
     * these types survive serialization.
     */
    public static class LogRecord {
        Level level;
        ObjectMessage message;
        ThrowableProxy thrown;
    }

    private static RmiTestServer server;
    /**
     * Written by the server handler and read by the test thread; the "find" entry holds only the
     * most recent call.
     */
    private static final Map<String, Map<String, String>> seen = new ConcurrentHashMap<>();

    @BeforeAll
    static void start() throws Exception {
        // signs the interceptor's tokens with an HMAC secret instead of the vault keys
        JWTUtils.getTestJWTToken("rmi-http-test-secret-0123456789abcdef", "user");
        server = new RmiTestServer();
        server.on("/items/find", (body, headers) -> {
            // The bearer token is cut off after the "Bearer " prefix and decoded, so its tenant,
            // login and roles can be recorded.
            JWTAuthData auth = JWTUtils.fromJWT(headers.getFirst("Authorization").substring("Bearer ".length()));
            // String.valueOf turns a missing tenant header into "null", and the TreeSet sorts the
            // roles so the joined string is stable.
            seen.put("find", Map.of("tenant", String.valueOf(headers.getFirst("X-TenantId")),
                    "traceId", headers.getFirst("X-B3-TraceId"), "parentSpanId", headers.getFirst("X-B3-ParentSpanId"),
                    "jwtTenant", String.valueOf(auth.getTenant()), "jwtLogin", auth.getLogin(),
                    "jwtRoles", String.join(",", new TreeSet<>(auth.getRoles()))));
            List<String> names = server.mapper.readValue(body, new TypeReference<List<String>>() {});
            // "missing" triggers the declared exception and "broken" an undeclared runtime one;
            // the error test depends on both.
            if (names.contains("missing")) {
                throw new ItemNotFoundException("no item missing");
            }
            if (names.contains("broken")) {
                throw new IllegalStateException("store is down");
            }
            List<Item> items = new ArrayList<>();
            for (String name : names) {
                // Count is the name's length; for example "cde" gives 3.
                items.add(new Item(name, name.length()));
            }
            return items;
        }).on("/flag", (body, headers) -> Boolean.TRUE)
                .on("/text", (body, headers) -> "plain é")
                .on("/nothing", (body, headers) -> null)
                .on("/log", (body, headers) -> {
                    LogRecord record = new LogRecord();
                    // A custom level with intLevel 350, to check that non-standard levels keep
                    // their number.
                    record.level = Level.forName("NOTICE", 350);
                    record.message = new ObjectMessage(List.of("a", "b"));
                    // The nested cause lets the test check that the cause's class name is carried
                    // across.
                    record.thrown = new ThrowableProxy(new IllegalStateException("outer", new ItemNotFoundException("inner")));
                    return record;
                })
                .on("/oops", (body, headers) -> {
                    // An Error rather than an Exception, to check that the client rethrows it
                    // unchanged.
                    throw new OutOfMemoryError("too big");
                });
    }

    @AfterAll
    static void stop() {
        // Shuts down the server started in start.
        server.close();
    }

    @Test
    void facadeCallSendsTypedRequestWithHeadersAndReadsTypedResponse() throws Exception {
        // The trace id is taken from the log4j ThreadContext and sent as X-B3-TraceId; it is
        // removed in finally so it cannot leak into later tests on this thread.
        ThreadContext.put("X-B3-TraceId", "trace-1");
        try {
            List<Item> items = new ItemFacade(server.baseUrl(), "tenant-a").find(new ArrayList<>(Arrays.asList("ab", "cde")));
            assertEquals(2, items.size());
            assertEquals("cde", items.get(1).name);
            assertEquals(3, items.get(1).count);
        } finally {
            ThreadContext.remove("X-B3-TraceId");
        }
        Map<String, String> headers = seen.get("find");
        assertEquals("tenant-a", headers.get("tenant"));
        assertEquals("trace-1", headers.get("traceId"));
        // With no parent span set, the header is still sent, holding an empty string.
        assertEquals("", headers.get("parentSpanId"));
        // the built-in interceptor signs a token for the tenant with all roles
        assertEquals("tenant-a", headers.get("jwtTenant"));
        assertEquals("_internal", headers.get("jwtLogin"));
        assertEquals("acquisition,admin,guest,user", headers.get("jwtRoles"));
    }

    @Test
    void userJwtIsResignedWithAllRolesAndNullTenantSendsNoHeader() throws Exception {
        // The user token carries tenant-b, login alice and only the guest role.
        String userJwt = JWTUtils.toJWT(new JWTAuthData("tenant-b", "alice", null, "guest"));
        RmiHttpClient.<List<Item>>builder().serverBaseURL(new URL(server.baseUrl())).path("/items/find")
                .requestObject(new ArrayList<>(List.of("x"))).withUserJWT(userJwt)
                .responseType(new TypeReference<List<Item>>() {}).build().execute();
        Map<String, String> headers = seen.get("find");
        // No tenantId was set on the builder, so no tenant header is sent and the handler records
        // "null".
        assertEquals("null", headers.get("tenant"));
        assertEquals("alice", headers.get("jwtLogin"));
        assertEquals("tenant-b", headers.get("jwtTenant"));
        // The token is re-signed with the user's login and tenant but all four roles, so guest
        // alone is widened.
        assertEquals("acquisition,admin,guest,user", headers.get("jwtRoles"));
    }

    @Test
    void booleanStringAndEmptyResponses() throws Exception {
        URL base = new URL(server.baseUrl());
        // A Boolean, a String with a non-ASCII character, and a null response are each returned as
        // their plain Java value.
        assertTrue(RmiHttpClient.<Boolean>builder().serverBaseURL(base).path("/flag").responseClass(Boolean.class).build().execute());
        assertEquals("plain é", RmiHttpClient.<String>builder().serverBaseURL(base).path("/text").responseClass(String.class)
                .build().execute());
        assertNull(RmiHttpClient.<Item>builder().serverBaseURL(base).path("/nothing").responseClass(Item.class).build().execute());
    }

    @Test
    void log4jTypesSurviveTheRoundTrip() throws Exception {
        LogRecord record = RmiHttpClient.<LogRecord>builder().serverBaseURL(new URL(server.baseUrl())).path("/log")
                .responseClass(LogRecord.class).build().execute();
        // The custom level keeps its number, and the message formats the list as "[a, b]".
        assertEquals(350, record.level.intLevel());
        assertEquals("[a, b]", record.message.getFormattedMessage());
        assertEquals("outer", record.thrown.getMessage());
        assertEquals(ItemNotFoundException.class.getName(), record.thrown.getCauseProxy().getName());
        ExtendedStackTraceElement top = record.thrown.getExtendedStackTrace()[0];
        // The top stack frame names this test class, where the exception was created inside the
        // start handler, with a real line number.
        assertEquals(getClass().getName(), top.getClassName());
        assertTrue(top.getLineNumber() > 0);
        // Level is also read from its lowercase name.
        assertEquals(Level.WARN, server.mapper.readValue("\"warn\"", Level.class));
    }

    @Test
    void typeIdsOutsideTheCarriedTypesAreRefused() {
        // An @class type id outside the types the mapper carries is refused rather than
        // instantiated.
        assertThrows(InvalidTypeIdException.class, () -> server.mapper.readValue(
                "{\"@class\":\"org.apache.http.impl.client.BasicCookieStore\"}", Object.class));
    }

    @Test
    void errorsComeBackAsDeclaredClassOrWrapped() {
        ItemFacade facade = new ItemFacade(server.baseUrl(), "tenant-a");
        // The declared exception class is rebuilt with the server's message.
        ItemNotFoundException declared = assertThrows(ItemNotFoundException.class,
                () -> facade.find(new ArrayList<>(List.of("missing"))));
        assertEquals("no item missing", declared.getMessage());

        // An exception the caller did not declare arrives wrapped in RmiHttpRuntimeException, with
        // the original class as cause and its message kept.
        RmiHttpRuntimeException wrapped = assertThrows(RmiHttpRuntimeException.class,
                () -> facade.find(new ArrayList<>(List.of("broken"))));
        assertInstanceOf(IllegalStateException.class, wrapped.getCause());
        assertEquals("store is down", wrapped.getMessage());

        // an Error is rethrown as it is
        assertThrows(OutOfMemoryError.class, () -> RmiHttpClient.<Item>builder().serverBaseURL(new URL(server.baseUrl()))
                .path("/oops").responseClass(Item.class).build().execute(ItemNotFoundException.class));
    }

    @Test
    void malformedBaseUrlFailsConstruction() {
        // "no url" is not a valid URL, so the facade constructor fails at once with a runtime
        // exception.
        assertThrows(RmiHttpRuntimeException.class, () -> new ItemFacade("no url", "t"));
    }
}
