/*
 * Runs Kafka consumers that each poll on a daemon thread of their own and pass every record to a
 * callback, with its headers decoded as UTF-8 strings. A listen call builds the consumer, attaches
 * it by group subscription or by fixed partitions, and starts a Listener thread. All started
 * Listeners are kept in one list that close walks to stop them. Each KafkaConsumer is used only by
 * its own polling thread. The one exception is wakeup, which close calls from outside to break a
 * blocked poll.
 */
package com.soltevo.oci.kafka;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.WakeupException;
import org.apache.kafka.common.header.Header;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each listen call starts its own Kafka consumer polling on its own thread and returns at once;
 * close stops them all.
 */
public class KafkaMessageConsumer<K, V> {
  private static final Logger logger = LoggerFactory.getLogger(KafkaMessageConsumer.class);
  /**
   * Bounds how long one poll blocks, so a cleared running flag is noticed within about 200 ms even
   * if no wakeup arrives.
   */
  private static final Duration POLL_TIMEOUT = Duration.ofMillis(200);

  private final Map<String, Object> config;
  /**
   * Copy-on-write, so close can iterate while listen calls on other threads are still adding.
   */
  private final List<Listener> listeners = new CopyOnWriteArrayList<>();

  KafkaMessageConsumer(Map<String, Object> config) {
    this.config = config;
  }

  /**
   * Subscribes to the topic as a member of the consumer group.
   */
  public void listen(String topic, String groupId, KafkaExtendedMessageCallback<K, V> callback) {
    // Copies the shared settings so that group.id goes only into this consumer. The
    // partition-based listen keeps using the map without it.
    Map<String, Object> groupConfig = new HashMap<>(config);
    groupConfig.put(ConsumerConfig.GROUP_ID_CONFIG, groupId);
    start(groupConfig, topic, c -> c.subscribe(List.of(topic)), callback);
  }

  /**
   * Reads the given partitions of the topic directly, outside any consumer group.
   */
  public void listen(String topic, List<Integer> partitions, KafkaExtendedMessageCallback<K, V> callback) {
    // Assigned partitions take no part in group rebalancing. The consumer reads exactly these
    // partitions until it is stopped.
    List<TopicPartition> topicPartitions = partitions.stream()
        .map(p -> new TopicPartition(topic, p)).collect(Collectors.toList());
    start(config, topic, c -> c.assign(topicPartitions), callback);
  }

  private void start(Map<String, Object> consumerConfig, String topic, Consumer<KafkaConsumer<K, V>> attach,
      KafkaExtendedMessageCallback<K, V> callback) {
    // The consumer is built and attached on the caller's thread before the polling thread exists.
    // After that, only the polling thread uses it.
    KafkaConsumer<K, V> consumer = new KafkaConsumer<>(consumerConfig);
    attach.accept(consumer);
    Listener listener = new Listener(consumer, callback);
    Thread thread = new Thread(listener, "kafka-consumer-" + topic);
    // A daemon thread, so a listener that was never closed does not keep the JVM alive.
    thread.setDaemon(true);
    // Set before start so that stop always has a thread to compare against and join.
    listener.thread = thread;
    listeners.add(listener);
    thread.start();
  }

  public void close() {
    listeners.forEach(Listener::stop);
    listeners.clear();
  }

  private class Listener implements Runnable {
    private final KafkaConsumer<K, V> consumer;
    private final KafkaExtendedMessageCallback<K, V> callback;
    private volatile boolean running = true;
    private Thread thread;

    Listener(KafkaConsumer<K, V> consumer, KafkaExtendedMessageCallback<K, V> callback) {
      this.consumer = consumer;
      this.callback = callback;
    }

    @Override
    public void run() {
      try {
        while (running) {
          for (ConsumerRecord<K, V> record : consumer.poll(POLL_TIMEOUT)) {
            // A fresh map per record. If a header key repeats, the later value wins, and a header
            // with a null value maps to null.
            Map<String, String> headers = new HashMap<>();
            for (Header header : record.headers()) {
              headers.put(header.key(),
                  header.value() == null ? null : new String(header.value(), StandardCharsets.UTF_8));
            }
            // A failing callback is logged and polling moves on to the next record. Only an
            // exception from poll itself ends the loop.
            try {
              callback.onMessage(record.topic(), record.partition(), record.offset(), record.timestamp(),
                  record.key(), record.value(), headers);
            } catch (RuntimeException e) {
              logger.error(String.format("Callback failed for %s-%d@%d", record.topic(), record.partition(),
                  record.offset()), e);
            }
          }
        }
      } catch (WakeupException e) {
        // close() woke the poll up
      } catch (RuntimeException e) {
        logger.error("Kafka consumer stopped", e);
      } finally {
        // Whichever way the loop ends, the consumer is closed on the thread that used it.
        consumer.close();
      }
    }

    void stop() {
      running = false;
      // Makes a poll that is blocked, or the next one, throw WakeupException. Without it, a stop
      // could wait up to a full POLL_TIMEOUT.
      consumer.wakeup();
      // When a callback calls close, stop runs on the polling thread itself. Joining here would
      // only wait out the whole timeout, so it returns instead.
      if (Thread.currentThread() == thread) {
        return;
      }
      try {
        // Waits at most 10 s. After that, close goes on even if the thread is still running.
        thread.join(10000);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }

}
