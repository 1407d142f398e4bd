/*
 * Keeps per-tenant search metadata parsed from extended-metadata JSON, keyed by that JSON's
 * version, so tenants that share a version share one parsed VersionedSearchMetaData. The raw JSON
 * lives in an ExtendedDataCache. Listeners on that cache, on the features registry and on the
 * tenants registry re-parse, drop or re-evaluate state whenever a tenant's data, features or
 * status change. Parsed versions that no tenant in the cache still references are pruned on most
 * writes and on cache misses. The class is also a Kafka-backed cache of per-tenant annotation
 * timestamps, which are combined with extended-metadata timestamps to tell web UI clients whether
 * their metadata is stale; callers reach it through the lazily built singleton from getInstance.
 */
package com.soltevo.oci.metadata.interfaces;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.soltevo.ci.billing.cache.FeaturesRegistry;
import com.soltevo.ci.billing.model.Feature;
import com.soltevo.ci.billing.model.TenantFeatures;
import com.soltevo.oci.cache.AbstractKafkaCache;
import com.soltevo.oci.cache.ExtendedDataCache;
import com.soltevo.oci.cache.ReplicatedCache;
import com.soltevo.oci.core.interfaces.MetaDataObjectType;
import com.soltevo.oci.events.EventAction;
import com.soltevo.oci.events.Topic;
import com.soltevo.oci.metadata.interfaces.cache.SearchMetaDataRegistryState;
import com.soltevo.oci.metadata.interfaces.cache.SearchMetaDataRegistryStateEvent;
import com.soltevo.oci.metadata.interfaces.data.SearchMetaData;
import com.soltevo.oci.metadata.interfaces.data.customSort.SortUtils;
import com.soltevo.oci.tenants.CurrentTenant;
import com.soltevo.oci.tenants.Tenant;
import com.soltevo.oci.tenants.TenantStatus;
import com.soltevo.oci.tenants.TenantsRegistry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;

/**
 * Each Kafka cache entry is keyed by tenant id and holds a SearchMetaDataRegistryState built from
 * that tenant id and a millisecond timestamp.
 */
public class SearchMetaDataRegistry extends AbstractKafkaCache<SearchMetaDataRegistryState, SearchMetaDataRegistryStateEvent> implements MetaDataRegistry<SearchMetaData> {
	
	private static Logger logger = LogManager.getLogger(SearchMetaDataRegistry.class);

    public static final String OBJID_COL_NAME = "objid";
    public static final Topic TOPIC = Topic.SEARCH_METADATA_REGISTRY;
    public static final String ANNOTATION_FIELD_TAG = "annotationValues";
    public static final String ANNOTATION_VALUE_PREFIX = ANNOTATION_FIELD_TAG + ".";
	/**
	 * These flags are static, so changing them through the testing setters also affects an
	 * instance that already exists. Many methods read them on every call rather than once at
	 * construction.
	 */
	private static Boolean isExtendedMetaDataCacheEnabled = true;
	private static Boolean isReplicatedCacheEnabled = true;

	/**
	 * Volatile so the double-checked locking in getInstance never hands out a reference to a
	 * half-built instance.
	 */
	private static volatile SearchMetaDataRegistry INSTANCE;
	/**
	 * Static and replaced by every constructor call; the static getExtendedMetaDataVersion(String)
	 * reads it too and falls back to NO_VERSION while it is null.
	 */
	private static ExtendedDataCache extendedDataCache;
	/**
	 * The NO_VERSION entry is put here by the constructor and is never pruned, because
	 * removeUnusedVersions always counts NO_VERSION as used.
	 */
	private volatile Map<String, VersionedSearchMetaData> versionToParsedMetaData = new ConcurrentHashMap<>();
	/**
	 * Holds two timestamps per tenant in one map by suffixing the tenant id with "annotation" or
	 * "extendedData".
	 */
	private volatile Map<String, Long> tenantToLastModifiedTimes = new ConcurrentHashMap<>();
	/**
	 * Filled lazily by isLoadMetadataFromService or eagerly by the features listener; a TRUE value
	 * makes both reload methods ignore the supplied file or string.
	 */
	private volatile Map<String, Boolean> loadMetadataFromServiceForTenant = new ConcurrentHashMap<>();
	/**
	 * The wrapper lambda is stored because each method reference creates a new object, and
	 * removeListener must hand the cache the same object that was registered. Entries are keyed by
	 * the listener's hashCode.
	 */
	private volatile Map<Integer, ReplicatedCache.CacheUpdateListener<String, JSONObject>> registeredListeners = new ConcurrentHashMap<>();
	private volatile File lastExtendedMetaDataFile = null;
	
