package com.soltevo.oci.platform.common.audit.interfaces.data;

/**
 * Audit Component
 */
public enum AuditComponent {
    /** Server */
    SERVER,

    /** Client */
    CLIENT,

    /** Portal */
    PORTAL;
}
