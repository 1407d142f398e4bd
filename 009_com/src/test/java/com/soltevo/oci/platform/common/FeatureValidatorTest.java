/*
 * Checks FeatureValidator against the FeaturesRegistry in three states: with nothing set, with AHR
 * set unpaid and then paid, and for a feature the tenant's entry does not list.
 */
package com.soltevo.oci.platform.common;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltevo.ci.billing.cache.FeaturesRegistry;
import com.soltevo.ci.billing.model.Feature;
import com.soltevo.oci.platform.common.util.FeatureValidator;

import org.junit.jupiter.api.Test;

/**
 * Feature checks through the billing stand-in, which answers unpaid unless this test sets a
 * feature.
 */
class FeatureValidatorTest {

    @Test
    void featureIsActiveOnlyWhenTheTenantPaysForIt() {
        // A fresh tenant name on each run keeps entries set by other tests out of the registry
        // lookup.
        String tenant = "billing-" + System.nanoTime();
        // unpaid: no billing account, so the caller's default decides
        assertFalse(FeatureValidator.isArEnabled(tenant));
        // The caller's default of true comes back unchanged.
        assertTrue(FeatureValidator.isFeatureActive(tenant, Feature.ID.AHR, true));
        assertNull(FeatureValidator.getFeature(tenant, Feature.ID.AHR));

        FeaturesRegistry.getInstance().setFeatureForTest(tenant, Feature.ID.AHR, false);
        // A feature set unpaid overrides the default of true.
        assertFalse(FeatureValidator.isFeatureActive(tenant, Feature.ID.AHR, true));

        FeaturesRegistry.getInstance().setFeatureForTest(tenant, Feature.ID.AHR, true);
        // isArEnabled turns true once AHR is set paid.
        assertTrue(FeatureValidator.isArEnabled(tenant));
        // a feature the account does not list is an error, not a default
        assertThrows(InternalServerRuntimeException.class,
                () -> FeatureValidator.isFeatureActive(tenant, Feature.ID.SERVICE_COLLECTOR, false));
    }
}