	/**
	 * CREATE and UPDATE re-read the tenant's status and re-parse its version; DELETE clears its
	 * sort state and prunes parsed versions.
	 */
	private ReplicatedCache.CacheUpdateListener<String, JSONObject> extendedDataUpdateListener = (tenantId, extendedData, action) -> {
		logger.info(String.format("Extended data for tenant '%s' is being %sD", tenantId, action.name()));
		switch (action) {
		case CREATE:
		case UPDATE:
			updateExtendedData(tenantId);
			break;
		case DELETE:
			deleteExtendedData(tenantId);
			break;
		default:
			logger.error(String.format("Unknown event action for extended data: %s", action));
		}
	};

	private SearchMetaDataRegistry() {
		this(isExtendedMetaDataCacheEnabled);
	}

	/**
	 * The body reads the static flag, not the parameter. The NO_VERSION entry is built from null
	 * JSON, so tenants without extended data still resolve to an object. Any failure while
	 * initializing the cache or registering listeners is rethrown as a RuntimeException, which
	 * aborts construction.
	 */
	protected SearchMetaDataRegistry(boolean isExtendedMetaDataCacheEnabled) {
    	// Populate empty versioned metadata to handle "NO_VERSION"
    	VersionedSearchMetaData staticMetaData = new VersionedSearchMetaData(null);
		versionToParsedMetaData.put(ExtendedDataCache.NO_VERSION, staticMetaData);

		extendedDataCache = new ExtendedDataCache();
		if (SearchMetaDataRegistry.isExtendedMetaDataCacheEnabled) {
			initializeExtendedMetaDataCache();
			try {
				// DELETE is handled like an update, so updateReloadStrategy re-evaluates the flag
				// with whatever features arrive; a null value sets it to FALSE.
				FeaturesRegistry.getInstance().registerListener((tenantId, features, action) -> {
					logger.info(String.format("Features for tenant '%s' is being %sD", tenantId, action.name()));
					switch (action) {
					case CREATE:
					case UPDATE:
					case DELETE:
						updateReloadStrategy(tenantId, features);
						break;
					default:
						logger.error(String.format("Unknown event action for feature: %s", action));
					}
				});
			} catch (Exception e) {
				logger.error("Failed to initialize and register listener to the feature registry!", e);
				throw new RuntimeException(e);
			}

			try {
				// A tenant moved to DELETED by an update, or removed outright, loses its local
				// extended data and any parsed versions no longer referenced.
				TenantsRegistry.getInstance().registerListener((tenantId, tenant, action) -> {
					switch (action) {
					case CREATE:
					case UPDATE:
						if (TenantStatus.DELETED.equals(tenant.getStatus())) {
							invalidateAllCaches(tenant.getTenantId());
						}
						break;
					case DELETE:
						invalidateAllCaches(tenantId);
						break;
					default:
						logger.error(String.format("Unknown event action for tenant: %s", action));
					}
				});
			} catch (Exception e) {
				logger.error("Failed to register a callback on the tenants registry", e);
				throw new RuntimeException(e);
			}
		}
    }

	/**
	 * If init fails, the failure is only logged and the instance is still published. The
	 * configured tenant's two timestamps are then seeded so getWebUiLastModifiedTime has a value
	 * right after startup.
	 */
	public static SearchMetaDataRegistry getInstance() {
		if (INSTANCE == null) {
			synchronized (SearchMetaDataRegistry.class) {
				if (INSTANCE == null) {
					INSTANCE = new SearchMetaDataRegistry();
					if (isReplicatedCacheEnabled) {
						try {
							INSTANCE.init();
						} catch (Exception e) {
							logger.error("Initialization of search metadata registry failed: " + e.getMessage(), e);
						}
					}
					INSTANCE.updateLastModifiedAnnotationTime();
					INSTANCE.updateLastModifiedExtendedMetadataTime();
				}
			}
		}
		return INSTANCE;
	}	
	
