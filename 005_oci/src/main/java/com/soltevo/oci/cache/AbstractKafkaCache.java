/*
 * Keeps a string-keyed map replicated across instances through one compacted Kafka topic. Local
 * writes go out as keyed events or tombstones, and a consumer applies records from other instances
 * to the local map, then notifies listeners on a thread pool. init() sends an init marker tagged
 * with this instance's id and starts consuming. Reading that marker back releases the
 * initialization latch and starts heartbeats if they are enabled. Heartbeats read back from the
 * topic track live replicas and trigger cleanup, while timed put and invalidate calls poll until
 * every live replica has acked.
 */
package com.soltevo.oci.cache;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.soltevo.oci.events.EventAction;
import com.soltevo.oci.events.EventConsumer;
import com.soltevo.oci.events.EventEnvelope;
import com.soltevo.oci.events.EventProcessingException;
import com.soltevo.oci.events.EventProducer;
import com.soltevo.oci.events.EventProducerCallback;
import com.soltevo.oci.events.KeyedEvent;
import com.soltevo.oci.events.Topic;
import com.soltevo.oci.events.kafka.AbstractKafkaEventConsumer;
import com.soltevo.oci.events.kafka.AbstractKafkaEventProducer;
import com.soltevo.oci.events.kafka.KafkaProducerResult;
import com.soltevo.oci.events.types.EventType;
import com.soltevo.oci.properties.ContainerInjectedProperties;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.errors.TopicExistsException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * V is the cached value type and E the keyed event type that carries it over the topic; subclasses
 * supply the topic and the event class.
 */
public abstract class AbstractKafkaCache<V, E extends KeyedEvent<V>> implements ReplicatedCache<String, V> {
	protected final static transient Logger logger = LoggerFactory.getLogger(AbstractKafkaCache.class);

	/**
	 * Created lazily under a lock by getEventConsumer; volatile so the double-checked null test
	 * sees a fully built instance.
	 */
	private volatile AbstractKafkaEventConsumer<E> eventConsumer;
	private volatile AbstractKafkaEventProducer<E> eventProducer;

	/**
	 * Local copy of the replicated entries; written by caller threads and by the consumer thread.
	 */
	private Map<String, V> data = Maps.newConcurrentMap();
	private Set<CacheUpdateListener<String,V>> updateListeners = Sets.newConcurrentHashSet();
	/**
	 * When false, listeners hear about changes only after the latch has been released by reading
	 * back this instance's own init marker.
	 */
	private volatile boolean notifyDuringInitialization = false;
	/**
	 * Non-daemon pool of two threads, so two listener callbacks can run at the same time and in
	 * any order; it is shut down only in cleanUp.
	 */
	private ExecutorService notificationThreads =
			Executors.newFixedThreadPool(2, new ThreadFactoryBuilder().setDaemon(false)
					.setNameFormat(this.getClass().getSimpleName() + "-notifier-%d").build());

	public static final EventType INIT_MARKER_EVENT = new EventType("CACHE_INIT_MARKER");

	/**
	 * Taken from the generated id of a fresh event in createInitMarkerEvent, so it stays null
	 * until the producer's init has run.
	 */
	private volatile String cacheId;
	private String shardId;
	/**
	 * Replaced by each init call and counted down once by markInitialized; isInitialized tests for
	 * a count of zero.
	 */
	private CountDownLatch initializedLatch = new CountDownLatch(1);
	/**
	 * Set in cleanUp so that a second cleanUp skips deleting the heartbeat key.
	 */
	private AtomicBoolean isShutdown = new AtomicBoolean(false);

	private boolean enableHeartbeats = false;
	public static final EventType HEARTBEAT_EVENT = new EventType("CACHE_HEARTBEAT");
	/**
	 * Note: The key of this map is the cache ID, not the heartbeat event key.
	 */
	private Map<String,Long> activeReplicas = Maps.newConcurrentMap();
	private static final long HEARTBEAT_INTERVAL_DEFAULT = 5000L;
	/**
	 * Event time of this instance's latest heartbeat as read back from the topic, or -1 before any
	 * has been read or after cleanUp; it is the reference time for replica liveness and for
	 * message expiry.
	 */
	private long lastSelfHeartbeat = -1;
	/**
	 * Daemon timer thread; the task is scheduled only in markInitialized and only when heartbeats
	 * are enabled.
	 */
	private Timer heartbeatTimer =
			new Timer(this.getClass().getSimpleName() + "-HEARTBEAT",true);
	private TimerTask heartbeatTask = new TimerTask() {
		@Override
		public void run() {
			// Exceptions are caught here because an exception escaping a java.util.Timer task
			// cancels the whole timer and stops all later heartbeats.
			try {
				// update my heartbeat event
				E heartBeat = createHeartbeatEvent();
				getEventProducer().sendEvent(heartBeat);
			} catch (Exception e) {
				logger.error(String.format("Failed to send heartbeat from cache %s", cacheId), e);
			}
		};
	};
	private long heartbeatInterval = HEARTBEAT_INTERVAL_DEFAULT;
	/**
	 * With the default 5000 ms interval a replica counts as offline once its last heartbeat is
	 * 10000 ms or more behind the reference time.
	 */
	public long getOfflineInterval() {
		return heartbeatInterval * 2;
	}
	/**
	 * The timer period is read only when markInitialized schedules the task, so a change made
	 * after initialization affects liveness checks but not the send rate.
	 */
	protected void setHeartbeatInterval(long interval) {
		this.heartbeatInterval = interval;
	}

