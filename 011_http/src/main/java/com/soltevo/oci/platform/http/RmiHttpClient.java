package com.soltevo.oci.platform.http;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.soltevo.oci.platform.http.jackson.ObjectMapperAccess;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.ResponseProcessingException;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Variant;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.utils.URIBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataOutput;

/**
 * RMI HTTP Resteasy Jax-RS client. Used to invoke HTTP requests.
 *
 * @param <R> Response class or Response type reference.
 */
@SuppressWarnings("unused")
public class RmiHttpClient<R> implements AutoCloseable {
    private static final Logger logger = LogManager.getLogger();

    private final URL serverBaseURL;

    private final String tenantId;

    private final ObjectMapper objectMapper;

    /**
     * Not final because execute() builds it from path and params on first use and reuses it
     * afterwards; a target given through the builder makes path and params unused.
     */
    private WebTarget webTarget;
    private final ResteasyClientAccess resteasyClientAccess;

    private final String path;
    private final Map<String, String> params;

    private final Object requestObject;
    private final Class<R> responseClass;
    private final TypeReference<R> responseType;
    private final JavaType requestJavaType;

    private final MultipartFormDataOutput multipartFormDataOutput;

    private final String jwtAuthData;

    /**
     * Whether non ASCII characters are escaped in the request JSON. When set, the request is sent with an explicit
     * UTF-8 charset.
     */
    private final boolean escapeNonAscii;

    public static class Builder<R> {
        private URL serverBaseURL;
        private String tenantId;

        private final ObjectMapper objectMapper = ObjectMapperAccess.getInstance().get();

        private WebTarget webTarget;
        private ResteasyClientAccess resteasyClientAccess;

        private String path;
        /**
         * Starts as the immutable shared empty map; param() swaps in a fresh HashMap before the
         * first put, because the empty map rejects put.
         */
        private Map<String, String> params = Collections.emptyMap();

        private Object requestObject;
        private Class<R> responseClass;
        private TypeReference<R> responseType;
        private JavaType requestJavaType;

        private MultipartFormDataOutput multipartFormDataOutput;

        /**
         * -1 is what ResteasyClientAccess receives when no override was requested.
         */
        private Integer timeoutOverride = -1;

        private String jwtAuthData;

        private boolean escapeNonAscii = false;

        /**
         * Server base URL.
         *
         * @param serverBaseURL Server base URL.
         * @return Builder instance.
         */
        public Builder<R> serverBaseURL(URL serverBaseURL) {
            this.serverBaseURL = serverBaseURL;
            return this;
        }

        /**
         * Tenant Id.
         *
         * @param tenantId Tenant Id.
         * @return Builder instance.
         */
        public Builder<R> tenantId(String tenantId) {
            this.tenantId = tenantId;
            return this;
        }

        /**
         * Path.
         *
         * @param path Path.
         * @return Builder instance.
         */
        public Builder<R> path(String path) {
            this.path = path;
            return this;
        }

        /**
         * Parameter map.
         *
         * @param params Parameter map.
         * @return Builder instance.
         */
        public Builder<R> params(Map<String, String> params) {
            this.params = params;
            return this;
        }

        /**
         * Add a query parameter.
         *
         * @param param Param name.
         * @param value Param value.
         * @return Builder instance.
         */
        public Builder<R> param(String param, String value) {
            // A map passed to params() is only replaced here when it is empty; a non-empty one is
            // written to directly.
            if (params.isEmpty()) {
                params = new HashMap<>();
            }
            params.put(param, value);
            return this;
        }

        /**
         * Multipart form data output.
         *
         * @param multipartFormDataOutput Multipart form data output.
         * @return Builder instance.
         */
        public Builder<R> multipartFormDataOutput(MultipartFormDataOutput multipartFormDataOutput) {
            this.multipartFormDataOutput = multipartFormDataOutput;
            return this;
        }

        /**
         * Request object.
         *
         * @param requestObject Request object.
         * @return Builder instance.
         */
        public Builder<R> requestObject(Object requestObject) {
            this.requestObject = requestObject;
            return this;
        }

        /**
         * Request Jackson object.
         *
         * @param requestObject Request Jackson object.
         * @param javaType Jackson type used to serialize the request object.
         * @return Builder instance.
         */
        public Builder<R> requestObject(Object requestObject, JavaType javaType) {
            this.requestObject = requestObject;
            this.requestJavaType = javaType;
            return this;
        }