	/**
	 * cleanUp calls reset, which also nulls INSTANCE; this method additionally drops the static
	 * cache reference, so the next getInstance builds a fresh one.
	 */
	public static void resetInstance() {
		if (INSTANCE != null) {
			synchronized (SearchMetaDataRegistry.class) {
				if (INSTANCE != null) {
					INSTANCE.cleanUp();
					INSTANCE = null; 
					extendedDataCache = null;
				}
			}
		}		
	}
	
	/**
	 * Returns the previous value so a test can restore it afterwards.
	 */
	public static Boolean setIsExtendedMetaDataCacheEnabledForTesting(Boolean isExtendedMetaDataCacheEnabled) {
		Boolean oldValue = SearchMetaDataRegistry.isExtendedMetaDataCacheEnabled;
		SearchMetaDataRegistry.isExtendedMetaDataCacheEnabled = isExtendedMetaDataCacheEnabled;
		return oldValue;
	}

	static Boolean setReplicatedCacheEnabledForTesting(Boolean isReplicatedCacheEnabled) {
		Boolean oldValue = SearchMetaDataRegistry.isReplicatedCacheEnabled;
		SearchMetaDataRegistry.isReplicatedCacheEnabled = isReplicatedCacheEnabled;
		return oldValue;
	}

	/**
	 * The listener is registered before init(true), so updates delivered while the cache
	 * initializes already reach it. Waiting past 60 seconds only logs a warning, and the registry
	 * goes on with a possibly incomplete cache.
	 */
	private void initializeExtendedMetaDataCache() {
		try {
			final String tenantId = CurrentTenant.getConfiguredTenant();
			if (tenantId != null) {
				extendedDataCache.withShardId(tenantId);
			}
			extendedDataCache.registerListener(extendedDataUpdateListener);
			extendedDataCache.init(true);

			final int time = 60;
			if (!extendedDataCache.isInitialized(time, TimeUnit.SECONDS)) {
				logger.warn(String.format("Extended data cache did not initialize within %s seconds!", time));
			}
		} catch (Exception e) {
			logger.error("Failed to initialize the extended data cache!", e);
			throw new RuntimeException(e);
		}
	}

	public static String getExtendedMetaDataVersion(JSONObject extendedMetaDataJson) {
		return ExtendedDataCache.getExtendedMetaDataVersion(extendedMetaDataJson);
	}

	/**
	 * A missing or NO_VERSION answer may just mean the tenant's data was not loaded yet, so get
	 * forces a load and the version is read again. With no cache, or still no version, NO_VERSION
	 * is returned and callers get the empty placeholder.
	 */
	public static String getExtendedMetaDataVersion(String tenantId) {
		String version = ExtendedDataCache.NO_VERSION;
		if (extendedDataCache != null) {
			version = extendedDataCache.getExtendedMetaDataVersion(tenantId);
			if (version == null || ExtendedDataCache.NO_VERSION.equals(version)) {
				extendedDataCache.get(tenantId); // force loading of metadata
				version = extendedDataCache.getExtendedMetaDataVersion(tenantId);
			}
		}
		return version != null ? version : ExtendedDataCache.NO_VERSION;
	}

	public JSONObject getExtendedMetaData(String tenantId) {
		return extendedDataCache != null ? extendedDataCache.get(tenantId) : null;
	}
	
	public File getExtendedMetaDataFile() {
		return lastExtendedMetaDataFile;
	}

	@Override
	public Set<MetaDataObjectType> getAllMetaDataObjectTypes(String tenantId) {
		return getVersionedSearchMetaData(tenantId).getAllMetaDataObjectTypes();
	}
	
	@Override
	public Collection<SearchMetaData> get(String tenantId, MetaDataObjectType objectType) {
		return getVersionedSearchMetaData(tenantId).get(objectType);
	}
	
	@Override
	public SearchMetaData get(String tenantId, MetaDataObjectType objectType, String attrName) {
		return getVersionedSearchMetaData(tenantId).get(objectType, attrName);
	}
	
	@Override
	public Collection<SearchMetaData> getGlobalSearchMetaDataAttrs(String tenantId, MetaDataObjectType objectType) {
		return getVersionedSearchMetaData(tenantId).getGlobalSearchMetaDataAttrs(objectType);
	}
	
	@Override
	public Collection<SearchMetaData> getInventorySearchMetaDataAttrs(String tenantId, MetaDataObjectType objectType) {
		return getVersionedSearchMetaData(tenantId).getInventorySearchMetaDataAttrs(objectType);
	}