	/**
	 * Request an acknowledgement from replicas when a cache value is created or
	 * updated locally.
	 */
	public static final EventType ACK_EVENT = new EventType("ACK_EVENT");
	public static final String ACK_ID_EXTENSION = "ACKED_ID";
	public static final String ACK_REQUIRED_EXTENSION = "ACK_REQUIRED";
	public static final String SOURCE_CACHE_EXTENSION = "SOURCE_CACHE";
	/**
	 * Ack request id mapped to the ids of the replicas that have acked it; an entry exists only
	 * while a timed put or invalidate is waiting.
	 */
	private Map<String, Set<String>> acksReceived = Maps.newConcurrentMap();

	/**
	 * How long any system message, including acks, may live before it is
	 * considered stale and deleted.
	 * @return # ms before any system message is considered expired
	 */
	protected long getExpiredMessageBuffer() { return heartbeatInterval * 2; }

	protected abstract Topic getCacheTopic();
	/**
	 * Keys of init markers and acks read from the topic, mapped to their event time; an entry is
	 * dropped when its tombstone is read, and one that outlives the expiry buffer gets a tombstone
	 * from cleanupUndeletedSysMessages.
	 */
	private Map<String, Long> undeletedSysMessages = Maps.newConcurrentMap();

	@Override
	public String getCacheId() {
		return cacheId;
	}

	protected abstract Class<E> getEventClass();

	@Override
	public ReplicatedCache<String, V> withShardId(String shardId) {
		this.shardId = shardId;
		return this;
	}

	@Override
	public ReplicatedCache<String, V> withHeartbeats(boolean enableHeartbeats) {
		this.enableHeartbeats = enableHeartbeats;
		return this;
	}

	@Override
	public boolean heartbeatsEnabled() {
		return enableHeartbeats;
	}

	protected E deserializeCacheEvent(String event) throws Exception {
		return EventEnvelope.fromJson(event, getEventClass());
	}

	protected String serializeCacheEvent(E event) throws Exception {
		return event.toJson();
	}

	protected Map<String, String> getCacheKafkaConsumerConfig() {
		Map<String, String> config = Maps.newHashMap();
		return config;
	}

	protected Map<String, String> getCacheKafkaProducerConfig() {
		Map<String, String> config = Maps.newHashMap();
		// The property name comes from the topic name, so a topic named "users" reads
		// USERS_PRODUCER_MAX_REQUEST_SIZE; the default "0" means the producer keeps its own limit.
		Long maxRequestSize = ContainerInjectedProperties.getLong(
				getCacheTopic().name().toUpperCase() + "_PRODUCER_MAX_REQUEST_SIZE",
				"0");
		if (maxRequestSize != null && maxRequestSize > 0) {
			config.put(ProducerConfig.MAX_REQUEST_SIZE_CONFIG, String.valueOf(maxRequestSize));
		}
		return config;
	}

	/**
	 * Compaction keeps only the latest record per key, so replaying the topic rebuilds the current
	 * map, and a tombstone removes a key once its retention has passed.
	 */
	protected Map<String, String> getCacheTopicConfig() {
		Map<String, String> topicConfig = Maps.newHashMap();
		topicConfig.put("cleanup.policy", "compact");
		topicConfig.put("segment.bytes", "107374182");
		topicConfig.put("segment.ms", "3600000");
		// make sure delete markers stay around for at least an hour
		topicConfig.put("delete.retention.ms", "3600000");
		// most frequently we want it to clean em
		topicConfig.put("min.cleanable.dirty.ratio", "0.1");
		return topicConfig;
	}

	/**
	 * Side effect: sets cacheId from the new event's generated id before building the marker key,
	 * so this must run before any heartbeat, ack or sourced update is built. The marker key looks
	 * like CACHE_INIT_MARKER-<cacheId>.
	 */
	private E createInitMarkerEvent() throws InstantiationException, IllegalAccessException {
		E initMarker = getEventClass().newInstance();
		this.cacheId = initMarker.getEventID();
		String initMarkerKey = getInitMarkerKey();
		initMarker.setEventID(initMarkerKey);
		initMarker.setEventType(INIT_MARKER_EVENT);
		initMarker.setExtension("key", initMarkerKey);
		initMarker.setExtension(SOURCE_CACHE_EXTENSION, cacheId);
		return initMarker;
	}
	private String getInitMarkerKey() {
		return String.format("%s-%s", INIT_MARKER_EVENT.name(),cacheId);
	}
	private boolean isInitMarkerKey(String key) {
		return key.startsWith(INIT_MARKER_EVENT.name());
	}
	private boolean isInitMarker(E event) {
		return event != null && event.getEventType().equals(INIT_MARKER_EVENT);
	}
	/**
	 * Recognised by the SOURCE_CACHE extension rather than by key; reading it back means every
	 * record ahead of it in the single partition has already been consumed.
	 */
	private boolean isMyInitMarker(E event) {
		if (isInitMarker(event)) {
			try {
				return cacheId.equals(getSourceCache(event));
			} catch (Exception e) {
				logger.error("Failed to test init marker", e);
			}
		}
		return false;
	}

