/*
 * Binds the generic Kafka consumer to DatasourceEvent. Messages are read from Topic.ODATA with no
 * extra consumer settings, and each JSON payload is unwrapped by EventEnvelope into a
 * DatasourceEvent. Subclasses still supply the group id and the processing.
 */
package com.soltevo.oci.events.consumers;

import com.soltevo.oci.events.EventEnvelope;
import com.soltevo.oci.events.Topic;
import com.soltevo.oci.events.kafka.AbstractKafkaEventConsumer;
import com.soltevo.oci.events.types.DatasourceEvent;

import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDatasourceEventConsumer
  extends AbstractKafkaEventConsumer<DatasourceEvent> {
  private static final transient Logger logger =
      LoggerFactory.getLogger(AbstractDatasourceEventConsumer.class);

  private Class<DatasourceEvent> getEventClass() {
    return DatasourceEvent.class;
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
  protected DatasourceEvent deserializeEvent(String event) throws Exception {
    // A null payload yields a null event rather than a parse error, and processEvent then receives
    // that null.
    if (event != null) {
      return EventEnvelope.fromJson(event, getEventClass());
    } else {
      return null;
    }
  }
}
