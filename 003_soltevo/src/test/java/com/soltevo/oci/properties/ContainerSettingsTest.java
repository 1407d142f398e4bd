/*
 * Tests the lookup order of ContainerInjectedProperties and CurrentTenant: system property, then
 * environment, then default. Tests set system properties and a thread tenant directly, and clear
 * runs after each test so none of them leaks into the next.
 */
package com.soltevo.oci.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.soltevo.oci.tenants.CurrentTenant;

class ContainerSettingsTest {

    @AfterEach
    void clear() {
        // Also clears test.cache.size when a test failed before it could reset it.
        System.clearProperty("test.cache.size");
        System.clearProperty("tenant.id");
        CurrentTenant.clearThreadTenantId();
    }

    @Test
    void systemPropertyWinsOverEnvironmentAndDefault() {
        // PATH is set in every environment; its property name maps onto it.
        assertEquals(System.getenv("PATH"), ContainerInjectedProperties.getString("path", "x"));
        System.setProperty("path", "from-property");
        try {
            // A property set under the same name wins over the environment value.
            assertEquals("from-property", ContainerInjectedProperties.getString("path", "x"));
        } finally {
            // Runs in finally so the property does not leak if the assertion fails.
            System.clearProperty("path");
        }
        assertEquals("fallback", ContainerInjectedProperties.getString("test.cache.size", "fallback"));
        // With no setting anywhere, the one-argument form gives null.
        assertNull(ContainerInjectedProperties.getString("test.cache.size"));
    }

    @Test
    void typedValuesParseAndEmptyOptionalsStayEmpty() {
        // The default string is parsed like a found value, giving 7.
        assertEquals(7, ContainerInjectedProperties.getInteger("test.cache.size", "7"));
        System.setProperty("test.cache.size", "12");
        assertEquals(12L, ContainerInjectedProperties.getLong("test.cache.size", "7"));
        assertEquals(Optional.of(12.0), ContainerInjectedProperties.getOptionalDouble("test.cache.size"));
        System.setProperty("test.cache.size", "");
        // An empty value counts as absent for the numeric optional but as present for the string
        // optional.
        assertEquals(Optional.empty(), ContainerInjectedProperties.getOptionalInteger("test.cache.size"));
        assertEquals(Optional.of(""), ContainerInjectedProperties.getOptionalString("test.cache.size"));
        System.setProperty("test.cache.size", "yes");
        // The value yes reads as FALSE, not as the null default.
        assertEquals(Boolean.FALSE, ContainerInjectedProperties.getBoolean("test.cache.size", null));
        // A non-numeric value fails to parse instead of falling back to the default "1".
        assertThrows(NumberFormatException.class, () -> ContainerInjectedProperties.getInteger("test.cache.size", "1"));
    }

    @Test
    void configuredTenantWinsOverThreadTenant() {
        CurrentTenant.setThreadTenantId("thread-tenant");
        // An environment TENANT_ID wins over the thread tenant; without one, the thread tenant is
        // used.
        assertEquals(System.getenv("TENANT_ID") == null ? "thread-tenant" : System.getenv("TENANT_ID"),
                CurrentTenant.getCurrentTenantId());
        System.setProperty("tenant.id", "configured");
        // The tenant.id property wins over the thread tenant.
        assertEquals("configured", CurrentTenant.getCurrentTenantId());
        System.clearProperty("tenant.id");
        CurrentTenant.clearThreadTenantId();
        // With both cleared only the environment is left, and if TENANT_ID is unset the result is
        // null.
        assertEquals(System.getenv("TENANT_ID"), CurrentTenant.getCurrentTenantId());
    }
}
