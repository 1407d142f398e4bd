/*
 * Lists three quota scopes: per user, per group and per tree.
 */
package com.soltevo.oci.metadata.interfaces.data.enums;

public enum QuotaType {
    USER, GROUP, TREE
}
