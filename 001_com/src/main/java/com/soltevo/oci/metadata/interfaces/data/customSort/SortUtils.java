/*
 * Caches, for each tenant and object type, a map from every search metadata name to the index
 * field used for sorting, and the collection of metadata that is custom sorted. Both caches are
 * filled together by load, which reads SearchMetaDataRegistry the first time either public getter
 * misses. Misses are handled with double-checked locking on the class, so a tenant and type pair
 * is loaded once until reset clears it. The outer per-tenant maps are created lazily as
 * ConcurrentHashMaps, the per-type maps are synchronized EnumMaps, and the cached values are
 * unmodifiable views.
 */
package com.soltevo.oci.metadata.interfaces.data.customSort;

import com.soltevo.oci.core.interfaces.MetaDataObjectType;
import com.soltevo.oci.metadata.interfaces.SearchMetaDataRegistry;
import com.soltevo.oci.metadata.interfaces.data.SearchMetaData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class SortUtils {

    /**
     * Tenant id, then object type, then metadata name to sort field name; volatile so the map
     * created under the lock in getSortFieldMap is seen fully built by threads that skip the lock.
     */
    private static volatile Map<String, Map<MetaDataObjectType, Map<String, String>>> tenantIdToTypeToSearchMetaDataToSortFieldName;
    private static volatile Map<String, Map<MetaDataObjectType, Collection<SearchMetaData>>> tenantIdToTypeToCustomSortAttrs;

    /**
     * Drops every tenant's entries; the per-tenant maps are recreated on demand, so the next
     * getter call reloads from the registry.
     */
    public static void reset() {
        getSortFieldMap().clear();
        getSortAttrsCollection().clear();
    }

    /**
     * Empties this tenant's per-type maps but keeps them registered, creating them first if the
     * tenant was never seen, so later lookups for the tenant reload.
     */
    public static void reset(String tenantId) {
        getTypeToSearchMetaDataToSortFieldName(tenantId).clear();
        getTypeToCustomSortAttrs(tenantId).clear();
    }

    /**
     * computeIfAbsent on the ConcurrentHashMap creates at most one per-type map per tenant even
     * when threads race.
     */
    private static Map<MetaDataObjectType, Map<String, String>> getTypeToSearchMetaDataToSortFieldName(String tenantId) {
        return getSortFieldMap().computeIfAbsent(tenantId,
                k -> Collections.synchronizedMap(new EnumMap<>(MetaDataObjectType.class)));
    }

    private static Map<MetaDataObjectType, Collection<SearchMetaData>> getTypeToCustomSortAttrs(String tenantId) {
        return getSortAttrsCollection().computeIfAbsent(tenantId,
                k -> Collections.synchronizedMap(new EnumMap<>(MetaDataObjectType.class)));
    }

    /**
     * Walks the registry entries for the tenant and type once, filling both caches in one pass,
     * and returns the pair so the caller can use its half without a second lookup. When two
     * entries share a name, the later one's sort field wins. An empty registry result is cached as
     * empty, so it is not retried until reset.
     */
    private static ImmutablePair<Map<String, String>, Collection<SearchMetaData>> load(String tenantId,
            MetaDataObjectType metaDataObjectType) {
        Map<String, String> searchMetaDataToSortFieldName = new HashMap<>();
        List<SearchMetaData> customSortAttrs = new ArrayList<>();
        for (SearchMetaData searchMetaData : SearchMetaDataRegistry.getInstance().get(tenantId,
                metaDataObjectType)) {
            searchMetaDataToSortFieldName.put(searchMetaData.getName(), figureOutFieldNameForSorting(searchMetaData));

            if (searchMetaData.isCustomSorted()) {
                customSortAttrs.add(searchMetaData);
            }
        }
        // The unmodifiable wrappers stop callers from changing the shared cached content.
        Map<String, String> immutableMetadataSortField = Collections.unmodifiableMap(searchMetaDataToSortFieldName);
        SortUtils.getTypeToSearchMetaDataToSortFieldName(tenantId).put(metaDataObjectType, immutableMetadataSortField);
        Collection<SearchMetaData> immutableCustomSortAttrs = Collections.unmodifiableCollection(customSortAttrs);
        SortUtils.getTypeToCustomSortAttrs(tenantId).put(metaDataObjectType, immutableCustomSortAttrs);
        return ImmutablePair.of(immutableMetadataSortField, immutableCustomSortAttrs);
    }

    /**
     * Priority is custom sort field first, then performance metadata sorted by its plain name,
     * then textual metadata sorted on its keyword sub-field, then the indexed field itself; for
     * example, a custom sorted entry with indexed name "capacity" sorts on "capacity_sort" even if
     * it is also textual.
     */
    private static String figureOutFieldNameForSorting(SearchMetaData searchMetaData) {
        String customSortedFieldName = getIndexedFieldNameForCustomSorting(searchMetaData);
        if (customSortedFieldName != null) {
            return customSortedFieldName;
        } else if (searchMetaData.isPerformance()) {
            return searchMetaData.getName();
        } else if (searchMetaData.isTextual()) {
            /**
             * Textual fields are sorted on their {@code .keyword} sub-field.
             */
            return searchMetaData.getIndexedFieldName() + ".keyword";
        } else {
            return searchMetaData.getIndexedFieldName();
        }
    }

    /**
     * Returns null for metadata that is not custom sorted; figureOutFieldNameForSorting relies on
     * that null to move on to its other cases.
     */
    public static String getIndexedFieldNameForCustomSorting(SearchMetaData searchMetaData) {
        if (searchMetaData.isCustomSorted()) {
            return searchMetaData.getIndexedFieldName() + "_sort";
        } else {
            return null;
        }
    }

    /**
     * The first read takes no lock; on a miss, the second read under the class lock stops two
     * threads from both loading, and load fills the custom-sort cache at the same time.
     */
    public static Map<String, String> getFieldNameToSortFieldName(String tenantId,
            MetaDataObjectType metaDataObjectType) {
        Map<MetaDataObjectType, Map<String, String>> sortFieldMapByTenant = getTypeToSearchMetaDataToSortFieldName(
                tenantId);
        Map<String, String> sortFieldMap = sortFieldMapByTenant.get(metaDataObjectType);
        if (sortFieldMap == null) {
            synchronized (SortUtils.class) {
                sortFieldMap = sortFieldMapByTenant.get(metaDataObjectType);
                if (sortFieldMap == null) {
                    sortFieldMap = load(tenantId, metaDataObjectType).getLeft();
                }
            }
        }
        return sortFieldMap;
    }

    /**
     * Works like getFieldNameToSortFieldName but returns the custom-sorted half of the pair that
     * load builds.
     */
    public static Collection<SearchMetaData> getMetaDataWithCustomSorting(String tenantId,
            MetaDataObjectType metaDataObjectType) {
        Map<MetaDataObjectType, Collection<SearchMetaData>> customSortAttrMapByTenant = getTypeToCustomSortAttrs(
                tenantId);
        Collection<SearchMetaData> customSortAttrMap = customSortAttrMapByTenant.get(metaDataObjectType);
        if (customSortAttrMap == null) {
            synchronized (SortUtils.class) {
                customSortAttrMap = customSortAttrMapByTenant.get(metaDataObjectType);
                if (customSortAttrMap == null) {
                    customSortAttrMap = load(tenantId, metaDataObjectType).getRight();
                }
            }
        }
        return customSortAttrMap;
    }

    /**
     * Creates the map lazily with a second check inside the lock, so only one instance is ever
     * published.
     */
    private static Map<String, Map<MetaDataObjectType, Map<String, String>>> getSortFieldMap() {
        if (tenantIdToTypeToSearchMetaDataToSortFieldName == null) {
            synchronized (SortUtils.class) {
                if (tenantIdToTypeToSearchMetaDataToSortFieldName == null) {
                    tenantIdToTypeToSearchMetaDataToSortFieldName = new ConcurrentHashMap<>();
                }
            }
        }
        return tenantIdToTypeToSearchMetaDataToSortFieldName;
    }

    private static Map<String, Map<MetaDataObjectType, Collection<SearchMetaData>>> getSortAttrsCollection() {
        if (tenantIdToTypeToCustomSortAttrs == null) {
            synchronized (SortUtils.class) {
                if (tenantIdToTypeToCustomSortAttrs == null) {
                    tenantIdToTypeToCustomSortAttrs = new ConcurrentHashMap<>();
                }
            }
        }
        return tenantIdToTypeToCustomSortAttrs;
    }
}
