/*
 * Async producer for JSON events. serializeEvent picks nested or flat JSON from a constructor flag
 * and records the choice in the JsonContentStyle header, which the JSON consumer reads to choose
 * the matching parser.
 */
package com.soltevo.oci.events.kafka;

import com.soltevo.oci.events.AbstractJsonDataEvent;

import java.util.Map;

public abstract class AbstractKafkaJsonAsyncEventProducer<
    E extends AbstractJsonDataEvent>
  extends AbstractKafkaAsyncEventProducer<E> {

  private boolean sendFlatJson = false;

  public AbstractKafkaJsonAsyncEventProducer() {
    this(false);
  }

  public AbstractKafkaJsonAsyncEventProducer(boolean sendFlatJson) {
    this.sendFlatJson = sendFlatJson;
  }

  @Override
  protected String serializeEvent(E event) throws Exception {
    return event.toJson();
  }

  @Override
  protected String serializeEvent(E event, Map<String, String> headers)
    throws Exception {
    // A null event yields a null payload, and no header is added.
    if (event != null) {
      if (sendFlatJson) {
        // headers must be mutable; the base send path passes a new HashMap when no headers are
        // given.
        headers.put("JsonContentStyle", "FLAT_JSON");
        return event.toFlatJson();
      } else {
        headers.put("JsonContentStyle", "NESTED_JSON");
        return event.toJson();
      }
    } else {
      return null;
    }
  }
}
