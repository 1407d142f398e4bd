/*
 * Checks that each store form of CassandraStore becomes one logged record of key, value and
 * timestamp, joined with "|" for comparison.
 */
package com.soltevo.oci.profiler;

import static org.junit.jupiter.api.Assertions.*;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.scriptedstuff.metrica.Metrica;

/** CassandraStore through the Metrica stand-in (stubs/metrica). */
class CassandraStoreTest {

    private static List<String> logged() {
        return Metrica.logged().stream().map(r -> String.join("|", r)).collect(Collectors.toList());
    }

    @Test
    void forwardsEveryFormToMetrica() throws Exception {
        CassandraStore store = new CassandraStore();
        // Metrica.logged() keeps earlier records, so only those added after this point are
        // compared.
        int before = Metrica.logged().size();
        store.store(1234L, "api.calls", 7);
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("cpu", 1.5);
        map.put("broken", null);
        map.put("mem", 9L);
        store.store(5678L, map);
        store.store("heap", 3);
        List<String> logged = logged().subList(before, logged().size());
        // The null "broken" entry yields no record, and each map entry carries the map's
        // timestamp.
        assertEquals(List.of("api.calls|7|1234", "cpu|1.5|5678", "mem|9|5678"), logged.subList(0, 3));
        // The form without a timestamp gets one of its own, so only key and value are checked.
        assertTrue(logged.get(3).startsWith("heap|3|"), logged.toString());
        assertEquals(4, logged.size());
    }
}