	private E createHeartbeatEvent() throws InstantiationException, IllegalAccessException {
		E heartbeat = getEventClass().newInstance();
		String heartbeatKey = getHeartbeatKey(cacheId);
		heartbeat.setEventID(heartbeatKey);
		heartbeat.setEventType(HEARTBEAT_EVENT);
		heartbeat.setExtension("key", heartbeatKey);
		heartbeat.setExtension(SOURCE_CACHE_EXTENSION, cacheId);
		return heartbeat;
	}
	private String getHeartbeatKey(String cacheId) {
		return String.format("%s-%s", HEARTBEAT_EVENT.name(),cacheId);
	}
	private boolean isHeartbeatKey(String key) {
		return key.startsWith(HEARTBEAT_EVENT.name());
	}
	private boolean isHeartbeat(E event) {
		return event != null && event.getEventType().equals(HEARTBEAT_EVENT);
	}
	private boolean isMyHeartbeat(E event) {
		if (isHeartbeat(event)) {
			try {
				return cacheId.equals(getSourceCache(event));
			} catch (Exception e) {
				logger.error("Failed to test heartbeat", e);
			}
		}
		return false;
	}
	/**
	 * Example with the default interval: a heartbeat at 1000 is valid against a base time of 10999
	 * but not against 11000.
	 */
	private boolean isValidHeartbeatTime(long heartbeatTime, long baseTime) {
		return (heartbeatTime + getOfflineInterval()) > baseTime;
	}
	/**
	 * Strips the prefix and dash, so CACHE_HEARTBEAT-abc gives abc; any other key gives null.
	 */
	private String getCacheIdFromHeartbeatKey(String key) {
		if (isHeartbeatKey(key)) {
			return key.replace(HEARTBEAT_EVENT.name()+"-", "");
		}
		return null;
	}

	/**
	 * Each ack gets a key made from a fresh event id, so compaction does not merge acks for
	 * different requests. ACK_REQUIRED is false so that receiving an ack never makes another ack.
	 */
	private E createAckEvent(String forKey) throws InstantiationException, IllegalAccessException {
		E ack = getEventClass().newInstance();
		String ackId = String.format("%s-%s", ACK_EVENT.name(), ack.getEventID());
		ack.setEventID(ackId);
		ack.setEventType(ACK_EVENT);
		ack.setExtension("key", ackId);
		ack.setExtension(ACK_ID_EXTENSION, forKey);
		ack.setExtension(ACK_REQUIRED_EXTENSION, Boolean.toString(false));
		ack.setExtension(SOURCE_CACHE_EXTENSION, cacheId);
		return ack;
	}
	private boolean isAck(E event) {
		return event != null && event.getEventType().equals(ACK_EVENT);
	}
	private boolean isAckKey(String key) {
		return key != null && key.startsWith(ACK_EVENT.name());
	}
	private String getAckId(E event) {
		if (event != null) {
			return event.getExtension(ACK_ID_EXTENSION);
		}
		return null;
	}
	/**
	 * Only the string "true" (in any letter case) counts as required; a missing extension counts
	 * as not required.
	 */
	private boolean getAckedRequired(E event) {
		if (event != null) {
			Object ackRequired =
					event.getExtension(ACK_REQUIRED_EXTENSION);
			return ackRequired != null && Boolean.parseBoolean(ackRequired.toString());
		}
		return false;
	}
	private String getSourceCache(E event) {
		if (event != null) {
			return event.getExtension(SOURCE_CACHE_EXTENSION);
		}
		return null;
	}

	/**
	 * Counts every tracked replica, including any whose heartbeat is stale but has not yet been
	 * removed by cleanupDeadCaches.
	 */
	public long getReplicaCount() { return activeReplicas.size(); }

	protected EventConsumer<E> getEventConsumer() {
		if(eventConsumer == null) {
			synchronized(this) {
				if(eventConsumer == null) {
					eventConsumer = new AbstractKafkaEventConsumer<E>() {

						{
							// Uses a single partition, which keeps all records in one total order;
							// the init marker and ack logic rely on that ordering.
							this.setDefaultPartitions(1);
						}

						@Override
						protected String getConsumerGroupId() {
							return null;
						}

						@SuppressWarnings("unchecked")
						@Override
						protected E deserializeEvent(String event) throws Exception {
							if (event != null) {
								return deserializeCacheEvent(event);
							}
							return null;
						}

						@Override
						protected Map<String, String> getKafkaConsumerConfig() {
							return getCacheKafkaConsumerConfig();
						}

						@Override
						public Topic getTopic() {
							return getCacheTopic();
						}

						@Override
						protected Map<String, String> getTopicConfig() {
							return getCacheTopicConfig();
						}

						// A null event with a key is a tombstone for that key; records without a
						// key are ignored.
						@Override
						public void processEvent(E event, String key) throws EventProcessingException {
							if (key != null) {
								if(event != null) {
									processUpdate(event, key);
								}
								else {
									processDelete(key);
								}
							}
						}
					};
				}
			}
		}
		return eventConsumer;
	}

