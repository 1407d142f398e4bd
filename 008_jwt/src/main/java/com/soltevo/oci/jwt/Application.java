/*
 * Three predefined Application constants, with lookup by name among them and a human-readable
 * label for each.
 */
package com.soltevo.oci.jwt;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.soltevo.ci.serialization.EnumClass;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * Defines the product a user has permission to access.
 */
public class Application extends EnumClass {
    public static final Application MONITORING = new Application("MONITORING");

    public static final Application REPORTING = new Application("REPORTING");

    public static final Application CLOUD_SECURE = new Application("CLOUD_SECURE");

    public Application(String name) {
        super(name);
    }

    /**
     * Arrays.asList gives a fixed-size list, so add or remove on the result throws
     * UnsupportedOperationException; a new list is built on each call.
     */
    public static List<Application> getValues() {
        return Arrays.asList(
            MONITORING,
            REPORTING,
            CLOUD_SECURE
        );
    }

    public static Optional<Application> fromValue(String input) {
        return getValues().stream()
            .filter(appl -> appl.name().equals(input)).findAny();
    }

    @JsonIgnore
    public static String getDescription(Application application) {
        String description = null;

        if (MONITORING.equals(application)) {
            description = "Monitoring";
        } else if (REPORTING.equals(application)) {
            description = "Reporting";
        } else if (CLOUD_SECURE.equals(application)) {
            description = "Workload Security";
        }

        // Any other argument, null included, leaves description null.
        return description;
    }
}
