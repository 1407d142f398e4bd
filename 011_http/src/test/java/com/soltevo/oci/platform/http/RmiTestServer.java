/*
 * Serves RMI-over-HTTP calls for the tests on a free local port. Each path registered with on()
 * runs its Call with the UTF-8 request body and headers. A null result gives 204 with no body, a
 * String gives 200 text/plain, and anything else gives 200 JSON written by the ObjectMapperAccess
 * mapper. Any Throwable, Errors included, is turned into a response by RmiHttpThrowableMapper,
 * using that response's status, media type and byte entity. on() may be called after the
 * constructor has started the server.
 */
package com.soltevo.oci.platform.http;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.soltevo.oci.platform.http.jackson.ObjectMapperAccess;
import com.soltevo.oci.platform.http.jackson.config.mapper.RmiHttpThrowableMapper;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.core.Response;

/**
 * RMI-over-HTTP server side for the tests: reads the JSON request with ObjectMapperAccess, answers the result as JSON
 * (a String as plain text, null as 204) and a thrown Throwable through RmiHttpThrowableMapper.
 */
class RmiTestServer implements AutoCloseable {
    /**
     * Declared to throw Throwable so handlers can throw checked exceptions and Errors, which
     * answer() maps into error responses.
     */
    interface Call {
        Object handle(String body, Headers headers) throws Throwable;
    }

    /**
     * Exposed so tests parse request bodies and sample values with the same mapper that writes
     * responses.
     */
    final ObjectMapper mapper = ObjectMapperAccess.getInstance().get();
    private final HttpServer server;

    RmiTestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    /**
     * Returns this so registrations can be chained.
     */
    RmiTestServer on(String path, Call call) {
        server.createContext(path, exchange -> answer(exchange, call));
        return this;
    }

    String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void answer(HttpExchange exchange, Call call) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status;
        String type = "application/json";
        byte[] out;
        try {
            Object result = call.handle(body, exchange.getRequestHeaders());
            status = result == null ? 204 : 200;
            // A String is sent as raw UTF-8 text, not as a quoted JSON string.
            if (result instanceof String) {
                type = "text/plain";
                out = ((String) result).getBytes(StandardCharsets.UTF_8);
            } else {
                out = result == null ? new byte[0] : mapper.writeValueAsBytes(result);
            }
        } catch (Throwable thrown) {
            // The mapper's entity is cast to byte[], so it must produce the serialized bytes
            // itself.
            Response response = new RmiHttpThrowableMapper().toResponse(thrown);
            status = response.getStatus();
            type = response.getMediaType().toString();
            out = (byte[]) response.getEntity();
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        // -1 tells HttpExchange there is no body. 0 would mean a chunked body of unknown length,
        // so an empty answer must use -1.
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