        /**
         * Response class.
         *
         * @param responseClass Response class.
         * @return Builder instance.
         */
        public Builder<R> responseClass(Class<R> responseClass) {
            this.responseClass = responseClass;
            return this;
        }

        /**
         * Response type reference.
         *
         * @param typeReference Response type reference.
         * @return Builder instance.
         */
        public Builder<R> responseType(TypeReference<R> typeReference) {
            this.responseType = typeReference;
            return this;
        }

        /**
         * Allows application to override the default read timeout as well as to disable the shutdown hook enabled when
         * the client is instantiated for the first time.
         * Note you need to take care about shutting down the application if you disable this hook.
         * Note this can only be done using the build() method call and not with execute...()
         *
         * @param timeoutInSeconds the timeout you wish to specify
         */
        public Builder<R> overrideReadTimeoutAndDoNotCreateShutdownHook(Integer timeoutInSeconds) {
            this.timeoutOverride = timeoutInSeconds;
            return this;
        }

        /**
         * Specify User JWT authentication data
         *
         * @param jwtAuthData The JSON Web Token (JWT) that will be placed in the Authorization header
         */
        public Builder<R> withUserJWT(String jwtAuthData) {
            this.jwtAuthData = jwtAuthData;
            return this;
        }

        /**
         * Escape non ASCII characters in the request JSON and send it with an explicit UTF-8 charset.
         *
         * @param escapeNonAscii Set to true to enable non ASCII escaping.
         * @return Builder instance.
         */
        public Builder<R> escapeNonAscii(boolean escapeNonAscii) {
            this.escapeNonAscii = escapeNonAscii;
            return this;
        }

        /**
         * Allows setting the web target without setting also setting the server base URL and the path.
         *
         * @param webTarget Web target.
         * @return Builder instance.
         */
        /* package */ Builder<R> webTarget(WebTarget webTarget) {
            this.webTarget = webTarget;
            return this;
        }

        /**
         * Create an RmiHttpClient instance.
         *
         * @return RmiHttpClient instance.
         */
        public RmiHttpClient<R> build() {
            // The client access is fetched only at build time, so a timeout override set at any
            // point before build() applies.
            resteasyClientAccess = ResteasyClientAccess.getInstance(timeoutOverride);
            return new RmiHttpClient<>(this);
        }
    }

    public static <R> Builder<R> builder() {
        return new Builder<>();
    }

    private RmiHttpClient(Builder<R> builder) {
        this.serverBaseURL = builder.serverBaseURL;
        this.tenantId = builder.tenantId;

        this.objectMapper = builder.objectMapper;

        this.webTarget = builder.webTarget;
        this.resteasyClientAccess = builder.resteasyClientAccess;

        this.path = builder.path;
        this.params = builder.params;

        this.requestObject = builder.requestObject;
        this.responseClass = builder.responseClass;
        this.responseType = builder.responseType;
        this.requestJavaType = builder.requestJavaType;

        this.multipartFormDataOutput = builder.multipartFormDataOutput;

        this.jwtAuthData = builder.jwtAuthData;

        this.escapeNonAscii = builder.escapeNonAscii;
    }

    @Override
    public void close() {
        if (resteasyClientAccess != null) {
            resteasyClientAccess.close();
        }
    }

    /**
     * HTTP path plus query parameters, relative to the server base URL.
     *
     * @param path Path.
     * @param params Query parameters.
     * @return URI.
     */
    private URI getURI(String path, Map<String, String> params) {
        // Only scheme, host and port of the base URL are used; any path or query in the base URL
        // is dropped, so path must be the full path. A URL without an explicit port gives -1,
        // which leaves the port out of the URI.
        try {
            URIBuilder uriBuilder = new URIBuilder();
            uriBuilder.setScheme(serverBaseURL.getProtocol());
            uriBuilder.setHost(serverBaseURL.getHost());
            uriBuilder.setPort(serverBaseURL.getPort());
            uriBuilder.setPath(path);

            // Query parameter order follows map iteration order, which HashMap does not define.
            for (Map.Entry<String, String> oneParam : params.entrySet()) {
                uriBuilder.setParameter(oneParam.getKey(), oneParam.getValue());
            }

            return uriBuilder.build();
        } catch (URISyntaxException cause) {
            throw new RmiHttpRuntimeException(String.format("Error creating URI for path %s.", path), cause);
        }
    }


