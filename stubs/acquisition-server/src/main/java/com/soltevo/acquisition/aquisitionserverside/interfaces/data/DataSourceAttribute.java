/*
 * STAND-IN: the acquisition server's DataSourceAttribute (outside code): one attribute of a data
 * source; for the secrets the tool re-encodes, the value is the encrypted text.
 */
package com.soltevo.acquisition.aquisitionserverside.interfaces.data;

public class DataSourceAttribute {
    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
