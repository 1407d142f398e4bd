/*
 * Lists nine disk interface or media kinds, ending with OTHER.
 */
package com.soltevo.oci.metadata.interfaces.data.enums;

public enum DiskType {
    ATA, FATA, SATA, SATA2, SATA3, FC, SAS, SSD, OTHER
}
