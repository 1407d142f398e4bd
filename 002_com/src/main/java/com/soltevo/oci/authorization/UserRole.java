package com.soltevo.oci.authorization;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Enum representing a user role
 *
 */
@SuppressWarnings({ "EnumeratedConstantNamingConvention", "PublicMethodNotExposedInInterface" })
public enum UserRole {
    GUEST("guest", false),
    USER("user", false),
    ADMIN("admin", false),
    ACQUISITION("acquisition", false),
    ACQUISITION_SIGNER("acquisition_signer", false),
    DWH_INTERNAL("dwh_internal", true),
    TENANT_ADMIN("tenant_admin", true),
    INTERNAL_API("internal_api", true),
    SYSTEM_ADMIN("system_admin", true),
    BULK_EXPORT("bulk_export", true),
    SUPPORT("support", false),
    ANY("any", true),
    UNPROTECTED("unprotected", false),
    REPORTING_ADMIN("reporting_admin", false),
    REPORTING_AUTHOR("reporting_author", false),
    REPORTING_CONSUMER("reporting_consumer", false),
    CLOUD_SECURE_ADMIN("cloud_secure_admin", false),
    SAAS_UPGRADER("saas_upgrader", true),
    OPEN_TELEMETRY("open_telemetry",true);

    private static final Logger logger = LogManager.getLogger(UserRole.class);

    // ANY and UNPROTECTED are the only constants left out of this set.
    public static final EnumSet<UserRole> ROLES_IN_JWT = EnumSet.of(GUEST, USER, ADMIN, ACQUISITION, ACQUISITION_SIGNER, DWH_INTERNAL, TENANT_ADMIN,

            SYSTEM_ADMIN, BULK_EXPORT, SUPPORT, INTERNAL_API, REPORTING_ADMIN, REPORTING_AUTHOR, REPORTING_CONSUMER, CLOUD_SECURE_ADMIN, SAAS_UPGRADER, OPEN_TELEMETRY);

    private String ociRoleName;

    private final boolean internal;

    /**
     * Return the UserRole from an OCI Role Name.
     *
     * @param from The role name to lookup
     * @return The user role, or null if the role has no internal mapping
     */
    public static UserRole fromOciRoleName(String from) {
        // The match is exact and case-sensitive. Every constant has a non-null name, so a null
        // argument matches nothing and yields null. Names are distinct, so findFirst can only pick
        // the single match.
        Optional<UserRole> userRole = Arrays.stream(UserRole.values()).filter(role -> role.ociRoleName.equals(from)).findFirst();
        if (userRole.isPresent()) {
            return userRole.get();
        }
        logger.debug("Unmapped OCI role name: {}", from);
        return null;
    }


    // Both values are fixed per constant. The internal flag marks roles meant for internal use
    // only; isInternal reports it.
    UserRole(String ociRoleName, boolean internal) {
        this.ociRoleName = ociRoleName;
        this.internal = internal;
    }

    public String getOciRoleName() {
        return ociRoleName;
    }

    /**
     * Whether a role is an internal-only role.
     *
     * @return Whether the role is designed to be internal-only.
     */
    public boolean isInternal() {
        return this.internal;
    }

}