	@Override
	public Collection<SearchMetaData> getExtendedInventorySearchMetaDataAttrs(String tenantId, MetaDataObjectType objectType) {
		return getVersionedSearchMetaData(tenantId).getExtendedInventorySearchMetaDataAttrs(objectType);
	}

	@Override
	public Collection<SearchMetaData> getPerformanceSearchMetaDataAttrs(String tenantId, MetaDataObjectType objectType) {
		return getVersionedSearchMetaData(tenantId).getPerformanceSearchMetaDataAttrs(objectType);
	}

	@Override
	public Map<MetaDataObjectType, Collection<SearchMetaData>> getAll(String tenantId) {
		return getVersionedSearchMetaData(tenantId).getAll();
	}

	@Override
	public boolean contains(String tenantId, MetaDataObjectType objectType, String attrName) {
		return getVersionedSearchMetaData(tenantId).contains(objectType, attrName);
	}

	/**
	 * On a miss the tenant's JSON is parsed and stored under the version read from that JSON,
	 * while the lookup uses the version found at the start; the two must match for the new entry
	 * to be found. With no JSON, a version missing from the map yields null.
	 */
	@Override
	public VersionedSearchMetaData getVersionedSearchMetaData(String tenantId) {
		final String version = getExtendedMetaDataVersion(tenantId);

		if (!versionToParsedMetaData.containsKey(version)) {
			removeUnusedVersions();
			final JSONObject versionJson = extendedDataCache.get(tenantId);
			if (versionJson != null) {
				VersionedSearchMetaData metaData = new VersionedSearchMetaData(versionJson);
				versionToParsedMetaData.put(ExtendedDataCache.getExtendedMetaDataVersion(versionJson), metaData);
			}
		}

		return versionToParsedMetaData.get(version);
	}

	@Override
	public void reload(String tenantId, File metaDataFile) {
		if (metaDataFile == null) {
			if (isExtendedMetaDataCacheEnabled) {
				extendedDataCache.invalidate(tenantId);
			} else {
				putInExtendedCache(tenantId, new JSONObject());
			}
		}
		if (!isLoadMetadataFromService(tenantId) && metaDataFile != null) {
			try {
				final JSONObject extendedMetaDataJson = loadExtendedMetaData(metaDataFile);
				putInExtendedCache(tenantId, extendedMetaDataJson);
			} catch (MetaDataException e) {
				logger.warn("Failed to load extended metadata from file", e);
			}
		}
		updateExtendedData(tenantId);
	}

	@Override
	public void reload(String tenantId, String metaData) {
		if (metaData == null) {
			if (isExtendedMetaDataCacheEnabled) {
				extendedDataCache.invalidate(tenantId);
			} else {
				putInExtendedCache(tenantId, new JSONObject());
			}
		}
		if (!isLoadMetadataFromService(tenantId) && metaData != null) {
			try {
				final JSONObject extendedMetaDataJson = parseExtendedMetaData(metaData);
				putInExtendedCache(tenantId, extendedMetaDataJson);
			} catch (IOException e) {
				logger.warn("Failed to load extended metadata from file", e);
			}
		}
		updateExtendedData(tenantId);
	}

	/**
	 * TRUE only when the cache is enabled and the tenant has an active SERVICE_COLLECTOR feature;
	 * a missing or inactive feature, or null features, gives FALSE.
	 */
	private void updateReloadStrategy(String tenantId, TenantFeatures features) {
		final Feature serviceCollectorFeature;
		if (isExtendedMetaDataCacheEnabled && features != null
				&& (serviceCollectorFeature = features.getFeature(Feature.ID.SERVICE_COLLECTOR)) != null
				&& serviceCollectorFeature.isActive()) {
			loadMetadataFromServiceForTenant.put(tenantId, Boolean.TRUE);
		} else {
			loadMetadataFromServiceForTenant.put(tenantId, Boolean.FALSE);
		}
	}

	/**
	 * A failed features lookup returns false without storing a value, so the next call tries the
	 * lookup again.
	 */
	public boolean isLoadMetadataFromService(String tenantId) {
		if (!loadMetadataFromServiceForTenant.containsKey(tenantId)) {
			try {
				updateReloadStrategy(tenantId,
						isExtendedMetaDataCacheEnabled ? FeaturesRegistry.getInstance().get(tenantId) : null);
			} catch (Exception e) {
				logger.warn("Failed to query features for tenant " + tenantId, e);
				return false;
			}
		}
		return loadMetadataFromServiceForTenant.get(tenantId);
	}

