package com.soltevo.oci.central.vault;

import com.soltevo.oci.stubs.vault.VaultStubServer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

/** Starts the vault stand-in on a free port and points the client at it (static token mode). */
abstract class VaultStubSupport {
    static final String ROOT_TOKEN = "root-test-token";
    static VaultStubServer stub;

    @BeforeAll
    static void startStub() {
        stub = VaultStubServer.start(0, ROOT_TOKEN);
        System.setProperty("VAULT_HTTP_SCHEME", "http");
        System.setProperty("VAULT_HOST_NAME", "127.0.0.1");
    }

    @BeforeEach
    void pointAtStub() {
        System.setProperty("VAULT_HOST_PORT", String.valueOf(stub.getPort()));
        System.setProperty("IS_VAULT_SECURE", "false");
        System.setProperty("VAULT_AUTH_TOKEN", ROOT_TOKEN);
        System.clearProperty("SERVICE_ACCOUNT_TOKEN_PATH");
    }

    @AfterAll
    static void stopStub() {
        stub.stop();
        for (String key : new String[] {"VAULT_HTTP_SCHEME", "VAULT_HOST_NAME", "VAULT_HOST_PORT", "IS_VAULT_SECURE", "VAULT_AUTH_TOKEN"}) {
            System.clearProperty(key);
        }
    }

    static CentralVaultClient client() {
        return CentralVaultClientAccess.getInstance();
    }

    /** A server answering 500 to everything; the client is pointed at it until the next test. */
    static HttpServer failingServer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        System.setProperty("VAULT_HOST_PORT", String.valueOf(server.getAddress().getPort()));
        return server;
    }
}