    /**
     * Get web target.
     * @return Web target.
     */
    private WebTarget getWebTarget(String url, Map<String, String> params) {
        // A null base URL fails in getURI with a runtime exception rather than URISyntaxException;
        // it is caught here and wrapped too.
        try {
            URI uri = getURI(url, params);
            return resteasyClientAccess.get().target(uri);
        } catch (Exception cause) {
            throw new RmiHttpRuntimeException("Error doing doGetJackson.", cause);
        }
    }

    /**
     * Must be used to close responses as documented in Resteasy user guide.
     *
     * @param response Response.
     */
    private void close(Response response) {
        if (response != null) {
            response.close();
        }
    }

    /**
     * Determine if the response was successful.
     *
     * @param response Response.
     * @return false if the response was not a successful response (i.e. the status code was not an appropriate
     *         successful response, following JAX-RS spec).
     */

    private boolean isSuccessful(Response response) {
        // Only 2xx counts as success; 1xx, 3xx, 4xx and 5xx all go to error handling.
        return response.getStatusInfo().getFamily() == Response.Status.Family.SUCCESSFUL;
    }

    /**
     * Try to read an object from a JSON string, parsing it to a certain expected class.
     * If it succeeds in parsing it to the expected class, returns an instance of that class, if not, returns null.
     *
     * @param objectJson  The JSON string to parse.
     * @param objectClass Expected class to read the JSON object into.
     * @return Instance of objectClass, or null if either argument is null or parsing failed.
     */
    private <T> T getObjectOrNull(String objectJson, Class<T> objectClass) {
        // A null class makes this return null, which lets callers pass null for exception classes
        // they do not expect.
        if (objectJson == null || objectClass == null) {
            return null;
        }
        // Any failure is swallowed on purpose: this is used to probe a body against several
        // candidate types in turn.
        try {
            return objectMapper.readValue(objectJson, objectClass);
        } catch (Exception e) {
            // Parsing failed. Probably not of the expected exception type
            logger.trace(String.format("Failed to parse expected subclass of Throwable: %s", objectClass.getName()));
            return null;
        }
    }

    /**
     * Parses an object received in the response body to the class expected.
     *
     * @param objectJsonStream Received body content as InputStream
     * @param objectType The Type Reference of the expected object.
     * @param <T> Type Reference of the Returned object.
     * @return An Object of type T.
     */
    private <T> T getObjectFromInputStream(InputStream objectJsonStream, TypeReference<T> objectType) {
        if (objectJsonStream == null || objectType == null) {
            throw new IllegalArgumentException("Arguments cannot be null.");
        }

        try {
            return objectMapper.readValue(objectJsonStream, objectType);
        } catch (IOException e) {
            String msg = String.format("Failed to parse JSON for Type reference: [ %s ]", objectType.getType().getTypeName());
            logger.error(msg, e);
            throw new RmiHttpRuntimeException(msg, e);
        }
    }

    /**
     * Parses an object received in the response body to the class expected.
     *
     * @param objectJsonStream Received body content as InputStream
     * @param objectClass The expect class of the object.
     * @param <T> The Expected class of the Returned object.
     * @return An Object of type T.
     */
    private <T> T getObjectFromInputStream(InputStream objectJsonStream, Class<T> objectClass) {
        if (objectJsonStream == null || objectClass == null) {
            throw new IllegalArgumentException("Arguments cannot be null.");
        }

        try {
            // String bypasses Jackson and returns the raw body, decoded as UTF-8 rather than any
            // charset in the response.
            if (String.class == objectClass) {
                return (T)IOUtils.toString(objectJsonStream, StandardCharsets.UTF_8);
            } else {
                return objectMapper.readValue(objectJsonStream, objectClass);
            }
        } catch (IOException e) {
            String msg = String.format("Failed to parse response JSON for Type class: [ %s ]", objectClass.getName());
            logger.error(msg, e);
             throw new RmiHttpRuntimeException(msg, e);
        }
    }