	/**
	 * Events without a key are always rejected. Keys already held are always accepted, and
	 * heartbeats and acks are accepted from any shard. Other events are accepted only when this
	 * cache has no shard id or its shard id equals the event's SHARD_ID extension.
	 */
	private boolean isEventWeCareAbout(E event) {
		if (event != null && event.getKey() != null) {
			// return true for anything already in our cache
			// other events may be messages forwarded from dead caches
			if (!containsKey(event.getKey())) {
				// return true for all heartbeats
				// so we keep track of all of the live caches
				if (!isHeartbeat(event) && !isAck(event)) {
					// if our cache has no shard ID assume we care about everything
					if (shardId != null) {
						// if it's not for our shard then we don't care
						String eventShardId = event.getExtension("SHARD_ID");
						if (!shardId.equals(eventShardId)) {
							return false;
						}
					}
				}
			}
			return true;
		}
		return false;
	}

	protected boolean containsKey(String key) {
		return data.containsKey(key);
	}

	/**
	 * Heartbeat tombstones mark a replica offline, and init or ack tombstones just end their
	 * tracking. Any other tombstone removes the entry locally without rebroadcasting it and
	 * notifies listeners with a null value.
	 */
	private void processDelete(String key) {
		if(isHeartbeatKey(key)) {
			String heartbeatCache = getCacheIdFromHeartbeatKey(key);
			activeReplicas.remove(heartbeatCache);
			logger.info(String.format("Cache %s %s is now OFFLINE",
					getEventClass().getSimpleName(), heartbeatCache));
		} else if (isInitMarkerKey(key) || isAckKey(key)) {
			undeletedSysMessages.remove(key);
		}
		else {
			logger.info(String.format("Received DELETE cache event for key: %s",key));
			invalidate(key, false);
			notifyListeners(key, null, EventAction.DELETE);
		}
	}

	/**
	 * Runs only for non-null events. ackIfNecessary runs at the end even for events the filter
	 * rejected, so acks go out regardless of shard.
	 */
	private void processUpdate(E event, String key) {
		// check to see if the cache cares about any event that isn't a delete event
		if (isEventWeCareAbout(event)) {
			if (isInitMarker(event)) {
				if (isMyInitMarker(event)) {
					markInitialized();
				}
				// Recorded for every init marker, including this instance's own, so that a marker
				// whose tombstone is never read is still deleted later.
				undeletedSysMessages.put(event.getKey(), event.getEventTimeMs());
			}
			// then check the heartbeats
			else if (isHeartbeat(event)) {
				// With heartbeats disabled, heartbeats are dropped without updating activeReplicas
				// or lastSelfHeartbeat.
				if (enableHeartbeats) {
					if (!isMyHeartbeat(event)) {
						processOtherHeartbeat(event);
					} else {
						processMyHeartbeat(event);
					}
				}
				// if we don't have heartbeats turned on we just ignore all heartbeats
			}
			// then see if they're acks
			else if (isAck(event)) {
				// track received acks
				processAckEvent(event);
				// marks messages that need to be automatically deleted after
				// replicas all respond
				undeletedSysMessages.put(event.getKey(), event.getEventTimeMs());
			}
			// otherwise it's just a regular event
			else {
				processUpdateEvent(event, key);
			}
		}
		ackIfNecessary(event);
	}

	/**
	 * Exceptions are logged rather than rethrown, so one bad record does not stop the consumer.
	 */
	private void processUpdateEvent(E event, String key) {
		try {
			logger.info(String.format("Received UPDATE cache event for key: %s",key));
			preProcessUpdateEvent(event, key);
			V value = event.getDataObject();
			boolean shouldPropagate = false;
			String ackId = null;
			// propagate is false so an update received from the topic is stored locally without
			// being published again.
			put(key, value, shouldPropagate, ackId);
			notifyListeners(key, value, EventAction.UPDATE);
		}
		catch (Exception e)
		{
			logger.error("Failed to synchronize the cache!", e);
		}
	}

	/**
	 * Called before the value is stored, letting subclasses act on the raw event.
	 */
	protected void preProcessUpdateEvent(E event, String key){
		// allow children to implement their own processing mechanism
	}

	protected boolean isMyEvent(E event) {
		try {
			return cacheId.equals(getSourceCache(event));
		} catch (Exception e) {
			logger.error("Failed to test the event", e);
		}
		return false;
	}

