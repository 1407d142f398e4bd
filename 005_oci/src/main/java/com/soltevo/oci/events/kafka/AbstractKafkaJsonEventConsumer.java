/*
 * Consumer for JSON events that finds its concrete event class from the subclass's generic
 * declaration. It parses each record with EventEnvelope, choosing flat or nested JSON from the
 * JsonContentStyle header written by the JSON producers.
 */
package com.soltevo.oci.events.kafka;

import com.google.common.collect.Lists;
import com.soltevo.oci.events.AbstractJsonDataEvent;
import com.soltevo.oci.events.EventEnvelope;

import java.lang.reflect.ParameterizedType;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public abstract class AbstractKafkaJsonEventConsumer<
    E extends AbstractJsonDataEvent>
  extends AbstractKafkaEventConsumer<E> {

  /**
   * Resolved once by getEventClass and then reused for every record.
   */
  private Class<E> eventClass;

  @SuppressWarnings("unchecked")
  private Class<E> getEventClass() {
    if (eventClass == null) {
      synchronized (this) {
        if (eventClass == null) {
          ParameterizedType t = null;

          Class clazz = this.getClass();

          List<String> classes =
              Lists.newArrayList(clazz.getCanonicalName());

          // Walks up the superclass chain until a superclass is declared with type arguments.
          // Example: for class B extends A, where A extends
          // AbstractKafkaJsonEventConsumer<OrderEvent>, B's generic superclass is plain A, so the
          // loop moves to A, whose generic superclass is parameterized, and OrderEvent is taken.
          while (t == null) {
            if (ParameterizedType.class.isAssignableFrom(
                clazz.getGenericSuperclass().getClass())) {
              t = (ParameterizedType) clazz.getGenericSuperclass();
            } else {
              clazz = clazz.getSuperclass();
              classes.add(clazz.getCanonicalName());
              // Reaching Object means no parameterized superclass was found. The message lists the
              // visited classes, skipping those with no canonical name, such as anonymous classes.
              if (clazz.equals(Object.class)) {
                String classHierarchy =
                    classes.stream()
                        .filter(s -> s != null).collect(
                            Collectors.joining(" -> ", "{", "}"));
                throw new RuntimeException(String.format(
                    "Could not find ParameterizedType in hierarchy of class: %s",
                    classHierarchy));
              }
            }
          }

          // Takes the first type argument of the nearest parameterized superclass.
          eventClass = (Class) t.getActualTypeArguments()[0];
        }
      }
    }
    return eventClass;
  }

  @Override
  protected E deserializeEvent(String event) throws Exception {
    return EventEnvelope.fromJson(event, getEventClass());
  }

  @Override
  protected E deserializeEvent(String event, Map<String, String> headers)
    throws Exception {
    // A missing header is treated as nested JSON, so records without headers take the plain parse.
    String jsonStyleHeader = headers.getOrDefault(
        "JsonContentStyle",
        "NESTED_JSON");
    switch (jsonStyleHeader) {
    case "FLAT_JSON":
      return EventEnvelope.fromFlatJson(event, getEventClass());
    default:
      return deserializeEvent(event);
    }
  }
}