	/**
	 * Cleans up the extended cache but keeps the static reference; only resetInstance also drops
	 * it.
	 */
	public static void reset() {
		if (extendedDataCache != null) {
			extendedDataCache.cleanUp();
		}
		INSTANCE = null;
	}

	@Override
	public void cleanUp() {
		reset();
		super.cleanUp();
	}

	/**
	 * Only the local copy is invalidated. Pruning afterwards drops any parsed version that no
	 * remaining tenant references.
	 */
	private void invalidateAllCaches(String tenantId) {
		logger.info("Removing from caches, tenant: " + tenantId);
		extendedDataCache.invalidateLocal(tenantId);
		removeUnusedVersions();
	}

	/**
	 * The tenant counts as deleted by default, so a disabled cache, an unknown tenant or a failed
	 * lookup all take the deletion path and nothing new is parsed.
	 */
	private void updateExtendedData(String tenantId) {
		boolean isTenantDeleted = true;
		try {
			final Tenant tenantInfo =
					isExtendedMetaDataCacheEnabled ? TenantsRegistry.getInstance().get(tenantId) : null;
			if (tenantInfo == null) {
				if (isExtendedMetaDataCacheEnabled) { // Only log an error when expecting to find the tenant
					logger.error("Failed to find tenant: " + tenantId);
				}
			} else {
				isTenantDeleted = tenantInfo.getStatus().equals(TenantStatus.DELETING) ||
						tenantInfo.getStatus().equals(TenantStatus.DELETED);
			}
		} catch (Exception e) {
			logger.error("Failed to get tenant info for: " + tenantId, e);
		}

		updateExtendedData(tenantId, isTenantDeleted);
	}

	/**
	 * Both paths reset the tenant's sort state, bump its extended-metadata timestamp and prune.
	 * For a deleted tenant, that final prune is what drops its version once no other tenant uses
	 * it.
	 */
	private void updateExtendedData(String tenantId, boolean isTenantDeleted) {
		if (isTenantDeleted) {
			logger.info(String.format("Deleting extended metadata version of tenant '%s'.", tenantId));
		} else {
			final String extendedMetaDataVersion = extendedDataCache.getExtendedMetaDataVersion(tenantId);
			final JSONObject extendedMetaDataJson = extendedDataCache.get(tenantId);
			logger.info(String.format("Update extended metadata version of tenant '%s' to '%s'.",
					tenantId, extendedMetaDataVersion));

			if (!versionLoaded(extendedMetaDataVersion)) {
				removeUnusedVersions();
				VersionedSearchMetaData metaData = new VersionedSearchMetaData(extendedMetaDataJson);
				versionToParsedMetaData.put(extendedMetaDataVersion, metaData);
			}
		}

		SortUtils.reset(tenantId);
		updateLastModifiedExtendedMetadataTime(tenantId);
		removeUnusedVersions();
	}

	private void deleteExtendedData(String tenantId) {
		updateExtendedData(tenantId, true);
	}

	// this only removes parsed/versioned metadata and not the actual cached metadata
	private void removeUnusedVersions() {
		// NO_VERSION is added so the placeholder entry always survives pruning.
		Set<String> usedVersions = extendedDataCache.getExtendedMetaDataVersions();
		usedVersions.add(ExtendedDataCache.NO_VERSION);

		Set<String> parsedVersions = versionToParsedMetaData.keySet();
		Set<String> unusedVersions = Sets.difference(parsedVersions, usedVersions);

		// remove unused versions
		unusedVersions.forEach(version -> versionToParsedMetaData.remove(version));
	}

	private boolean versionLoaded(String extendedDataVersion) {
		return versionToParsedMetaData.containsKey(extendedDataVersion);
	}

	/**
	 * Returns a copy taken after pruning, without the NO_VERSION placeholder, so callers see only
	 * versions backed by real JSON.
	 */
	public Set<String> getParsedVersions() {
		removeUnusedVersions();
		final Set<String> parsedVersions = Sets.newHashSet(versionToParsedMetaData.keySet());
		parsedVersions.remove(ExtendedDataCache.NO_VERSION);
		return parsedVersions;
	}