	/**
	 * Acks from this instance are ignored. An ack is counted only when a waiting caller has
	 * already put a set for its id, because getOrDefault otherwise returns a fresh set that
	 * nothing keeps.
	 */
	private void processAckEvent(E event) {
		String ackedId = getAckId(event);
		String ackingCache = getSourceCache(event);
		if (ackedId != null && ackingCache != null && !cacheId.equals(ackingCache)) {
			Set<String> receivedAcks = acksReceived.getOrDefault(ackedId, Sets.newHashSet());
			receivedAcks.add(ackingCache);
			logger.debug(String.format("Cache %s received ack %s from cache %s",
					cacheId, ackedId, ackingCache));
		}
	}

	/**
	 * The time comes from the event read back, not from the local clock, so it shows how far the
	 * consumer has read.
	 */
	private void processMyHeartbeat(E event) {
		lastSelfHeartbeat = event.getEventTimeMs();
		// if it took more than the offline interval to read back my own heartbeat
		// something isn't working right in the Distributed-verse
		if (!isValidHeartbeatTime(lastSelfHeartbeat, System.currentTimeMillis())) {
			logger.error(String.format("Cache %s %s is more than %s seconds behind, just read self heartbeat with time %s",
					getEventClass().getSimpleName(), cacheId,
					TimeUnit.MILLISECONDS.toSeconds(getOfflineInterval()), event.getEventTime()));
		}
		// Each self-heartbeat triggers cleanup, so dead replicas and stale messages are removed at
		// about the heartbeat rate.
		cleanupSystemMessages();
	}

	private void processOtherHeartbeat(E event) {
		String heartbeatCache = getSourceCache(event);
		if (heartbeatCache != null) {
			// The time is always updated; the membership check only decides whether an ONLINE line
			// is logged.
			boolean cacheExists = activeReplicas.containsKey(heartbeatCache);
			// keep track of all the heartbeats on
			activeReplicas.put(heartbeatCache, event.getEventTimeMs());
			// log if this is the first we've heard from this replica in a while
			if (!cacheExists) {
				// only if it's an "active" replica, though
				// long-dormant heartbeats should be ignored
				if (isValidHeartbeatTime(event.getEventTimeMs(), lastSelfHeartbeat)) {
					logger.info(String.format("Cache %s %s is now ONLINE",
							getEventClass().getSimpleName(), heartbeatCache));
				}
			}
		}
	}

	/**
	 * Called from the consumer thread on reading this instance's own init marker; the timer fires
	 * the first heartbeat at once and then one every heartbeatInterval ms.
	 */
	protected void markInitialized() {
		initializedLatch.countDown();
		logger.info(String.format("Cache %s %s is initialized",getEventClass().getSimpleName(),
				this.cacheId));
		if(enableHeartbeats) {
			// start heartbeats as soon as we're initialized
			heartbeatTimer.scheduleAtFixedRate(heartbeatTask, 0, heartbeatInterval);
		}
	}

	private void ackIfNecessary(E event) {
		try {
			boolean isAckRequired = getAckedRequired(event);
			// Acks are sent only when this replica has heartbeats enabled. The ack's key is new
			// but its ACKED_ID repeats the request's id, so the requester can match it, and
			// sendAndDelete leaves only a tombstone in the compacted log.
			if (isAckRequired && enableHeartbeats) {
				String ackId = getAckId(event);
				E ackEvent = createAckEvent(ackId);
				sendAndDelete(ackEvent);
				logger.debug(String.format("Cache %s acked %s",cacheId,ackId));
			}
		} catch (Exception e) {
			logger.error(String.format("Failed to ack the message %s!", event.getEventID()), e);
		}
	}

	protected EventProducer<E, KafkaProducerResult> getEventProducer() {
		if(eventProducer == null) {
			synchronized(this) {
				if(eventProducer == null) {
					eventProducer = new AbstractKafkaEventProducer<E>() {

						// Run by the cache's init before the consumer starts, so the init marker
						// is in the partition for the consumer to find. When createTopic throws
						// TopicExistsException the marker lines after it do not run.
						@Override
						public void init() throws Exception {
							this.setDefaultPartitions(1);
							// create the topic and announce this cache with an init marker
							try
							{
								createTopic(getTopic());		
								E initMarker = createInitMarkerEvent();
								sendAndDelete(initMarker);
								logger.info(String.format("Sending init event to topic %s: %s",getCacheTopic().name(),
										initMarker.toJson()));
							} catch (TopicExistsException e) {
								logger.info(String.format("Topic %s already exists.",getTopic()));
							}
						}

						@SuppressWarnings("unchecked")
						@Override
						protected String serializeEvent(E event) throws Exception {
							if (event != null) {
								return serializeCacheEvent(event);
							}
							return null;
						}

						@Override
						protected Map<String, String> getTopicConfig() {
							return getCacheTopicConfig();
						}

						@Override
						protected Map<String, String> getKafkaProducerConfig() {
							return getCacheKafkaProducerConfig();
						}

						// Every non-null event is stamped with this cache's shard id, which
						// receivers compare in isEventWeCareAbout; tombstones carry no event and
						// so no shard id.
						@Override
						protected Optional<KafkaProducerResult> doSendEvent(E event, String key, Topic topic,
								EventProducerCallback<KafkaProducerResult> callback) throws Exception
						{
							if (event != null)
								event.setExtension("SHARD_ID", shardId);
							// Always partition 0, matching the single default partition the
							// consumer reads.
							Integer partition = 0;
							Optional<RecordMetadata> optionalResult = 
								getKafkaProducer().send(topic.name(), key, serializeEvent(event), partition, (result,e) -> {
								// notify any listeners that the send is complete
								if (callback != null)
									callback.call(new KafkaProducerResult(result), e);
							});
							if (optionalResult.isPresent())
								return Optional.of(new KafkaProducerResult(optionalResult.get()));
							return Optional.empty();
						}

						@Override
						public Topic getTopic() {
							return getCacheTopic();
						}
					};
				}
			}
		}
		return eventProducer;
	}


