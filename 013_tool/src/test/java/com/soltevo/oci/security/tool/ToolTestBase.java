/*
 * Shared fixture for the tool tests. Before the tests of a class run, it creates a unit home under
 * a temporary directory and points seldania.home at it. It then starts the in-process
 * AcquisitionServerStub on a free port and enrols one unit of tenant1 there. vault() and secrets()
 * let tests read back what the tool changed.
 */
package com.soltevo.oci.security.tool;

import com.soltevo.oci.common.vault.Vault;
import com.soltevo.oci.common.vault.VaultFactory;
import com.soltevo.oci.stubs.acquisition.AcquisitionServerStub;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/**
 * An acquisition unit runtime directory (seldania.home) enrolled at the acquisition server
 * stand-in, which runs in this JVM.
 */
abstract class ToolTestBase {

    /**
     * Static, so all tests of one class share one home, and changes one test makes are visible to
     * the next.
     */
    @TempDir
    static Path dir;
    static Path home;
    static AcquisitionServerStub server;
    static String uuid;

    @BeforeAll
    static void enrol() throws Exception {
        home = dir.resolve("acq");
        System.setProperty("seldania.home", home.toString());
        server = new AcquisitionServerStub(dir.resolve("server"));
        // start(0) binds a free port, and the port it returns goes into the server URL written to
        // the unit's token context.
        uuid = server.enrol(home, "tenant1", "https://127.0.0.1:" + server.start(0));
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    static Vault vault() {
        return VaultFactory.getVault(home.resolve("conf").resolve("vault"));
    }

    /** The data-source secrets the server holds, in plain text (decrypted with the given vault once stored encrypted). */
    static Map<String, String> secrets(Vault vault) {
        AcquisitionServerStub.Unit unit = server.getUnit(uuid);
        Map<String, String> plain = new HashMap<>();
        unit.secrets.forEach((ds, attributes) -> attributes.forEach((name, value) ->
                plain.put(ds + "/" + name, unit.encrypted ? vault.decrypt(value) : value)));
        return plain;
    }
}
