/*
 * Lists three qtree security styles: UNIX, NTFS and MIXED.
 */
package com.soltevo.oci.metadata.interfaces.data.enums;

public enum QtreeSecurityStyle {

    UNIX, NTFS, MIXED

}
