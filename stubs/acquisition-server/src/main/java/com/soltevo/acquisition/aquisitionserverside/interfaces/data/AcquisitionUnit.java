/*
 * STAND-IN: the acquisition server's AcquisitionUnit (outside code), with only what the security
 * admin tool (013_tool) and the acquisition server stand-in use.
 */
package com.soltevo.acquisition.aquisitionserverside.interfaces.data;

public class AcquisitionUnit {
    private Long id;

    public AcquisitionUnit() {
    }

    public AcquisitionUnit(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
