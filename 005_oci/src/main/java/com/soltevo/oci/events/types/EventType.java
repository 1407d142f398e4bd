/*
 * Defines the event types as shared named constants built on EnumClass, and each event class
 * stamps one of them in its payload constructor, for example DATASOURCE in DatasourceEvent.
 * Because the constructor is public and marked as a Jackson creator, a name read from JSON becomes
 * an EventType instance.
 */
package com.soltevo.oci.events.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.soltevo.ci.serialization.EnumClass;

/**
 * EventType
 */
public class EventType extends EnumClass {
    /**
     * Extended Meta Data
     */
    public static final EventType EXTENDED_DATA = new EventType("EXTENDED_DATA");
    /**
     * Policy Violation Event
     */
    public static final EventType POLICY_VIOLATION = new EventType("POLICY_VIOLATION");
    /**
     * Other Data
     */
    public static final EventType OTHER_DATA = new EventType("OTHER_DATA");
    /**
     * Datasource data
     */
    public static final EventType DATASOURCE = new EventType("DATASOURCE");
    /**
     * ODATA is the type OdataEvent sets when it is built from an OdataData payload.
     */
    public static final EventType ODATA = new EventType("ODATA");
    public static final EventType BILLING = new EventType("BILLING");
    public static final EventType ALERT = new EventType("ALERT");
    /**
     * Monitor
     */
    public static final EventType MONITOR = new EventType("MONITOR");

    public static final EventType ENRICHED_INTEGRATION_METRIC = new EventType("ENRICHED_INTEGRATION_METRIC");
    public static final EventType AUDIT = new EventType("AUDIT");
    public static final EventType ACQUISITION_ERROR_REPORT = new EventType("ACQUISITION_ERROR_REPORT");
    public static final EventType INTEGRATION_INPUT_DATA = new EventType("INTEGRATION_INPUT_DATA");

    /**
     * Performance Samples
     */

    public static final EventType PERFORMANCE_SAMPLES = new EventType("PERFORMANCE_SAMPLES");


    /**
     * Log Content
     */
    public static final EventType LOG = new EventType("LOG");

    /**
     * Log Metadata
     */
    public static final EventType LOG_METADATA = new EventType("LOG_METADATA");

    /**
     * Jackson passes the serialized name here; because the constructor is public, it also accepts
     * names that are not declared above.
     */
    @JsonCreator
    public EventType(String name) {
        super(name);
    }
}
