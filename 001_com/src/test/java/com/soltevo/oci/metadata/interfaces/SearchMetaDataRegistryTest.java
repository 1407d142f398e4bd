/*
 * Drives the SearchMetaDataRegistry singleton against live Kafka and Redis and a collector server
 * started in-process. Each test registers its own tenant with a random id, reloads extended
 * metadata from a file, a string or the collector, and then checks versions, attribute lookups,
 * sort fields and counter metadata. Changes reach the listener registered in start only after
 * travelling through the Kafka topic, so tests wait on the shared events queue through nextEvent.
 * start must run first because its system properties and listener serve every test, and stop drops
 * the singleton.
 */
package com.soltevo.oci.metadata.interfaces;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltevo.ci.billing.cache.FeaturesRegistry;
import com.soltevo.ci.billing.model.Feature;
import com.soltevo.oci.cache.ExtendedDataCache;
import com.soltevo.oci.core.interfaces.MetaDataObjectType;
import com.soltevo.oci.events.EventAction;
import com.soltevo.oci.jwt.JWTTestUtils;
import com.soltevo.oci.metadata.interfaces.data.customSort.SortUtils;
import com.soltevo.oci.stubs.collector.CollectorStubServer;
import com.soltevo.oci.tenants.Tenant;
import com.soltevo.oci.tenants.TenantStatus;
import com.soltevo.oci.tenants.TenantsRegistry;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs against the Kafka broker on 127.0.0.1:9092 (.ci/kafka.sh) and Redis on 127.0.0.1:6379, with
 * the collector, tenants and billing stand-ins.
 */
class SearchMetaDataRegistryTest {

    /**
     * Shared by all tests in the class: it holds the collector's data directory and every metadata
     * file written by file().
     */
    @TempDir
    static Path dir;
    static CollectorStubServer collector;
    static SearchMetaDataRegistry registry;
    /** What the registry's listener was told: tenant id, extended data, action. */
    static final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();

