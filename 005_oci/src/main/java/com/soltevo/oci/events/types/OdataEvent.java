/*
 * Wraps OdataData as a JSON data event typed ODATA. setKey goes through setTenantId, so setting
 * either one also writes the same value into the "key" extension.
 */
package com.soltevo.oci.events.types;

import com.soltevo.oci.data.OdataData;
import com.soltevo.oci.events.AbstractJsonDataEvent;
import com.soltevo.oci.events.KeyedEvent;

public class OdataEvent extends AbstractJsonDataEvent<OdataData> implements KeyedEvent<OdataData> {
    public OdataEvent() {

    }

    public OdataEvent(final OdataData odataData) throws Exception {
        this.setEventType(EventType.ODATA);
        this.setDataObject(odataData);
    }

    @Override
    public void setTenantId(String key) {
        super.setTenantId(key);
        setExtension("key", key);
    }

    @Override
    public void setKey(String key) {
        setTenantId(key);
    }
}