    /**
     * If the response had an error (i.e. was not successful), reads an expected Throwable from the error
     * response entity and  in case it succeeds, throws the specified type.
     *
     * @param errResponse The error Response received from the server which contains an entity expected of any of
     *                    classes specified
     * @param exceptionClass1 First expected exception class
     * @param exceptionClass2 Second expected exception class
     * @param <E1> First expected exception.
     * @param <E2> Second expected exception.
     * @throws E1 if it the result class was of this type.
     * @throws E2 if it the result class was of this type.
     */
    private <E1 extends Exception, E2 extends Exception> void throwExceptionsIfRequired(Response errResponse, Class<E1> exceptionClass1,
            Class<E2> exceptionClass2) throws E1, E2 {
        if (isSuccessful(errResponse)) {
            return;
        }

        // The body is read once as text so it can be probed against each candidate type in turn.
        String throwableJson = errResponse.readEntity(String.class);
        E1 e1;
        E2 e2;
        Error error;

        // Order matters: the first type the body parses into wins, so E1 is tried before E2, then
        // Error, then a generic Throwable.
        if ((e1 = getObjectOrNull(throwableJson, exceptionClass1)) != null) {
            throw e1;
        } else if ((e2 = getObjectOrNull(throwableJson, exceptionClass2)) != null) {
            throw e2;
        } else if ((error = getObjectOrNull(throwableJson, Error.class)) != null) {
            // Errors are rethrown unwrapped, like the declared exception types.
            throw error;
        }
        Throwable unexpectedException;
        // Any other Throwable is wrapped as the cause; a body that fits no type becomes the
        // exception message as-is.
        if ((unexpectedException = getObjectOrNull(throwableJson, Throwable.class)) != null) {
            logger.error(unexpectedException.getMessage(), unexpectedException);
            throw new RmiHttpRuntimeException(unexpectedException.getMessage(), unexpectedException);
        } else {
            logger.error(String.format("Could not parse error response body to an object. Response: %s", throwableJson));
            throw new RmiHttpRuntimeException(throwableJson);
        }
    }

    /**
     * Parse request object to JSON or fail if there is an exception.
     *
     * @return Request object as JSON.
     */
    private byte[] getRequestJsonOrFail() {
        // Set on every call so the mapper's factory carries this client's flag for the
        // serialization that follows.
        objectMapper.getFactory().configure(JsonGenerator.Feature.ESCAPE_NON_ASCII, escapeNonAscii);
        try {
            byte[] requestBodyJson;
            if (requestObject == null) {
                // A missing request object is sent as a JSON empty string literal, not as an empty
                // body.
                requestBodyJson = objectMapper.writeValueAsBytes("");
            } else if (requestJavaType == null) {
                requestBodyJson = objectMapper.writeValueAsBytes(requestObject);
            } else {
                // Serialize with the explicitly given Jackson type
                requestBodyJson = objectMapper.writer().forType(requestJavaType).writeValueAsBytes(requestObject);
            }
            return requestBodyJson;
        } catch (JsonProcessingException cause) {
            String msg = String.format("Error converting request object to JSON for class [ %s ]",
                    requestObject.getClass().getName());
            logger.error(msg);
            throw new RmiHttpRuntimeException(msg, cause);
        }
    }

    public <E extends Exception> R execute(Class<E> exceptionClass) throws E {
        // A null second class is skipped when probing the error body.
        return execute(exceptionClass, null);
    }

    public R execute() {
        return execute(null, null);
    }

    /**
     * Executes this client's HTTP POST request.
     * <p>
     * The RMI HTTP client should be used like this.
     * 1. Once you have the final RMI HTTP client, use the execute() method as the final step of the request. This
     * method executes the request expecting an output object.
     * 2. If the operation is expected to have no output then execute the request and just pass in the
     * Void.class.
     * This is type safe.
     *
     * @param exceptionClass1 First exception to be thrown by operation. Must be Exception subclass.
     * @param exceptionClass2 Second exception to be thrown by operation. Must be Exception subclass.
     * @throws E1             In case the RMI server returned an error response whose body was a Jackson
     *                        serialized object of the class of Exception1
     * @throws E2             In case the RMI server returned an error response whose body was a Jackson
     *                        serialized object of the class of Exception2
     * @throws RmiHttpRuntimeException  In case the request or response could not be processed, or the RMI server
     *                        returned an error response whose body could not be deserialized into the
     *                        received exception classes. If the body was a serialized Throwable, it is the
     *                        cause of this exception.
     */
    public <E1 extends Exception, E2 extends Exception> R execute(Class<E1> exceptionClass1, Class<E2> exceptionClass2) throws E1, E2 {
        Response response = null;
        R res = null;

        if (webTarget == null) {
            webTarget = getWebTarget(path, params);
        }

        try {
            response = executeRequest();
            // E1 and E2 thrown from here propagate directly; only the two processing exceptions
            // below are converted.
            throwExceptionsIfRequired(response, exceptionClass1, exceptionClass2);
        } catch (ResponseProcessingException cause) {
            // response is still null when executeRequest itself threw; close(Response) accepts
            // that.
            close(response);
            logger.error("Error processing received response.", cause);
            throw new RmiHttpRuntimeException("Error processing received response.", cause);
        } catch (ProcessingException cause) {
            close(response);
            logger.error("Error processing request or during the subsequent I/O operation.", cause);
            throw new RmiHttpRuntimeException("Error processing request or during the I/O operation.", cause);
        }

        try {
            // responseClass takes precedence over responseType; with neither set the result is
            // null and the response is only closed.
            if (responseClass != null) {
                // A response without an entity gives a null result, not an error.
                if (response.getEntity() != null) {
                    if (!(response.getEntity() instanceof InputStream)) {
                        throw new RmiHttpRuntimeException(String.format("Response entity is not a stream. It was [ %s ]",
                                response.getEntity().getClass().getName()));
                    }
                    res = getObjectFromInputStream((InputStream)response.getEntity(), responseClass);
                }
            } else if (responseType != null) {
                if (response.getEntity() != null) {
                    if (!(response.getEntity() instanceof InputStream)) {
                        throw new RmiHttpRuntimeException(String.format("Response entity is not a stream. It was [ %s ]",
                                response.getEntity().getClass().getName()));
                    }
                    res = getObjectFromInputStream((InputStream)response.getEntity(), responseType);
                }
            }
        } finally {
            // Parsing above must fully consume the stream before this close runs.
            close(response);
        }

        return res;
    }