    @BeforeAll
    static void start() throws Exception {
        // The collector serves metadata from a directory under the shared temp dir; its URL and
        // trust store feed the properties below.
        collector = CollectorStubServer.start(0, dir.resolve("collector"));
        // one broker: the cache topics get one replica
        System.setProperty("CACHE_EXTENDED_DATA_READTHROUGH_TOPIC_REPLICATION", "1");
        System.setProperty("SEARCH_METADATA_REGISTRY_READTHROUGH_TOPIC_REPLICATION", "1");
        // A random id makes the configured tenant differ on every run.
        System.setProperty("tenant.id", "configured-" + UUID.randomUUID());
        System.setProperty("service.collector.url", collector.getUrl());
        // Standard JSSE properties point at the collector's PKCS12 trust store, so HTTPS calls to
        // it can verify its certificate.
        System.setProperty("javax.net.ssl.trustStore", collector.getTrustStore().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", collector.getTrustStorePassword());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        JWTTestUtils.mockJWT();
        // The singleton is obtained only after all properties and the JWT mock are in place.
        registry = SearchMetaDataRegistry.getInstance();
        final SearchMetaDataRegistry.SearchMetaDataRegistryUpdateListener listener =
                (tenantId, extendedData, action) -> events.add(new Object[] {tenantId, extendedData, action});
        // The listener only records calls; the assertions read them through nextEvent.
        registry.registerListener(listener);
    }

    @AfterAll
    static void stop() {
        // Dropping the singleton makes the next getInstance build a new one; only two properties
        // are cleared, and the replication and trust store ones stay set.
        SearchMetaDataRegistry.resetInstance();
        collector.stop();
        System.clearProperty("tenant.id");
        System.clearProperty("service.collector.url");
    }

    static String liveTenant(String name) {
        // A random suffix keeps each test's tenant apart from every other test and run;
        // registering it as ACTIVE lets the registry load metadata for it.
        final String tenantId = name + "-" + UUID.randomUUID();
        TenantsRegistry.getInstance().put(new Tenant(tenantId, TenantStatus.ACTIVE));
        return tenantId;
    }

    /** The test document under a version of its own, with the attribute renamed. */
    @SuppressWarnings("unchecked")
    static JSONObject document(String version, String attribute) throws Exception {
        // extendedJson parses the resource again on every call, so changing the version and
        // attribute name here never alters another test's copy; only the first STORAGE attribute
        // is renamed.
        final JSONObject json = VersionedSearchMetaDataTest.extendedJson();
        json.put("version", version);
        final JSONObject storage = (JSONObject) ((JSONObject) json.get("objectTypes")).get("STORAGE");
        ((JSONObject) ((java.util.List<?>) storage.get("attributes")).get(0)).put("name", attribute);
        return json;
    }

    static File file(JSONObject json) throws Exception {
        // Each call makes a new uniquely named file in the shared dir, so several versions can
        // exist side by side.
        final Path file = Files.createTempFile(dir, "extended", ".json");
        Files.writeString(file, json.toJSONString());
        return file.toFile();
    }

    @Test
    void instanceForTheConfiguredTenant() {
        // getInstance keeps returning the object created in start.
        assertSame(registry, SearchMetaDataRegistry.getInstance());
        assertNotNull(registry.getLastModifiedAnnotationTime());
        assertTrue(registry.isWebUiMetadataUpdated(0L));
        // without extended data a tenant sees the built-in catalogue
        assertEquals(ExtendedDataCache.NO_VERSION, registry.getVersionedSearchMetaData(liveTenant("plain")).getExtendedMetaDataVersion());
    }

    @Test
    void reloadFromFileAndStringWithListenersAndVersions() throws Exception {
        final String tenant = liveTenant("reload");
        final String v1 = "file-" + UUID.randomUUID();
        final String v2 = "string-" + UUID.randomUUID();
        final File file = file(document(v1, "site"));
        // Loads from the file and records it as the registry's metadata file.
        registry.reload(tenant, file);
        assertEquals(v1, registry.getVersionedSearchMetaData(tenant).getExtendedMetaDataVersion());
        assertTrue(registry.contains(tenant, MetaDataObjectType.STORAGE, "site"));
        assertEquals(file, registry.getExtendedMetaDataFile());
        // The version counts as parsed because this tenant now uses it.
        assertTrue(registry.getParsedVersions().contains(v1));
        assertNotNull(registry.getLastModifiedExtendedMetadataTime(tenant));
        // the update comes back through the Kafka topic to the listener
        assertEquals(v1, ((JSONObject) nextEvent(tenant, EventAction.UPDATE)[1]).get("version"));
        // Sort field names are built from the loaded attributes, so the renamed site attribute
        // becomes sortable.
        assertTrue(SortUtils.getFieldNameToSortFieldName(tenant, MetaDataObjectType.STORAGE).containsKey("site"));

        // Replacing the document by string renames the attribute to room, after which lookups for
        // site fail.
        registry.reload(tenant, document(v2, "room").toJSONString());
        assertTrue(registry.contains(tenant, MetaDataObjectType.STORAGE, "room"));
        assertFalse(registry.contains(tenant, MetaDataObjectType.STORAGE, "site"));
        // the old version is no longer used by any tenant, and the sort fields were rebuilt
        assertTrue(registry.getParsedVersions().contains(v2));
        assertFalse(registry.getParsedVersions().contains(v1));
        assertFalse(SortUtils.getFieldNameToSortFieldName(tenant, MetaDataObjectType.STORAGE).containsKey("site"));

        // The second update event carries the new version; the earlier one was already taken from
        // the queue.
        assertEquals(v2, ((JSONObject) nextEvent(tenant, EventAction.UPDATE)[1]).get("version"));

        // no metadata: the tenant's entry is dropped everywhere (the collector has none for it)
        registry.reload(tenant, (String) null);
        // Asked statically, the version is NO_VERSION once the entry has been dropped.
        assertEquals(ExtendedDataCache.NO_VERSION, SearchMetaDataRegistry.getExtendedMetaDataVersion(tenant));
        assertFalse(registry.contains(tenant, MetaDataObjectType.STORAGE, "room"));
        assertFalse(registry.getParsedVersions().contains(v2));
        // Dropping the entry is announced as DELETE through the same topic.
        nextEvent(tenant, EventAction.DELETE);
    }

    /** Waits for the tenant's next callback of that kind; changes come back to this node through the Kafka topic. */
    static Object[] nextEvent(String tenant, EventAction action) throws InterruptedException {
        // Each poll waits up to 30 seconds, and a null means nothing arrived, which fails the
        // test; non-matching events are removed and never seen again, so a later wait for one of
        // them would time out.
        Object[] event;
        do {
            event = events.poll(30, TimeUnit.SECONDS);
            assertNotNull(event, "no " + action + " callback for " + tenant);
        } while (!tenant.equals(event[0]) || event[2] != action);
        return event;
    }

    @Test
    void counterMetaDataFromTableThenTenantMetadata() throws Exception {
        final String tenant = liveTenant("counters");
        registry.reload(tenant, document("counters-" + UUID.randomUUID(), "site").toJSONString());

        // A counter from the built-in table; this one reports no history.
        final CounterMetaData fromTable = CounterMetaDataRegistry.INSTANCE.getMetaData(tenant,
                MetaDataObjectType.NAS_PERF_PATH, "observedNFSv3Iops.totalMax");
        assertEquals("Observed NFSv3 IOPS max - Total", fromTable.getDisplayMetaData().displayName());
        assertFalse(fromTable.isSupportsHistory());

        // A counter from the tenant's reloaded document, named without the performance. prefix
        // that the search metadata uses; its IOS unit is inherited from the parent counter and it
        // supports history.
        final CounterMetaData extended = CounterMetaDataRegistry.INSTANCE.getMetaData(tenant,
                MetaDataObjectType.STORAGE, "backendIops.read");
        assertEquals("Backend IOPS - Read", extended.getDisplayMetaData().displayName());
        assertEquals(Unit.IOS, extended.getDisplayMetaData().unit());
        assertTrue(extended.isSupportsHistory());

        // another tenant does not see it; unknown counters show their own name without a unit
        final CounterMetaData unknown = CounterMetaDataRegistry.INSTANCE.getMetaData(liveTenant("other"),
                MetaDataObjectType.STORAGE, "backendIops.read");
        // The fallback shows the counter name itself as the display name, with Unit.NONE.
        assertEquals("backendIops.read", unknown.getDisplayMetaData().displayName());
        assertEquals(Unit.NONE, unknown.getDisplayMetaData().unit());
    }

    @Test
    void reloadComesFromTheCollectorOnlyWhenTheFeatureIsPaid() throws Exception {
        final String tenant = liveTenant("paid");
        final String fromCollector = "collector-" + UUID.randomUUID();
        final String fromFile = "file-" + UUID.randomUUID();
        // The collector now holds a document with attribute rack under its own version.
        collector.putMetadata(tenant, document(fromCollector, "rack").toJSONString());
        final File file = file(document(fromFile, "site"));

        // unpaid by default: the file is loaded
        assertFalse(registry.isLoadMetadataFromService(tenant));
        // While the feature is off, the given file is what gets loaded.
        registry.reload(tenant, file);
        assertEquals(fromFile, registry.getVersionedSearchMetaData(tenant).getExtendedMetaDataVersion());
        nextEvent(tenant, EventAction.UPDATE);

        // Turning the feature on switches the source for the next reload.
        FeaturesRegistry.getInstance().setFeatureForTest(tenant, Feature.ID.SERVICE_COLLECTOR, true);
        assertTrue(registry.isLoadMetadataFromService(tenant));
        // Reloading with a null file drops the entry and emits DELETE, which is drained here
        // before the next reload.
        registry.reload(tenant, (File) null);
        nextEvent(tenant, EventAction.DELETE);
        // Although a file is passed, the version, the attribute and the raw document all come from
        // the collector.
        registry.reload(tenant, file);
        assertEquals(fromCollector, registry.getVersionedSearchMetaData(tenant).getExtendedMetaDataVersion());
        assertTrue(registry.contains(tenant, MetaDataObjectType.STORAGE, "rack"));
        assertEquals(fromCollector, registry.getExtendedMetaData(tenant).get("version"));

        // Switching the feature off again makes the same file the source once more.
        FeaturesRegistry.getInstance().setFeatureForTest(tenant, Feature.ID.SERVICE_COLLECTOR, false);
        assertFalse(registry.isLoadMetadataFromService(tenant));
        registry.reload(tenant, file);
        assertEquals(fromFile, registry.getVersionedSearchMetaData(tenant).getExtendedMetaDataVersion());
    }

    @Test
    void deletedTenantsCachesAreCleared() throws Exception {
        final String tenant = liveTenant("deleted");
        final String version = "deleted-" + UUID.randomUUID();
        // A string reload parses the version for this tenant.
        registry.reload(tenant, document(version, "site").toJSONString());
        assertTrue(registry.getParsedVersions().contains(version));
        // the update has come back through the topic before the tenant goes away
        nextEvent(tenant, EventAction.UPDATE);

        // Storing the tenant as DELETED clears its parsed version, its version entry and its
        // attributes, and the asserts follow at once with no wait.
        TenantsRegistry.getInstance().put(new Tenant(tenant, TenantStatus.DELETED));
        assertFalse(registry.getParsedVersions().contains(version));
        assertEquals(ExtendedDataCache.NO_VERSION, SearchMetaDataRegistry.getExtendedMetaDataVersion(tenant));
        assertFalse(registry.contains(tenant, MetaDataObjectType.STORAGE, "site"));

        // a tenant being deleted gets no metadata parsed on reload
        final String deleting = liveTenant("deleting");
        // The tenant is set to DELETING before the reload, so the document is not parsed.
        TenantsRegistry.getInstance().put(new Tenant(deleting, TenantStatus.DELETING));
        final String unparsed = "deleting-" + UUID.randomUUID();
        registry.reload(deleting, document(unparsed, "site").toJSONString());
        assertFalse(registry.getParsedVersions().contains(unparsed));
    }
}