	/**
	 * The file is recorded as the last one only after it parses; IO errors and any other Throwable
	 * are both wrapped in MetaDataException.
	 */
	private JSONObject loadExtendedMetaData(File metaDataFile) throws MetaDataException {
		try {
			final JSONObject extendedMetaDataJson = parseExtendedMetaData(metaDataFile);
        	logger.info("Read metadata file: " + metaDataFile.getAbsolutePath());
        	lastExtendedMetaDataFile = metaDataFile;
        	return extendedMetaDataJson;
        } catch (IOException e) {
            throw new MetaDataException(e.getMessage(), e);
        } catch (Throwable t) {
        	String message = "Unexpected error: " + t.getMessage();
            logger.error(message, t);
            throw new MetaDataException(message, t);
        } 
	}
	
	public static JSONObject parseExtendedMetaData(File metaDataFile) throws IOException {
		return VersionedSearchMetaData.parseExtendedMetaData(metaDataFile);
	}

	/**
	 * Wraps the string in a StringReader and uses the Reader overload.
	 */
	private static JSONObject parseExtendedMetaData(String metaData) throws IOException {
		return parseExtendedMetaData(new StringReader(metaData));
	}

	public static JSONObject parseExtendedMetaData(InputStream metaDataInput) throws IOException {
		return VersionedSearchMetaData.parseExtendedMetaData(metaDataInput);
	}

	public static JSONObject parseExtendedMetaData(Reader metaDataInput) throws IOException {
		return VersionedSearchMetaData.parseExtendedMetaData(metaDataInput);
	}

	/**
	 * Adapts the listener into the cache's listener type through a method reference, because both
	 * callbacks take a tenant id, JSON and action.
	 */
	public void registerListener(SearchMetaDataRegistryUpdateListener listener) {
		final ReplicatedCache.CacheUpdateListener<String, JSONObject> cacheUpdateListener = listener::callback;
		registeredListeners.put(listener.hashCode(), cacheUpdateListener);
		extendedDataCache.registerListener(cacheUpdateListener);
	}

	public void removeListener(SearchMetaDataRegistryUpdateListener listener) {
		final ReplicatedCache.CacheUpdateListener<String, JSONObject> cacheUpdateListener =
				registeredListeners.remove(listener.hashCode());
		if (cacheUpdateListener != null) {
			extendedDataCache.removeListener(cacheUpdateListener);
		}
	}

	public Long getLastModifiedAnnotationTime() {
		String tenantId = CurrentTenant.getConfiguredTenant();
		return getLastModifiedAnnotationTime(tenantId);
	}
	
	/**
	 * A null tenant, or one never stamped, gives null.
	 */
	public Long getLastModifiedAnnotationTime(String tenantId) {
		if (tenantId != null) {
			return tenantToLastModifiedTimes.get(tenantId + "annotation");
		}
		
		return null;
	}
	
	public void updateLastModifiedAnnotationTime() {
		String tenantId = CurrentTenant.getConfiguredTenant();
		updateLastModifiedAnnotationTime(tenantId);
	}

	/**
	 * With replication the state is published through the Kafka cache, otherwise it is stored only
	 * in this process. The local map is updated at once in both cases, so reads here never wait
	 * for the event to return.
	 */
	public void updateLastModifiedAnnotationTime(String tenantId) {
		if (tenantId != null) {
			long timestamp = System.currentTimeMillis();
			if (isReplicatedCacheEnabled) {
				this.put(tenantId, new SearchMetaDataRegistryState(tenantId, timestamp));
			} else {
				putInternal(tenantId, new SearchMetaDataRegistryState(tenantId, timestamp));
			}
			updateLocalLastModifiedAnnotationTime(tenantId, timestamp);
		}
	}
	
	private void updateLocalLastModifiedAnnotationTime(String tenantId, long timestamp) {
		tenantToLastModifiedTimes.put(tenantId + "annotation", timestamp);
	}

	public void updateLastModifiedExtendedMetadataTime() {
		String tenantId = CurrentTenant.getConfiguredTenant();
		updateLastModifiedExtendedMetadataTime(tenantId);
	}
	
	public void updateLastModifiedExtendedMetadataTime(String tenantId) {
		if (tenantId != null) {
			tenantToLastModifiedTimes.put(tenantId + "extendedData", System.currentTimeMillis());
		}
	}
	
