/*
 * Lists four status values, each carrying a capitalised display text that getDisplayText returns.
 */
package com.soltevo.oci.metadata.interfaces.data.enums;

public enum PrelertObjectStatus {

    LEARNING("Learning"),
    SUCCESS("Success"),
    FAILED("Failed"),
    EXCEEDS("Exceeds");

    private String displayText;

    PrelertObjectStatus(String displayText) {
        this.displayText = displayText;
    }

    public String getDisplayText() {
        return displayText;
    }

}
