/*
 * Keeps optional process-wide registries of event consumers and producers so they can all be shut
 * down together. Tracking is off until startInstanceTracking is called. trackInstance records an
 * instance only while tracking is on, so instances created before that are never cleaned up here.
 * cleanUpInstances shuts down consumers before producers, logs and skips any that fail, then
 * empties both lists. All state is static and shared by every caller.
 */
package com.soltevo.oci.events;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventFramework {
   private final static transient Logger logger = LoggerFactory.getLogger(EventFramework.class);
   private static AtomicBoolean trackInstances = new AtomicBoolean(false);
   /**
    * Synchronized wrappers let threads add concurrently. Their forEach holds the list's lock for
    * the whole loop, so adds made during cleanup wait until it ends.
    */
   private static List<EventConsumer<?>> trackedConsumerInstances = Collections.synchronizedList(new ArrayList<>());
   private static List<EventProducer<?, ?>> trackedProducerInstances = Collections.synchronizedList(new ArrayList<>());

   public static void startInstanceTracking() {
      logger.info("Enabling event producer/consumer instance tracking!");
      trackInstances.set(true);
   }

   public static void stopInstanceTracking() {
      trackInstances.set(false);
      logger.info("Disabled event producer/consumer instance tracking!");
   }

   public static void trackInstance(EventConsumer<?> consumer) {
      // The same instance passed twice is stored twice, and its shutdown is then called twice
      // during cleanup.
      if (trackInstances.get()) {
         logger.info(String.format("Tracking consumer instance: %s[%s]", consumer.getClass().getSimpleName(), consumer.getTopic()));
         trackedConsumerInstances.add(consumer);
      }
   }

   public static void trackInstance(EventProducer<?, ?> producer) {
      if (trackInstances.get()) {
         logger.info(String.format("Tracking producer instance: %s[%s]", producer.getClass().getSimpleName(), producer.getTopic()));
         trackedProducerInstances.add(producer);
      }
   }

   private static void cleanUpConsumertInstances() {
      logger.info("Starting consumer instance cleanup...");
      trackedConsumerInstances.forEach(c -> {
         logger.info(String.format("Cleaning up consumer instance: %s[%s]", c.getClass().getSimpleName(), c.getTopic()));
         try {
            c.shutdown();
         } catch (Exception e) {
            logger.error(String.format("Failed to automatically clean up consumer instance: %s[%s]", c.getClass().getSimpleName(), c.getTopic()), e);
         }
      });
      // Instances whose shutdown threw are removed as well, so a later cleanup does not retry
      // them.
      trackedConsumerInstances.clear();
      logger.info("Finished cleaning up consumer instances.");
   }

   private static void cleanUpProducerInstances() {
      logger.info("Starting producer instance cleanup...");
      trackedProducerInstances.forEach(p -> {
         logger.info(String.format("Cleaning up producer instance: %s[%s]", p.getClass().getSimpleName(), p.getTopic()));
         try {
            p.shutdown();
         } catch (Exception e) {
            logger.error(String.format("Failed to automatically clean up producer instance: %s[%s]", p.getClass().getSimpleName(), p.getTopic()), e);
         }
      });
      trackedProducerInstances.clear();
      logger.info("Finished cleaning up producer instances.");
   }

   public static void cleanUpInstances() {
      cleanUpConsumertInstances();
      cleanUpProducerInstances();
   }
}