	public Long getLastModifiedExtendedMetadataTime() {
		String tenantId = CurrentTenant.getConfiguredTenant();
		return getLastModifiedExtendedMetadataTime(tenantId);
	}
	
	public Long getLastModifiedExtendedMetadataTime(String tenantId) {
		if (tenantId != null) {
			return tenantToLastModifiedTimes.get(tenantId + "extendedData");
		}
		
		return null;
	}

	public boolean isWebUiMetadataUpdated(Long clientModifiedTime) {
		String tenantId = CurrentTenant.getConfiguredTenant();
		return isWebUiMetadataUpdated(tenantId, clientModifiedTime);
	}

	/**
	 * True only when the server time is strictly later; for example, server time 1500 and client
	 * time 1000 gives true, and equal times give false. No server time at all also gives false.
	 */
	public boolean isWebUiMetadataUpdated(String tenantId, Long clientModifiedTime) {
		Long webUiLastModifiedTime = getWebUiLastModifiedTime(tenantId);
		return webUiLastModifiedTime != null ? webUiLastModifiedTime.compareTo(clientModifiedTime) > 0 : false;
	}
	
	public Long getWebUiLastModifiedTime() {
		String tenantId = CurrentTenant.getConfiguredTenant();
		return getWebUiLastModifiedTime(tenantId);
	}
	
	/**
	 * Returns the later of the two timestamps, or whichever one exists. For example, annotation
	 * 1000 and extended 2000 gives 2000.
	 */
	public Long getWebUiLastModifiedTime(String tenantId) {
		Long lastModifiedAnnotationTime = getLastModifiedAnnotationTime(tenantId);
		Long lastModifiedExtendedMetadataTime = getLastModifiedExtendedMetadataTime(tenantId);
		
		if(lastModifiedAnnotationTime == null) {
			return lastModifiedExtendedMetadataTime;
		}
		if (lastModifiedExtendedMetadataTime == null) {
			return lastModifiedAnnotationTime;
		}
		
		return lastModifiedAnnotationTime < lastModifiedExtendedMetadataTime ? lastModifiedExtendedMetadataTime : lastModifiedAnnotationTime;
	}

	protected Topic getCacheTopic() {
		return TOPIC;
	}

	/**
	 * Events are deleted rather than compacted, after 3600000 ms, which is one hour.
	 */
	protected Map<String, String> getCacheTopicConfig() {
		Map<String, String> topicConfig = Maps.newHashMap();
		topicConfig.put("cleanup.policy", "delete");
		topicConfig.put("retention.ms", "3600000");
		return topicConfig;
	}

	protected Class<SearchMetaDataRegistryStateEvent> getEventClass() {
		return SearchMetaDataRegistryStateEvent.class;
	}

	@Override
	public String toString() {
		final StringBuilder message = new StringBuilder("SearchMetaDataRegistry{");
		for (SearchMetaDataRegistryState oneState : asMap().values()) {
			message.append("\n ").append(oneState);
		}
		message.append("}");
		return message.toString();
	}
	
	@Override
	protected void preProcessUpdateEvent(SearchMetaDataRegistryStateEvent event, String key) {
		if (event != null) {
			updateLocalLastModifiedAnnotationTime(event.getTenantId(), System.currentTimeMillis());
		}
	}

	/**
	 * "latest" makes a new consumer start at the end of the topic, so it sees only events
	 * published after it joins.
	 */
	protected Map<String, String> getCacheKafkaConsumerConfig() {
		Map<String, String> config = Maps.newHashMap();
		config.put("auto.offset.reset","latest");

		return config;
	}

	@Override
	public void init(boolean notifyDuringInitialization) throws Exception {
		super.init(notifyDuringInitialization);
		markInitialized();
	}

	/**
	 * With the cache enabled the write goes through the cache's put; otherwise it stays local to
	 * this process.
	 */
	private void putInExtendedCache(String tenantId, JSONObject data) {
		if (isExtendedMetaDataCacheEnabled) {
			extendedDataCache.put(tenantId, data);
		} else {
			extendedDataCache.putLocal(tenantId, data);
		}
	}

	/**
	 * Same parameters as the cache's update listener, so registerListener can adapt it with a
	 * method reference.
	 */
	public static interface SearchMetaDataRegistryUpdateListener {

		void callback(String tenantId, JSONObject extendedData, EventAction action);
	}
}
