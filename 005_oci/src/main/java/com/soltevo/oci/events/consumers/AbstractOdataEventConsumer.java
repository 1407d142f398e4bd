/*
 * Binds the generic Kafka consumer to OdataEvent. Messages are read from Topic.ODATA with no extra
 * consumer settings, and each JSON payload is unwrapped by EventEnvelope into an OdataEvent.
 * Subclasses supply the group id and the processing.
 */
package com.soltevo.oci.events.consumers;

import com.soltevo.oci.events.EventEnvelope;
import com.soltevo.oci.events.Topic;
import com.soltevo.oci.events.kafka.AbstractKafkaEventConsumer;
import com.soltevo.oci.events.types.OdataEvent;

import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractOdataEventConsumer
  extends AbstractKafkaEventConsumer<OdataEvent> {
  private static final transient Logger logger =
      LoggerFactory.getLogger(AbstractOdataEventConsumer.class);

  private Class<OdataEvent> getEventClass() {
    return OdataEvent.class;
  }

  @Override
  public Topic getTopic() {
    return Topic.ODATA;
  }

  @Override
  protected Map<String, String> getKafkaConsumerConfig() {
    return Collections.emptyMap();
  }

  @Override
  protected OdataEvent deserializeEvent(String event) throws Exception {
    // A null payload gives a null event, which processEvent then receives.
    if (event != null) {
      return EventEnvelope.fromJson(event, getEventClass());
    } else {
      return null;
    }
  }
}
