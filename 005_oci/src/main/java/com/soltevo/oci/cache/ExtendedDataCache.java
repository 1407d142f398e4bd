package com.soltevo.oci.cache;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.soltevo.oci.cache.client.ExtendedDataClient;
import com.soltevo.oci.events.Topic;
import com.soltevo.oci.events.types.ExtendedDataEvent;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

/**
 * Cache for ci_hub extended meta data.
 * 
 * As used by this cache, the meta data is a set of JSON-based meta data associated with each tenant ID. While all tenants
 * likely have the same schema for the meta data, the values in for the fields for each tenant can vary. Therefore THIS
 * CACHE DOES NOT USE A SINGLE META DATA DOCUMENT KEYED BY TENANT ID!!! Rather, each instance indexes multiple versions 
 * of the meta data for the various permutations of the data over time and tracks which tenants use which version.
 * Therefore multiple tenant IDs can map to, ie use, the same version of the meta data JSON. To prevent memory
 * bloat the local instance will delete versions as soon as they have no more tenants associated with them.
 * 
 */
public class ExtendedDataCache extends AbstractKafkaReadThroughCache<JSONObject, ExtendedDataEvent> {
	
	private static Logger logger = Logger.getLogger(ExtendedDataCache.class);
	
	/**
	 * Used when the JSON is null, lacks "version", or its version cannot be read.
	 * removeUnusedVersions never drops it.
	 */
	public static String NO_VERSION = "NONE";	//Default version used if the meta data is empty or does not have a version
	
	/** Tracks which tenant IDs use which version of the extended data */
	private volatile Map<String, String> tenantToVersion = new ConcurrentHashMap<>();		

	@Override
	protected Topic getCacheTopic() {
		return Topic.CACHE_EXTENDED_DATA;
	}
	
	@Override
	protected Map<String, String> getCacheTopicConfig() {
		Map<String, String> topicConfig = Maps.newHashMap();
		
		// Delete rather than compact: old events are dropped by age only. 3600000 ms is 60 × 60 ×
		// 1000, one hour.
		topicConfig.put("cleanup.policy", "delete");
		
		//Keep events for one hour
		topicConfig.put("retention.ms", "3600000");
	
		return topicConfig;
	}

	@Override
	protected Class<ExtendedDataEvent> getEventClass() {
		return ExtendedDataEvent.class;
	}
	
	@Override
	public void invalidateLocal(String tenantId) {
		//Drop the tenant's version mapping and any versions no longer in use
		this.tenantToVersion.remove(tenantId);
		this.removeUnusedVersions();
	}
	
	@Override
	protected boolean containsKey(String key) {
		// Tests tenant IDs, not the version keys held in the base store.
		return this.tenantToVersion.containsKey(key);
	}
	
	@Override
	public synchronized void putLocal(String tenantId, JSONObject value) {
		//This method first gets the version, which is the main key used by this cache in the base cache.
		//For each unique tenant ID we need to store the version along with mapping the version to the tenantID.
		//Thus we use the version value as the key in the base cache so as to prevent duplication of data for tenants that use the same meta data.
		
		String extendedMetaDataVersion = NO_VERSION;
		if(value != null) {
			try {
				// A non-string "version" throws here, and the catch below leaves NO_VERSION.
				extendedMetaDataVersion = getExtendedMetaDataVersion(value);
			}
			catch(Throwable e) {
				logger.warn("Failed to find the version from extended metadata from JSON", e);
			}	
		}
		
		// Null only when the JSON maps "version" to null.
		if(extendedMetaDataVersion != null) {
			//Map the tenant ID to the extended meta data version
			this.tenantToVersion.put(tenantId, extendedMetaDataVersion);
			
			// The base store is keyed by version. A later tenant with the same version overwrites
			// this shared entry with its own JSON.
			super.putLocal(extendedMetaDataVersion, value);
			
			//If this instance was the last of the tenants to use a specific version of the extended data then...
			this.removeUnusedVersions();
		}
		else {
			//Something went wrong with the extended meta data value so remove it
			this.tenantToVersion.remove(tenantId);
			super.invalidateLocal(tenantId);
		}
	}
	
