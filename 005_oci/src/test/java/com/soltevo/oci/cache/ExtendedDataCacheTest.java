/*
 * Starts a CollectorStubServer once for the class and points the HTTPS trust store and the
 * collector URL at it. The test then checks that ExtendedDataCache fills misses from it, serves
 * cached tenants locally and shares one entry per version. Tenant names are unique per run, so
 * earlier data on the broker cannot match them.
 */
package com.soltevo.oci.cache;

import static com.soltevo.oci.TestSupport.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.soltevo.oci.jwt.JWTTestUtils;
import com.soltevo.oci.stubs.collector.CollectorStubServer;

import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ExtendedDataCache reading the service collector stand-in over HTTPS, over the broker at
 * 127.0.0.1:9092.
 */
class ExtendedDataCacheTest {

    private static CollectorStubServer collector;

    @BeforeAll
    static void startCollector(@TempDir Path dir) throws Exception {
        // The TempDir is created for the whole class because the parameter belongs to a static
        // @BeforeAll method.
        collector = CollectorStubServer.start(0, dir);
        // The JSSE trust-store properties take effect only when the default SSL context is first
        // built. They are therefore set before the cache makes any HTTPS call.
        System.setProperty("javax.net.ssl.trustStore", collector.getTrustStore().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", collector.getTrustStorePassword());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("service.collector.url", collector.getUrl());
        // Replication 1 lets the read-through topic be created on a single broker.
        System.setProperty("CACHE_EXTENDED_DATA_READTHROUGH_TOPIC_REPLICATION", "1");
        JWTTestUtils.mockJWT(UUID.randomUUID().toString());
    }

    @AfterAll
    static void stopCollector() {
        collector.stop();
    }

    @Test
    void missIsReadFromCollectorAndTenantsShareAVersion() throws Exception {
        String tenant = unique("tenant");
        String other = unique("tenant");
        collector.putMetadata(tenant, "{\"version\":\"3\",\"fields\":[\"a\"]}");
        collector.putMetadata(other, "{\"version\":\"3\",\"fields\":[\"a\"]}");
        ExtendedDataCache cache = new ExtendedDataCache();
        try {
            cache.init();
            assertEquals("3", cache.get(tenant).get("version"));
            assertEquals("3", cache.get(other).get("version"));
            assertEquals("3", cache.getExtendedMetaDataVersion(tenant));
            assertEquals(2, cache.size());
            // Two tenants sit in the cache but only one version is held, so tenants with the same
            // version share it.
            assertEquals(1, cache.cachedVersionCount());

            // Once cached, the tenant is served locally.
            collector.putMetadata(tenant, null);
            assertEquals("3", cache.get(tenant).get("version"));

            // The collector answers 404 for a tenant without metadata.
            assertNull(cache.get(unique("tenant")));
        } finally {
            // Runs even when an assertion fails, so the cache's resources never outlive the test.
            cache.cleanUp();
        }
    }
}
