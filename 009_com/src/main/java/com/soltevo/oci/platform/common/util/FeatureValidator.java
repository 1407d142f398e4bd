/*
 * Looks up a tenant's billing feature set in the FeaturesRegistry singleton and reports either
 * whether one feature is active or the feature itself. Both lookups treat a missing tenant entry
 * as a soft case: they log a warning and return a fallback. Any exception raised during the lookup
 * is logged and rethrown wrapped in InternalServerRuntimeException. isArEnabled is a shorthand
 * that asks for the AHR feature with false as the fallback.
 */
package com.soltevo.oci.platform.common.util;

import com.soltevo.ci.billing.cache.FeaturesRegistry;
import com.soltevo.ci.billing.model.Feature;
import com.soltevo.ci.billing.model.TenantFeatures;
import com.soltevo.oci.platform.common.InternalServerRuntimeException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FeatureValidator {
    private static final Logger logger = LogManager.getLogger();

    /**
     * Check if the given feature is active for the tenant
     *
     * @param tenantId
     * @param id
     * @param defaultValue - the value to return if the tenant's billing account cannot be found
     * @return
     */
    public static boolean isFeatureActive(String tenantId, Feature.ID id, boolean defaultValue) {
        try {
            TenantFeatures tenantFeatures = FeaturesRegistry.getInstance().get(tenantId);
            if (tenantFeatures == null) {
                logger.warn("Billing account not found, returning " + defaultValue);
                return defaultValue;
            }
            // An exception thrown here, such as a NullPointerException if getFeature(id) returns
            // null, is logged and wrapped by the catch below.
            return tenantFeatures.getFeature(id).isActive();
        } catch (Exception e) {
            logger.error("unexpected error", e);
            throw new InternalServerRuntimeException("unexpected error in isFeatureActive", e);
        }
    }

    public static Feature getFeature(String tenantId, Feature.ID id) {
        try {
            TenantFeatures tenantFeatures = FeaturesRegistry.getInstance().get(tenantId);
            if (tenantFeatures == null) {
                logger.warn("Billing account not found, returning null");
                return null;
            }
            return tenantFeatures.getFeature(id);
        } catch (Exception e) {
            logger.error("unexpected error", e);
            throw new InternalServerRuntimeException("unexpected error in isFeatureActive", e);
        }
    }

    public static boolean isArEnabled(String tenantId) {
        return isFeatureActive(tenantId, Feature.ID.AHR, false);
    }
}
