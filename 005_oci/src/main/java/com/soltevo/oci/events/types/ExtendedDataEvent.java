/*
 * Holds free-form extended metadata as a JSON object typed EXTENDED_DATA. Every constructor goes
 * through the string form, so a JSONObject is serialized and then parsed back. Setting the key
 * stores the tenant id under both the "key" and "SHARD_ID" extensions.
 */
package com.soltevo.oci.events.types;

import com.soltevo.oci.events.AbstractJsonDataEvent;
import com.soltevo.oci.events.KeyedEvent;

import org.json.simple.JSONObject;

public class ExtendedDataEvent extends AbstractJsonDataEvent<JSONObject> implements
    KeyedEvent<JSONObject> {
  /**
   * Defaults the payload to an empty JSON object.
   */
  public ExtendedDataEvent()
      throws Exception {
    this("{}");
  }

  public ExtendedDataEvent(String extendedMetaDataJson)
      throws Exception {
    this.setEventType(EventType.EXTENDED_DATA);
    this.setData(extendedMetaDataJson);
    // parse eagerly so invalid JSON fails at construction
    this.getDataObject();
  }

  public ExtendedDataEvent(final JSONObject extendedMetaDataJson)
      throws Exception {
    this(extendedMetaDataJson.toJSONString());
  }

  @Override
  public void setTenantId(String key) {
    super.setTenantId(key);
    setExtension("key", key);
    // Unlike the other keyed events here, this one also tags the shard id with the tenant key.
    setExtension("SHARD_ID", key);
  }

  @Override
  public void setKey(String key) {
    setTenantId(key);
  }
}