	/**
	 * Send an event to the producer and also send a delete message for that event
	 * key. Used for ephemeral heartbeats, acks, init, etc.
	 * 
	 * @param event The event to send
	 */
	private void sendAndDelete(E event) {
		// The event and its tombstone go to the same partition in order, so consumers see the
		// event first and compaction can later drop both.
		getEventProducer().sendEvent(event);
		getEventProducer().sendEvent(null, event.getKey());
	}

	@Override
	public V get(String key) {
		// Reads only the local map and never queries other replicas; a null key throws.
		return getLocal(key);
	}

	public V getLocal(String key) {
		if (key == null) {
			throw new NullPointerException("Key cannot be null!");
		}
		return data.get(key);
	}

	/**
	 * Publishes the update without asking for acks, then stores it locally.
	 */
	@Override
	public void put(String key, V value) {
		boolean shouldPropagate = true;
		String ackId = null;
		put(key,value,shouldPropagate,ackId);
	}
	
	/**
	 * Stores locally only, without publishing.
	 */
	protected void putInternal(String key, V value)
	{
		boolean shouldPropagate = false;
		String ackId = null;
		put(key,value,shouldPropagate,ackId);
	}

	/**
	 * Returns true once every replica seen alive has acked, or false when the wait ends first.
	 * With no live replicas it returns true on the first check.
	 */
	@Override
	public boolean put(String key, V value, long wait, TimeUnit timeUnit) {
		boolean shouldPropagate = true;
		String ackId = UUID.randomUUID().toString();
		logger.debug(String.format("Cache %s requesting ack %s of update to key %s", cacheId, ackId, key));
		// The ack set is registered before the event is sent, so processAckEvent can find it for
		// acks that arrive quickly.
		acksReceived.put(ackId, Sets.newConcurrentHashSet());
		try {
			E event = put(key, value, shouldPropagate, ackId);
			if (event == null) {
				throw new RuntimeException("Events should always be sent when calling put "
						+ "and waiting for acks from replicas");
			}
			return waitForAcks(ackId, wait, timeUnit);
		} finally {
			// Removed even on failure, so later acks for this id are dropped and the map does not
			// grow.
			acksReceived.remove(ackId);
		}
	}

	@SuppressWarnings("unchecked")
	private E put(String key, V value, boolean propagate, String ackId) {
		if (key == null) {
			throw new NullPointerException("Key cannot be null!");
		}
		E event = null;
		if(propagate)
		{
			logger.info("Broadcasting addition of " + key);
			try {
				event = getEventClass().newInstance();
				event.setEventAction(EventAction.UPDATE);
				event.setDataObject(value);
				event.setKey(key);
				// ACK_REQUIRED is "true" only when an ack id is given; replicas echo ACK_ID back
				// in their ack.
				event.setExtension(ACK_REQUIRED_EXTENSION, Boolean.toString(ackId != null));
				event.setExtension(ACK_ID_EXTENSION, ackId);
				event.setExtension(SOURCE_CACHE_EXTENSION, cacheId);
				getEventProducer().sendEvent(event);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		putLocal(key, value);
		return event;
	}
	/**
	 * Null keys and values are logged and skipped rather than stored; entries are removed through
	 * invalidate instead.
	 */
	protected void putLocal(String key, V value)
	{
		if (key == null) {
			logger.warn("Cannot add value to local map, key is null");
			return;
		}
		if (value == null) {
			logger.warn("Cannot add NULL value to local map for key: " + key);
			return;
		}
		data.put(key, value);		
	}

	/**
	 * Example with the default interval and lastSelfHeartbeat 100000: replica A last seen at
	 * 100000 is expected, replica B seen at 85000 is not. If A has acked, nothing remains and the
	 * result is true.
	 */
	private boolean receivedAllAcks(String id) {
		Set<String> respondingReplicas = acksReceived.getOrDefault(id, Sets.newHashSet());
		logger.debug(String.format("Received %s acks for id %s", respondingReplicas.size(), id));
		Set<String> expectedReplicas = activeReplicas.entrySet().stream()
				// filter out all of the dead replicas
				.filter(entry -> isValidHeartbeatTime(entry.getValue(),lastSelfHeartbeat))
				.map(entry -> entry.getKey()).collect(Collectors.toSet());
		logger.debug(String.format("Expecting %s acks for id %s", expectedReplicas.size(), id));
		// track if we got the ack back from all replicas
		expectedReplicas.removeAll(respondingReplicas);
		logger.debug(String.format("Waiting for %s more acks for id %s from {%s}",
				expectedReplicas.size(), id, String.join(",", expectedReplicas)));
		return expectedReplicas.isEmpty();
	}

	/**
	 * Checks every 200 ms until all acks arrive or the deadline passes. An interrupt is logged,
	 * clears the interrupt flag and does not stop the loop.
	 */
	private boolean waitForAcks(String id, long wait, TimeUnit timeUnit) {
		long stopTime = System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(wait, timeUnit);
		boolean allAcked = false;
		while(!allAcked && System.currentTimeMillis() < stopTime) {
			allAcked = receivedAllAcks(id);
			if (!allAcked) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					logger.warn(String.format("Interrupted while waiting for replication of %s", id), e);
				}
			}
		}
		return allAcked;
	}