	@Override
	public JSONObject get(String key) {
		JSONObject value = null;
		
		//First check if we even have a version mapped to the given tenant ID. This is just to cover the corner case
		//if everything else of the meta data exists for a tenant ID but the version does not. Causes double lookup!!!
		String version = this.tenantToVersion.get(key);
		if(version == null) {
			// The result is ignored. Only the tenant-to-version mapping that this call may leave
			// behind is used.
			super.get(key);
			version = this.tenantToVersion.get(key);
		}
		
		//Find the extended data for the version of the extended meta data the given tenant ID is using
		if(version != null) {
			value = this.getLocal(version);
		}
		
		return value;
	}
	
	@Override
	public Future<JSONObject> getAsynch(String key) {
		//Hack to lookup the cached value so no need to call the source of truth on first access
		String version = this.tenantToVersion.get(key);
		
		//The value might not have been cached yet
		if(version == null) {
			// The parent's task calls this class's get, so the Future still resolves the value
			// through the tenant's version.
			return super.getAsynch(key);
		}
		
		return new ImmediateFuture(this.getLocal(version));
	}
	
	@Override
	public long size() {
		// Counts tenants. cachedVersionCount counts stored versions.
		return this.tenantToVersion.size();
	}

	public long cachedVersionCount() {
		return super.size();
	}
	
	@Override
	public ConcurrentMap<String, JSONObject> asMap() {
		//Maps each tenant ID to the meta data of the version it uses
		ConcurrentMap<String, JSONObject> copy = Maps.newConcurrentMap();
		for(String oneTenantId : this.tenantToVersion.keySet()) {
			copy.put(oneTenantId, this.getLocal(this.tenantToVersion.get(oneTenantId)));
		}
		return copy;
	}
	
	@Override
	public JSONObject getFromSource(String tenantId) throws Exception {
		// A new client is created on every call.
		return new ExtendedDataClient().getMetadataJson(tenantId);
	}
	
	/**
	 * Get and return the version from the given Ci-hub extended meta data.
	 * 
	 * @param extendedMetaDataJson The JSON meta data.
	 * @return the version of the extended meta data.
	 */
	public static String getExtendedMetaDataVersion(final JSONObject extendedMetaDataJson) {
		// Example: {"version":"2"} gives "2", and {} gives "NONE".
		return (extendedMetaDataJson != null && extendedMetaDataJson.containsKey("version")) ? (String) extendedMetaDataJson.get("version") : NO_VERSION;
	}
	
	/**
	 * Removes old versions of the extended meta data when they are no longer used by any tenants.
	 */
	private synchronized void removeUnusedVersions() {
		//Delete the stale extended metadata versions that have no associated tenants
		Set<String> usedVersions = Sets.newHashSet(this.tenantToVersion.values());
		usedVersions.add(NO_VERSION);
		Map<String, JSONObject> versionToMetaData = super.asMap();
		Set<String> parsedVersions = versionToMetaData.keySet();
		Set<String> unusedVersions = Sets.difference(parsedVersions, usedVersions);
		// Only base-store entries whose key no tenant maps to are dropped.
		unusedVersions.forEach(unusedVersion -> super.invalidateLocal(unusedVersion));
	}

	/**
	 * Get the version of the extended meta data for the given tenant.
	 * @param tenantId Tenant ID to check for.
	 * @return Version of the extended meta data for the given tenant or NO_VERSION if the tenant has no version.
	 */
	public String getExtendedMetaDataVersion(String tenantId) {
		String tenantVersion = this.tenantToVersion.get(tenantId);
		return tenantVersion != null ? tenantVersion : NO_VERSION;
	}

	/**
	 * Get the set of versions in the cache.
	 * @return set of versions currently in the cache
	 */
	public Set<String> getExtendedMetaDataVersions() {
		// Versions in use by tenants, as a new set. Stored versions that no tenant uses are not
		// included.
		return new HashSet<String>(tenantToVersion.values());
	}
	
}
