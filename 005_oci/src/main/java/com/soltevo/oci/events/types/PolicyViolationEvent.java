/*
 * Wraps a PolicyViolation as a JSON data event typed POLICY_VIOLATION, keyed by tenant the same
 * way as the other event types.
 */
package com.soltevo.oci.events.types;

import com.soltevo.oci.events.AbstractJsonDataEvent;
import com.soltevo.oci.events.KeyedEvent;
import com.soltevo.oci.violation.PolicyViolation;

public class PolicyViolationEvent extends AbstractJsonDataEvent<PolicyViolation> implements KeyedEvent<PolicyViolation> {
  /**
   * Being private, it forces outside callers to supply a violation through the payload
   * constructor.
   */
  private PolicyViolationEvent() {

  }

  public PolicyViolationEvent(final PolicyViolation metaViolation) throws Exception {
    this.setEventType(EventType.POLICY_VIOLATION);
    this.setDataObject(metaViolation);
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