	private void cleanupSystemMessages() {
		if (enableHeartbeats) {
			cleanupDeadCaches();
			cleanupUndeletedSysMessages();
		}
	}
	/**
	 * Replicas whose last heartbeat is stale against lastSelfHeartbeat get a tombstone for their
	 * heartbeat key, so other instances also drop them, and are removed here.
	 */
	private void cleanupDeadCaches() {
		try {
			Set<String> deadCaches = activeReplicas.entrySet().stream()
					// filter out all of the alive replicas
					.filter(entry -> !isValidHeartbeatTime(entry.getValue(), lastSelfHeartbeat))
					.map(entry -> entry.getKey()).collect(Collectors.toSet());
			deadCaches.forEach(cacheId -> {
				logger.info(String.format("Deleting offline cache %s", cacheId));
				getEventProducer().sendEvent(null, getHeartbeatKey(cacheId));
				activeReplicas.remove(cacheId);
			});
		} catch (Exception e) {
			logger.error("Failed to delete offline replicas.", e);
		}
	}

	private void cleanupUndeletedSysMessages() {
		try {
			Set<String> undeletedMsgs = undeletedSysMessages.entrySet().stream()
					// filter out all of the active messages
					.filter(entry -> isExpiredMessage(entry.getValue()))
					.map(entry -> entry.getKey()).collect(Collectors.toSet());
			undeletedMsgs.forEach(messageKey -> {
				logger.info(String.format("Deleting stale message %s", messageKey));
				getEventProducer().sendEvent(null, messageKey);
				undeletedSysMessages.remove(messageKey);
			});
		} catch (Exception e) {
			logger.error("Failed to delete stale messages.", e);
		}
	}

	/**
	 * Example with the default buffer of 10000 ms: a message created at 1000 expires once
	 * lastSelfHeartbeat passes 11000.
	 */
	private boolean isExpiredMessage(long createTime) {
		return (createTime + getExpiredMessageBuffer()) < lastSelfHeartbeat;
	}

	@Override
	public void invalidate(String key) {
		invalidate(key, true);
	}

	/**
	 * The delete is published first. Then an ack request with ACK_REQUIRED true and a fresh id
	 * goes to the same partition, so a replica that acks it has already read the delete. Returns
	 * false if the request cannot be sent.
	 */
	@Override
	public boolean invalidate(String key, long wait, TimeUnit timeUnit) {
		invalidate(key,true);
		String ackId = UUID.randomUUID().toString();
		acksReceived.put(ackId, Sets.newConcurrentHashSet());
		try {
			// create an ack event
			E ackEvent = createAckEvent(ackId);
			ackEvent.setExtension(ACK_REQUIRED_EXTENSION, Boolean.toString(true));
			sendAndDelete(ackEvent);
			return waitForAcks(ackId,wait, timeUnit);
		} catch (Exception e) {
			logger.error(String.format("Failed to send the delete ack request for key %s", key), e);
		} finally {
			acksReceived.remove(ackId);
		}
		return false;
	}
	/**
	 * With propagate true a tombstone is published for the key; the local entry is removed either
	 * way.
	 */
	protected void invalidate(String key, boolean propagate)
	{
		if (key == null) {
			throw new NullPointerException("Key cannot be null!");
		}
		if(propagate)
		{
			logger.info("Broadcasting deletion of " + key);
			getEventProducer().sendEvent(null, key);
		}
		invalidateLocal(key);
	}
	protected void invalidateLocal(String key)
	{
		data.remove(key);
	}

