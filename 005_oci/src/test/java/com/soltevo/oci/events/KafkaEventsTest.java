/*
 * Runs event producers and consumers against a single local broker. Each test filters on a unique
 * tenant, topic or group so leftover records cannot match. consumer() only records a consumer for
 * shutdown; the test starts it itself. producer() records a producer and calls init on it. The
 * @AfterEach method shuts all consumers down, then all producers. The tests cover group delivery,
 * partition-assigned delivery, flat JSON, oversized records reported through the callback,
 * topic-exists errors and topic creation from settings named after the topic.
 */
package com.soltevo.oci.events;

import static com.soltevo.oci.TestSupport.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.soltevo.oci.data.DatasourceData;
import com.soltevo.oci.data.OdataData;
import com.soltevo.oci.events.consumers.AbstractDatasourceEventConsumer;
import com.soltevo.oci.events.consumers.AbstractOdataEventConsumer;
import com.soltevo.oci.events.kafka.AbstractKafkaEventConsumer;
import com.soltevo.oci.events.kafka.AbstractKafkaJsonAsyncEventProducer;
import com.soltevo.oci.events.kafka.AbstractKafkaJsonEventConsumer;
import com.soltevo.oci.events.kafka.KafkaProducerResult;
import com.soltevo.oci.events.producers.DatasourceEventProducer;
import com.soltevo.oci.events.producers.OdataEventProducer;
import com.soltevo.oci.events.producers.PolicyViolationEventProducer;
import com.soltevo.oci.events.types.DatasourceEvent;
import com.soltevo.oci.events.types.EventType;
import com.soltevo.oci.events.types.ExtendedDataEvent;
import com.soltevo.oci.events.types.OdataEvent;
import com.soltevo.oci.events.types.PolicyViolationEvent;
import com.soltevo.oci.kafka.KafkaException;
import com.soltevo.oci.kafka.KafkaManager;
import com.soltevo.oci.kafka.KafkaUtils;
import com.soltevo.oci.properties.ContainerInjectedProperties;
import com.soltevo.oci.violation.PolicyViolation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.common.errors.InvalidReplicationFactorException;
import org.apache.kafka.common.errors.RecordTooLargeException;
import org.apache.kafka.common.errors.TopicExistsException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs against the one-node broker on 127.0.0.1:9092 (.ci/kafka.sh start).
 */
class KafkaEventsTest {

    private static final long WAIT_SECONDS = 30;
    private final List<EventConsumer<?>> consumers = new ArrayList<>();
    private final List<EventProducer<?, ?>> producers = new ArrayList<>();

    @BeforeAll
    static void oneBroker() {
        // One broker cannot meet the default replication of 2. These fixed topics are therefore
        // lowered to 1 before any test creates them.
        System.setProperty("ODATA_EVENT_TOPIC_REPLICATION", "1");
        System.setProperty("POLICY_VIOLATIONS_TOPIC_REPLICATION", "1");
    }

    @AfterEach
    void shutdown() throws Exception {
        for (EventConsumer<?> consumer : consumers) {
            // Shuts down every registered consumer, including one whose startListening failed.
            consumer.shutdown();
        }
        for (EventProducer<?, ?> producer : producers) {
            producer.shutdown();
        }
    }

    private <C extends EventConsumer<?>> C consumer(C consumer) {
        consumers.add(consumer);
        return consumer;
    }

    private <P extends EventProducer<?, ?>> P producer(P producer) throws Exception {
        producers.add(producer);
        // init runs right after registration, so a producer that fails in init is still shut down
        // afterwards.
        producer.init();
        return producer;
    }

    @Test
    void datasourceAndOdataEventsReachConsumerGroups() throws Exception {
        String tenant = unique("tenant");
        String group = unique("group");
        BlockingQueue<DatasourceEvent> datasourceEvents = new LinkedBlockingQueue<>();
        BlockingQueue<OdataEvent> odataEvents = new LinkedBlockingQueue<>();
        consumer(new AbstractDatasourceEventConsumer() {
            @Override
            protected String getConsumerGroupId() {
                return group + "_datasource";
            }

            @Override
            public void processEvent(DatasourceEvent event, String key) {
                // Both consumers read the same topic, as the send result below shows. Each keeps
                // only its own event type, and only for this test's tenant.
                if (tenant.equals(key) && EventType.DATASOURCE.equals(event.getEventType())) {
                    datasourceEvents.add(event);
                }
            }
        }).startListening();
        consumer(new AbstractOdataEventConsumer() {
            @Override
            protected String getConsumerGroupId() {
                return group + "_odata";
            }

            @Override
            public void processEvent(OdataEvent event, String key) {
                if (tenant.equals(key) && EventType.ODATA.equals(event.getEventType())) {
                    odataEvents.add(event);
                }
            }
        }).startListening();

        DatasourceEvent datasourceEvent = new DatasourceEvent(new DatasourceData());
        datasourceEvent.setTenantId(tenant);
        Optional<KafkaProducerResult> sent = producer(new DatasourceEventProducer()).sendEvent(datasourceEvent);
        // A DatasourceEvent is published on the ODATA topic, so the two groups see each other's
        // events and rely on the type filter above.
        assertEquals(Topic.ODATA.name(), sent.orElseThrow().getTopic());
        OdataEvent odataEvent = new OdataEvent(new OdataData());
        odataEvent.setTenantId(tenant);
        assertTrue(producer(new OdataEventProducer()).sendEvent(odataEvent).isPresent());

        // The two events are awaited one after the other, each for up to 30 s.
        DatasourceEvent receivedDatasource = datasourceEvents.poll(WAIT_SECONDS, TimeUnit.SECONDS);
        assertNotNull(receivedDatasource);
        assertEquals(datasourceEvent.getEventID(), receivedDatasource.getEventID());
        assertEquals(tenant, receivedDatasource.getTenantId());
        OdataEvent receivedOdata = odataEvents.poll(WAIT_SECONDS, TimeUnit.SECONDS);
        assertNotNull(receivedOdata);
        assertEquals(odataEvent.getEventID(), receivedOdata.getEventID());
    }

