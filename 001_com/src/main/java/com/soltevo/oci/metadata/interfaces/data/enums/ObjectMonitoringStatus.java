/*
 * Monitoring states, each with a fixed human-readable text that displayName returns and toString
 * wraps.
 */
package com.soltevo.oci.metadata.interfaces.data.enums;

public enum ObjectMonitoringStatus {
    NO_RISKS("Is being monitored but has no risks"), HAS_RISKS("Is being monitored and has risks"),
    NOT_MONITORED("Not monitored but of a supported vendor type"),
    NOT_SUPPORTED("Not monitored and not a supported vendor type"), UNKNOWN("Unknown");

    private final String displayName;

    ObjectMonitoringStatus(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }

    /**
     * The output shows only the display text, for example
     * ObjectMonitoringStatus{displayName='Unknown'}, so it cannot be passed back to valueOf; use
     * name() for that.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ObjectMonitoringStatus{");
        sb.append("displayName='").append(displayName).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