	/**
	 * A value of null with DELETE signals a removal. Each listener gets its own pool task, and
	 * throwables from listeners are logged without stopping other listeners.
	 */
	protected void notifyListeners(final String key, final V value, final EventAction action) {
		if(notifyDuringInitialization || isInitialized()) {
			updateListeners.forEach(listener -> {
				notificationThreads.submit(new Runnable() {
					@Override
					public void run() {
						try {
							listener.cacheModifiedCallback(key, value, action);
						} catch(Throwable t) {
							logger.error(String.format("Failed to notify listener of key '%s' %s", key, action.name()), t);
						}
					}
				});
			});
		}
	}

	public long size() {
		return data.size();
	}

	/**
	 * Returns a new map filled from the current entries, so later cache changes do not show in it.
	 */
	public ConcurrentMap<String, V> asMap() {
		ConcurrentMap<String,V> copy = Maps.newConcurrentMap();
		copy.putAll(data);
		return copy;
	}

	@Override
	public void init() throws Exception {
		init(false);
	}
	/**
	 * Order matters: the producer's init creates the topic and sends the init marker, then the
	 * consumer listens on every partition from 0 to the producer's count minus one. Initialization
	 * ends only when the consumer reads the marker back; isInitialized(wait, unit) waits for that.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void init(boolean notifyDuringInitialization) throws Exception {
		this.notifyDuringInitialization = notifyDuringInitialization;
		this.initializedLatch = new CountDownLatch(1);
		AbstractKafkaEventProducer<E> producer = (AbstractKafkaEventProducer<E>)getEventProducer();
		AbstractKafkaEventConsumer<E> consumer = (AbstractKafkaEventConsumer<E>)getEventConsumer();
		producer.init();
		List<Integer> partitions = IntStream.range(0, producer.getPartitions(getCacheTopic())).boxed()
				.collect(Collectors.toList());
		consumer.startListening(partitions);
		CacheFramework.trackInstance(this);
	}

	@Override
	public void registerListener(CacheUpdateListener<String, V> listener) {
		updateListeners.add(listener);
	}

	@Override
	public void removeListener(CacheUpdateListener<String, V> listener) {
		updateListeners.remove(listener);
	}

	/**
	 * Cancels the timer before sending the heartbeat tombstone so that no later heartbeat can
	 * bring this replica back. The tombstone makes peers run processDelete and log this cache as
	 * OFFLINE.
	 */
	@Override
	public void cleanUp() {
		logger.info(String.format("Cleaning up cache instance: %s[%s]", this.getClass().getSimpleName(), this.getCacheId()));
		heartbeatTimer.cancel();
		heartbeatTimer.purge();
		if(isInitialized() && !isShutdown()) {
			try {
				// delete this cache's heartbeat key
				// to signal death
				E heartbeat = createHeartbeatEvent();
				getEventProducer().sendEvent(null, heartbeat.getKey());
			} catch (Exception e) {
				logger.error(String.format("Failed to delete the cache %s heartbeat events", cacheId), e);
			}
		}
		try {			
			getEventConsumer().shutdown();
		} catch (Exception e) {
			logger.error("Failed to shutdown the event consumer.",e);
		}
		try {
			getEventProducer().shutdown();
		} catch (Exception e) {
			logger.error("Failed to shutdown the event producer.",e);
		}
		notificationThreads.shutdown();
		updateListeners.clear();
		// mark us as no longer running
		isShutdown.set(true);
		// Resetting to -1 makes isOnline false when heartbeats are enabled.
		lastSelfHeartbeat = -1;
		logger.info(String.format("Cleaned up cache instance: %s[%s]", this.getClass().getSimpleName(), this.getCacheId()));
	}

	@Override
	public boolean isShutdown() {
		return isShutdown.get();
	}

	@Override
	public boolean isInitialized() {
		return this.initializedLatch.getCount() == 0;
	}

	/**
	 * Returns whether the latch reached zero within the wait; an interrupt or any other throwable
	 * gives false.
	 */
	@Override
	public boolean isInitialized(long wait, TimeUnit timeUnit) {
		try {
			this.initializedLatch.await(wait, timeUnit);
			return isInitialized();
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Operator precedence makes this (!enableHeartbeats && isInitialized()) || a fresh
	 * self-heartbeat. With heartbeats enabled, it is online only while the last self-heartbeat
	 * read is within the offline interval of now.
	 */
	@Override
	public boolean isOnline() {
		// without heartbeats, being initialized means online
		return !enableHeartbeats && isInitialized()
				// if the last self-heartbeat got read in a timely manner
				// we know we're online
				|| isValidHeartbeatTime(lastSelfHeartbeat, System.currentTimeMillis());
	}

	/**
	 * Checks every 200 ms until online or until the wait has passed; an interrupt ends the wait
	 * and returns the current state.
	 */
	@Override
	public boolean isOnline(long wait, TimeUnit timeUnit) {
		long msToWait = timeUnit.toMillis(wait);
		long maxWait = System.currentTimeMillis() + msToWait;
		boolean online = isOnline();
		while(!online && maxWait > System.currentTimeMillis()) {
			try {
				Thread.sleep(200);
				online = isOnline();
			} catch (InterruptedException e) {
				return isOnline();
			}
		}
		return online;
	}
}