    @Test
    void policyViolationReachesJsonConsumerListeningOnPartitions() throws Exception {
        String tenant = unique("tenant");
        BlockingQueue<PolicyViolationEvent> received = new LinkedBlockingQueue<>();
        AbstractKafkaJsonEventConsumer<PolicyViolationEvent> consumer = consumer(
                new AbstractKafkaJsonEventConsumer<PolicyViolationEvent>() {
                    @Override
                    public Topic getTopic() {
                        return Topic.POLICY_VIOLATIONS;
                    }

                    @Override
                    protected String getConsumerGroupId() {
                        // No group id: the consumer is started below on explicit partitions rather
                        // than by subscribing.
                        return null;
                    }

                    @Override
                    protected Map<String, String> getKafkaConsumerConfig() {
                        return Collections.emptyMap();
                    }

                    @Override
                    public void processEvent(PolicyViolationEvent event, String key) {
                        if (tenant.equals(key)) {
                            received.add(event);
                        }
                    }
                });
        // Lists partitions 0 up to the topic's partition count, so every partition is read; with 3
        // partitions the list is [0, 1, 2].
        consumer.startListening(IntStream.range(0, consumer.getPartitions(Topic.POLICY_VIOLATIONS)).boxed()
                .collect(Collectors.toList()));

        PolicyViolationEvent event = new PolicyViolationEvent(new PolicyViolation());
        event.setTenantId(tenant);
        CompletableFuture<KafkaProducerResult> callbackResult = new CompletableFuture<>();
        PolicyViolationEventProducer producer = producer(new PolicyViolationEventProducer());
        Optional<KafkaProducerResult> sent = producer.sendEvent(event, (result, e) -> callbackResult.complete(result));
        // The blocking producer returns its result and also invokes the callback, and both report
        // the same offset.
        assertEquals(sent.orElseThrow().getOffset(), callbackResult.get(WAIT_SECONDS, TimeUnit.SECONDS).getOffset());
        // Sent after the valid event, on the same producer, so a failing send does not disturb
        // that event's delivery.
        assertTooLargeReachesCallback(producer, new PolicyViolationEvent(new PolicyViolation()));

        // The filter on the unique tenant keeps policy violations already on the partitions from
        // other runs out of the queue.
        PolicyViolationEvent got = received.poll(WAIT_SECONDS, TimeUnit.SECONDS);
        assertNotNull(got);
        assertEquals(event.getEventID(), got.getEventID());
        assertEquals(EventType.POLICY_VIOLATION, got.getEventType());
    }

    /** A record over the producer's size limit reaches the callback with the send's exception. */
    private static <E extends Event<?>> void assertTooLargeReachesCallback(EventProducer<E, KafkaProducerResult> producer,
            E event) throws Exception {
        // A 2,000,000-character tenant id makes the record larger than the producer will send.
        event.setTenantId("x".repeat(2_000_000));
        CompletableFuture<Exception> failure = new CompletableFuture<>();
        // For both the blocking and the asynchronous producer, a failed send yields an empty
        // result and hands the exception to the callback.
        assertTrue(producer.sendEvent(event, (result, e) -> failure.complete(e)).isEmpty());
        assertInstanceOf(RecordTooLargeException.class, failure.get(WAIT_SECONDS, TimeUnit.SECONDS));
    }

