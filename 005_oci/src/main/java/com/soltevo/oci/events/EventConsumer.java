/*
 * Contract for a topic listener that starts, handles each keyed event, and shuts down.
 */
package com.soltevo.oci.events;

public interface EventConsumer<E extends Event> {

   public Topic getTopic();

   public void startListening() throws Exception;

   public void processEvent(E event, String key) throws EventProcessingException;

   public void shutdown() throws Exception;

}
