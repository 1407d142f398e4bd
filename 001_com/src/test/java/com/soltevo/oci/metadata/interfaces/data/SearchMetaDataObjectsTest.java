/*
 * Checks the metadata catalogue behind SearchMetaDataObjects. The first test captures what main
 * writes to standard output and checks it against the catalogue. Main must write one
 * `metrics.put(` block per distinct object type, each closed by `});`, and every line in between
 * must name a `performance.` field. The second test looks up queries by object type and name, and
 * by EJB or REST kind. It also checks two rules the catalogue keeps: each type/name pair is
 * unique, and every `capacity.usedRatio` entry is averaged when rows are grouped.
 */
package com.soltevo.oci.metadata.interfaces.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltevo.oci.core.interfaces.MetaDataObjectType;
import com.soltevo.oci.metadata.interfaces.data.enums.AggregateType;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class SearchMetaDataObjectsTest {

    @Test
    void mainPrintsOnePerformanceBlockPerObjectType() {
        // Output is collected in memory so the whole printed text can be inspected after main
        // returns.
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final PrintStream stdout = System.out;
        // Autoflush is on, so everything main prints is in the buffer before it is read.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            SearchMetaDataObjects.main(new String[0]);
        } finally {
            // Restored in finally so a failing main cannot leave System.out redirected for later
            // tests.
            System.setOut(stdout);
        }
        final String printed = out.toString(StandardCharsets.UTF_8);

        // Main's blocks are counted against the number of distinct object types. For example, if
        // the catalogue held only storage and zone entries, the test would expect exactly two
        // opening lines and two `});` lines.
        final long types = SearchMetaDataObjects.getSearchMetaData().stream()
                .map(SearchMetaData::getObjectType).distinct().count();
        assertEquals(types, printed.lines().filter(l -> l.contains("metrics.put(")).count());
        assertEquals(types, printed.lines().filter(l -> l.equals("});")).count());
        // The storage block must come first, with the exact indentation and line endings main
        // uses.
        assertTrue(printed.startsWith("    metrics.put(\"storage\", new String[] {\n"));
        assertTrue(printed.contains("        \"performance.iops.total\",\n"));
        // every other line is a performance field
        assertTrue(printed.lines().filter(l -> !l.contains("metrics.put(") && !l.equals("});"))
                .allMatch(l -> l.startsWith("        \"performance.")));
    }

    @Test
    void catalogueAndQueriesPerObjectType() {
        final DbQueryProperties config = SearchMetaDataObjects.getQueries(MetaDataObjectType.STORAGE, "config");
        // assertSame shows that the name lookup returns the very instance held in the per-type
        // list, not an equal copy.
        assertSame(config, SearchMetaDataObjects.getQueriesForObjectType(MetaDataObjectType.STORAGE).stream()
                .filter(q -> q.getName().equals("config")).findFirst().orElse(null));
        // the query knows the inventory fields it fills, all of its own object type
        assertFalse(config.getMetaDataCollection().isEmpty());
        assertTrue(config.getMetaDataCollection().stream().allMatch(m -> m.getObjectType() == MetaDataObjectType.STORAGE
                && !m.isPerformance()));
        // An unknown query name yields null rather than an exception.
        assertNull(SearchMetaDataObjects.getQueries(MetaDataObjectType.STORAGE, "unknown"));

        // Zone has exactly one EJB query, while storage is served by one REST query and no EJB
        // query.
        assertEquals(1, SearchMetaDataObjects.getEJBQueriesForObjectType(MetaDataObjectType.ZONE).size());
        assertEquals(1, SearchMetaDataObjects.getRESTQueriesForObjectType(MetaDataObjectType.STORAGE).size());
        assertTrue(SearchMetaDataObjects.getEJBQueriesForObjectType(MetaDataObjectType.STORAGE).isEmpty());

        // names are unique per object type in the built-in catalogue
        assertEquals(SearchMetaDataObjects.getSearchMetaData().size(), SearchMetaDataObjects.getSearchMetaData().stream()
                .map(m -> m.getObjectType() + "/" + m.getName()).collect(Collectors.toSet()).size());
        // grouped rows show the average used capacity ratio, never a sum of ratios
        assertTrue(SearchMetaDataObjects.getSearchMetaData().stream().filter(m -> m.getName().equals("capacity.usedRatio"))
                .allMatch(m -> m.getGroupByAggregateType() == AggregateType.AVG));
    }
}
