/*
 * Checks how VersionedSearchMetaData merges a tenant's extended JSON document into the built-in
 * catalogue. It covers the attributes and counters the document adds, how nested counters link to
 * and inherit from their parents, the parsing entry points for files, streams and readers, and the
 * handling of a clashing name. extendedJson is the shared loader of the classpath document that
 * SearchMetaDataRegistryTest also builds on.
 */
package com.soltevo.oci.metadata.interfaces;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltevo.oci.core.interfaces.MetaDataObjectType;
import com.soltevo.oci.metadata.interfaces.data.SearchMetaData;
import com.soltevo.oci.metadata.interfaces.data.SearchMetaDataObjects;
import com.soltevo.oci.metadata.interfaces.data.Type;
import com.soltevo.oci.metadata.interfaces.data.enums.AggregateType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VersionedSearchMetaDataTest {

    /**
     * Reads /extended-metadata.json from the classpath on each call and returns a new object;
     * try-with-resources closes the stream even when parsing fails.
     */
    static JSONObject extendedJson() throws IOException {
        try (InputStream in = VersionedSearchMetaDataTest.class.getResourceAsStream("/extended-metadata.json")) {
            return VersionedSearchMetaData.parseExtendedMetaData(in);
        }
    }

    @Test
    void extendedDocumentAddsAttributesAndCounters() throws Exception {
        final VersionedSearchMetaData metaData = new VersionedSearchMetaData(extendedJson());
        assertEquals("v1", metaData.getExtendedMetaDataVersion());

        // An attribute from the document is found by name under its object type and is marked
        // extended.
        final SearchMetaData site = metaData.get(MetaDataObjectType.STORAGE, "site");
        assertEquals(Type.KEYWORD, site.getType());
        assertTrue(site.isExtended() && site.isList() && site.isGroupable());
        // STORAGE gains exactly one extended attribute, which also appears among all inventory
        // attributes next to the built-in ones.
        assertEquals(1, metaData.getExtendedInventorySearchMetaDataAttrs(MetaDataObjectType.STORAGE).size());
        assertTrue(metaData.getInventorySearchMetaDataAttrs(MetaDataObjectType.STORAGE).contains(site));

        // Counters sit under the performance. prefix, and a nested counter adds its own name after
        // its parent's, as in performance.backendIops.read.
        final SearchMetaData iops = metaData.get(MetaDataObjectType.STORAGE, "performance.backendIops");
        final SearchMetaData read = metaData.get(MetaDataObjectType.STORAGE, "performance.backendIops.read");
        assertTrue(iops.isPerformance() && iops.isExtended());
        assertEquals(40, iops.getMetricIdx());
        assertEquals(Type.DOUBLE, read.getType());
        // a nested counter inherits unit and time aggregation from its parent
        assertEquals(Unit.IOS, read.getDisplayMetaData().unit());
        assertEquals(AggregateType.AVG, read.getTimeseriesAggregateType());
        // Group-by aggregation is not inherited: the nested counter has SUM while its parent has
        // AVG.
        assertEquals(AggregateType.SUM, read.getGroupByAggregateType());
        assertEquals(AggregateType.AVG, iops.getGroupByAggregateType());
        // The nested counter refers to the parent object itself, and the parent lists it among its
        // nested entries.
        assertSame(iops, read.getParentSearchMetaData());
        assertTrue(iops.getNestedSearchMetaDatas().contains(read));
        assertTrue(metaData.getPerformanceSearchMetaDataAttrs(MetaDataObjectType.STORAGE).containsAll(java.util.List.of(iops, read)));

        // the built-in catalogue stays, other object types get no extended entries
        assertEquals(SearchMetaDataObjects.getSearchMetaData().size() + 3,
                metaData.getAll().values().stream().mapToInt(Collection::size).sum());
        // Object types the document does not mention get an empty extended list.
        assertTrue(metaData.getExtendedInventorySearchMetaDataAttrs(MetaDataObjectType.VOLUME).isEmpty());
        // A null document gives NO_VERSION and no extended names.
        assertEquals(VersionedSearchMetaData.NO_VERSION, new VersionedSearchMetaData(null).getExtendedMetaDataVersion());
        assertFalse(new VersionedSearchMetaData(null).contains(MetaDataObjectType.STORAGE, "site"));
    }

    @Test
    void parseFromFileStreamAndReader(@TempDir Path dir) throws Exception {
        final JSONObject json = extendedJson();
        final File file = dir.resolve("extended.json").toFile();
        Files.writeString(file.toPath(), json.toJSONString());

        // Parsing from a File and from a Reader gives JSON equal to the stream-parsed original.
        assertEquals(json, VersionedSearchMetaData.parseExtendedMetaData(file));
        assertEquals(json, VersionedSearchMetaData.parseExtendedMetaData(new StringReader(json.toJSONString())));

        // A directory cannot be opened as a file, which gives FileNotFoundException; a null file
        // and truncated JSON both fail as IOException, so parse errors surface as IOException too.
        assertThrows(FileNotFoundException.class, () -> VersionedSearchMetaData.parseExtendedMetaData(dir.toFile()));
        assertThrows(IOException.class, () -> VersionedSearchMetaData.parseExtendedMetaData((File) null));
        assertThrows(IOException.class, () -> VersionedSearchMetaData.parseExtendedMetaData(new StringReader("{\"version\":")));
    }

    @Test
    void conflictingNamesAreRefused() throws Exception {
        // The nested counter total under iops resolves to performance.iops.total, a name the
        // built-in catalogue already has.
        final JSONObject json = (JSONObject) VersionedSearchMetaData.parseExtendedMetaData(new StringReader(
                "{\"version\":\"v2\",\"objectTypes\":{\"STORAGE\":{\"attributes\":[],"
                        + "\"counters\":[{\"name\":\"iops\",\"nestedCounters\":[{\"name\":\"total\"}]}]}}}"));
        // Processing against a copy of the built-in list throws, and the message names the
        // clashing name.
        final MetaDataException e = assertThrows(MetaDataException.class,
                () -> VersionedSearchMetaData.processExtendedMetaDataJson(json,
                        new ArrayList<>(SearchMetaDataObjects.getSearchMetaData())));
        assertTrue(e.getMessage().contains("performance.iops.total"), e.getMessage());

        // the metadata built from such a document keeps the built-in entry
        final VersionedSearchMetaData metaData = new VersionedSearchMetaData(json);
        // The constructor does not throw for such a document and still takes its version.
        assertEquals("v2", metaData.getExtendedMetaDataVersion());
        // The built-in entry stays in place and is not marked extended.
        assertFalse(metaData.get(MetaDataObjectType.STORAGE, "performance.iops.total").isExtended());
        // The clashing counter's parent, performance.iops, is not added either.
        assertNull(metaData.get(MetaDataObjectType.STORAGE, "performance.iops"));
    }
}