    @Test
    void asyncFlatJsonEventIsUnflattenedByJsonConsumer() throws Exception {
        Topic topic = new Topic(unique("flat"), 1, (short) 1);
        String group = unique("group");
        BlockingQueue<ExtendedDataEvent> received = new LinkedBlockingQueue<>();
        consumer(new AbstractKafkaJsonEventConsumer<ExtendedDataEvent>() {
            @Override
            public Topic getTopic() {
                return topic;
            }

            @Override
            protected String getConsumerGroupId() {
                return group;
            }

            @Override
            protected Map<String, String> getKafkaConsumerConfig() {
                return Collections.emptyMap();
            }

            @Override
            public void processEvent(ExtendedDataEvent event, String key) {
                received.add(event);
            }
        }).startListening();

        AbstractKafkaJsonAsyncEventProducer<ExtendedDataEvent> producer = producer(
                new AbstractKafkaJsonAsyncEventProducer<ExtendedDataEvent>(true) {
                    @Override
                    public Topic getTopic() {
                        return topic;
                    }

                    @Override
                    protected Map<String, String> getTopicConfig() {
                        return Collections.emptyMap();
                    }

                    @Override
                    protected Map<String, String> getKafkaProducerConfig() {
                        return Collections.emptyMap();
                    }

                    @Override
                    public void init() throws Exception {
                        // Overrides init to create this test's topic and do nothing else.
                        createTopic(getTopic());
                    }
                });
        String data = "{\"version\":\"7\",\"nested\":{\"a\":1}}";
        ExtendedDataEvent event = new ExtendedDataEvent(data);
        event.setTenantId("t1");
        CompletableFuture<KafkaProducerResult> callbackResult = new CompletableFuture<>();
        // The asynchronous producer returns nothing at once; the outcome arrives only through the
        // callback.
        assertTrue(producer.sendEvent(event, (result, e) -> callbackResult.complete(result)).isEmpty());
        assertEquals(topic.name(), callbackResult.get(WAIT_SECONDS, TimeUnit.SECONDS).getTopic());
        assertTooLargeReachesCallback(producer, new ExtendedDataEvent(data));

        ExtendedDataEvent got = received.poll(WAIT_SECONDS, TimeUnit.SECONDS);
        assertNotNull(got);
        assertEquals(event.getEventID(), got.getEventID());
        ObjectMapper mapper = new ObjectMapper();
        // The consumer received the flat form and rebuilt nested data equal to what was sent.
        assertEquals(mapper.readTree(data), mapper.readTree(got.getData()));
    }

    @Test
    void creatingAnExistingTopicIsReportedAsTopicExists() throws Exception {
        String name = unique("exists");
        KafkaManager manager = KafkaUtils.getKafkaManager();
        try {
            manager.createTopic(name, 1, (short) 1, Collections.emptyMap());
            // The second create of the same name must surface as TopicExistsException itself, not
            // wrapped.
            assertThrows(TopicExistsException.class,
                    () -> manager.createTopic(name, 1, (short) 1, Collections.emptyMap()));
        } finally {
            // Closed in finally, so the manager's client is released even when an assertion fails.
            manager.close();
        }
    }

    /**
     * Builds and registers a consumer whose topic and group both carry the given name. It is not
     * started, and processEvent discards every event.
     */
    private AbstractKafkaEventConsumer<ExtendedDataEvent> namedConsumer(String name) {
        return consumer(new AbstractKafkaJsonEventConsumer<ExtendedDataEvent>() {
            @Override
            public Topic getTopic() {
                return new Topic(name);
            }

            @Override
            protected String getConsumerGroupId() {
                return name;
            }

            @Override
            protected Map<String, String> getKafkaConsumerConfig() {
                return Collections.emptyMap();
            }

            @Override
            public void processEvent(ExtendedDataEvent event, String key) {
            }
        });
    }

    @Test
    void consumerCreatesItsTopicWithTheTopicNamedSettings() throws Exception {
        String configured = unique("configured");
        // The setting names are the upper-cased topic name followed by _TOPIC_REPLICATION and
        // _TOPIC_PARTITIONS.
        System.setProperty(configured.toUpperCase() + "_TOPIC_REPLICATION", "1");
        System.setProperty(configured.toUpperCase() + "_TOPIC_PARTITIONS", "3");
        namedConsumer(configured).startListening();
        // A separate Admin client, built from the same bootstrap setting, confirms what
        // startListening created.
        try (Admin admin = Admin.create(Map.of(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG,
                ContainerInjectedProperties.getString(KafkaUtils.BOOTSTRAP_SERVERS_PROPERTY, KafkaUtils.DEFAULT_BOOTSTRAP_SERVERS)))) {
            TopicDescription description = admin.describeTopics(List.of(configured)).allTopicNames()
                    .get(WAIT_SECONDS, TimeUnit.SECONDS).get(configured);
            assertEquals(3, description.partitions().size());
            // Partition 0 has a single replica, as set by the replication setting of 1.
            assertEquals(1, description.partitions().get(0).replicas().size());
        }

        // Without the setting the default replication of 2 cannot be met by one broker.
        KafkaException e = assertThrows(KafkaException.class, () -> namedConsumer(unique("unset")).startListening());
        // startListening wraps the broker's refusal in KafkaException and keeps it as the cause.
        assertInstanceOf(InvalidReplicationFactorException.class, e.getCause());
    }
}
