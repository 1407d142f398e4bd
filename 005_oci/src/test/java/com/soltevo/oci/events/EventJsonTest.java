/*
 * Round-trips an ExtendedDataEvent through the nested JSON form, in which data is an object and
 * tenantId and eventAction sit under extensions. It also round-trips the flat form, whose keys are
 * dotted paths. assertSameEvent compares identity, type, action, key, time and data. Data is
 * compared as parsed JSON trees, so key order and spacing do not matter. A final test checks that
 * data written as a JSON string is accepted and data written as an array is rejected.
 */
package com.soltevo.oci.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.soltevo.oci.events.types.EventType;
import com.soltevo.oci.events.types.ExtendedDataEvent;

import org.junit.jupiter.api.Test;

class EventJsonTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String DATA = "{\"version\":\"2\",\"limits\":{\"max\":5}}";

    private static ExtendedDataEvent event() throws Exception {
        ExtendedDataEvent event = new ExtendedDataEvent(DATA);
        event.setTenantId("t1");
        event.setEventAction(EventAction.UPDATE);
        return event;
    }

    private static void assertSameEvent(ExtendedDataEvent expected, ExtendedDataEvent actual) throws Exception {
        assertEquals(expected.getEventID(), actual.getEventID());
        assertEquals(EventType.EXTENDED_DATA, actual.getEventType());
        assertEquals(EventAction.UPDATE, actual.getEventAction());
        // getKey returns the tenant id set in event().
        assertEquals("t1", actual.getKey());
        assertEquals(expected.getEventTimeMs(), actual.getEventTimeMs());
        assertEquals(MAPPER.readTree(DATA), MAPPER.readTree(actual.getData()));
    }

    @Test
    void nestedJsonCarriesDataAsObjectAndReadsBack() throws Exception {
        ExtendedDataEvent event = event();
        String json = event.toJson();
        JsonNode tree = MAPPER.readTree(json);
        // Max is read as a number at /data/limits/max, which shows data was embedded as a JSON
        // object rather than as an escaped string.
        assertEquals(5, tree.at("/data/limits/max").asInt());
        assertEquals("t1", tree.at("/extensions/tenantId").asText());
        assertEquals("UPDATE", tree.at("/extensions/eventAction").asText());
        assertSameEvent(event, EventEnvelope.fromJson(json, ExtendedDataEvent.class));
    }

    @Test
    void flatJsonUsesDottedKeysAndReadsBack() throws Exception {
        ExtendedDataEvent event = event();
        String flat = event.toFlatJson();
        JsonNode tree = MAPPER.readTree(flat);
        // In the flat form the whole path "data.limits.max" is a single top-level key.
        assertEquals(5, tree.get("data.limits.max").asInt());
        assertEquals("t1", tree.get("extensions.tenantId").asText());
        assertSameEvent(event, EventEnvelope.fromFlatJson(flat, ExtendedDataEvent.class));
    }

    @Test
    void dataGivenAsJsonTextIsReadAsObjectButOtherTokensAreRejected() throws Exception {
        ObjectNode tree = (ObjectNode) MAPPER.readTree(event().toJson());
        // Replaces the data object with the same JSON written as text. Reading it back must still
        // give an equal tree.
        tree.put("data", DATA);
        ExtendedDataEvent fromText = EventEnvelope.fromJson(tree.toString(), ExtendedDataEvent.class);
        assertEquals(MAPPER.readTree(DATA), MAPPER.readTree(fromText.getData()));

        // putArray replaces the data field with [1], which the reader must refuse.
        tree.putArray("data").add(1);
        assertThrows(Exception.class, () -> EventEnvelope.fromJson(tree.toString(), ExtendedDataEvent.class));
    }
}