    /**
     * Does request execution.
     *
     * @return Response.
     */
    private Response executeRequest() {
        Invocation.Builder builder;

        // Multipart requests ask for a JSON reply explicitly; JSON requests set no Accept header.
        if (multipartFormDataOutput != null) {
            builder = webTarget.request(MediaType.APPLICATION_JSON);
        } else {
            builder = webTarget.request();
        }

        // Authorization and tenant headers are only sent for non-null, non-empty values.
        if ((jwtAuthData != null) && !jwtAuthData.isEmpty()) {
            builder.header("Authorization", "Bearer " + jwtAuthData);
        }

        if ((tenantId != null) && !tenantId.isEmpty()) {
            builder.header("X-TenantId", tenantId);
        }

        // Tracing headers are always sent; missing ids are generated per call and not written back
        // to ThreadContext, so two calls without a context get different trace ids.
        builder.header(TRACING_TRACEID_HEADER_IDENTIFIER, getTracingHeader(TRACING_TRACEID_HEADER_IDENTIFIER))
                .header(TRACING_SPANID_HEADER_IDENTIFIER, getTracingHeader(TRACING_SPANID_HEADER_IDENTIFIER))
                .header(TRACING_PARENTSPANID_HEADER_IDENTIFIER, getTracingHeader(TRACING_PARENTSPANID_HEADER_IDENTIFIER));
        Response response;

        if (multipartFormDataOutput != null) {
            // The anonymous subclass keeps the generic type at runtime so the multipart writer can
            // be selected for the entity.
            GenericEntity<MultipartFormDataOutput> genericEntity = new GenericEntity<MultipartFormDataOutput>(multipartFormDataOutput) {};
            response = builder.post(Entity.entity(genericEntity, MediaType.MULTIPART_FORM_DATA_TYPE));
        } else {
            byte[] requestBodyJson = getRequestJsonOrFail();
            // Both branches send the same bytes; only the entity's variant metadata differs.
            Entity<byte[]> jsonEntity = escapeNonAscii ?
                    Entity.entity(requestBodyJson, new Variant(MediaType.APPLICATION_JSON_TYPE, (String)null, StandardCharsets.UTF_8.name())) :
                    Entity.json(requestBodyJson);

            response = builder.post(jsonEntity);
        }
        return response;
    }

    // Gets the tracing id from thread context or, if missing, generates a new one (empty for the parent span id).
    private Object getTracingHeader(String tracingKey) {
        String tracingId = ThreadContext.get(tracingKey);
        if (tracingId == null) {
            // A span with no parent in the context is sent with an empty parent id instead of a
            // random one.
            tracingId = tracingKey.equals(TRACING_PARENTSPANID_HEADER_IDENTIFIER) ? "" : UUID.randomUUID().toString();
        }
        return tracingId;
    }

    /**
     * B3 propagation header names, also used as ThreadContext keys.
     */
    static final String TRACING_PARENTSPANID_HEADER_IDENTIFIER = "X-B3-ParentSpanId";
    static final String TRACING_TRACEID_HEADER_IDENTIFIER = "X-B3-TraceId";
    static final String TRACING_SPANID_HEADER_IDENTIFIER = "X-B3-SpanId";
}
