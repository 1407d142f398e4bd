/*
 * Builds a per-object-type lookup of search attribute metadata. It merges the built-in
 * SearchMetaDataObjects entries with attributes and counters read from an optional
 * extended-metadata JSON object. The constructor copies the built-in entries, appends the
 * JSON-derived ones (counters recursively, with nested counters named under their parent), then
 * indexes everything in a MetaDataTable and precomputes global, inventory, extended-inventory and
 * performance lists per type. If JSON processing throws, a warning is logged and entries added
 * before the failure stay in the merged collection. The static parseExtendedMetaData overloads
 * turn a file, stream or reader into the JSONObject the constructor takes.
 */
package com.soltevo.oci.metadata.interfaces;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.soltevo.oci.core.interfaces.MetaDataObjectType;
import com.soltevo.oci.metadata.interfaces.data.DisplayMetaData;
import com.soltevo.oci.metadata.interfaces.data.SearchMetaData;
import com.soltevo.oci.metadata.interfaces.data.SearchMetaDataObjects;
import com.soltevo.oci.metadata.interfaces.data.Type;
import com.soltevo.oci.metadata.interfaces.data.enums.AggregateType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class VersionedSearchMetaData {

  private static Logger logger = LogManager.getLogger(SearchMetaDataRegistry.class);
  /**
   * Version reported when no extended JSON is given or its version could not be read; a JSON
   * without a "version" key yields null instead of this value.
   */
  public static String NO_VERSION = "NONE";
  
  /**
   * Joins name segments with dots and drops null segments, so a counter with no "name" key gets
   * only its prefix, e.g. join("performance", null) gives "performance".
   */
  private static final Joiner NAME_JOINER = Joiner.on('.').skipNulls();

  /**
   * Assigned once by loadSearchTable at the end of the constructor, so every lookup method below
   * can rely on it being set.
   */
  private MetaDataTable<SearchMetaData> searchTable = null;
  /**
   * Per-type lists precomputed from searchTable; the getters return null for a type that has no
   * entries in the table, because EnumMap.get has no default.
   */
  private Map<MetaDataObjectType, Collection<SearchMetaData>> typeToGlobalSearchAttrs = null;
  private Map<MetaDataObjectType, Collection<SearchMetaData>> typeToInventorySearchAttrs = null;
  private Map<MetaDataObjectType, Collection<SearchMetaData>> typeToExtendedInventorySearchAttrs = null;
  private Map<MetaDataObjectType, Collection<SearchMetaData>> typeToPerformanceSearchAttrs = null;

  private String extendedMetaDataVersion = NO_VERSION;
  
  public VersionedSearchMetaData(JSONObject extendedMetaDataJson) {
    // Copies the built-in entries so extended entries are appended to this list rather than to the
    // collection SearchMetaDataObjects returns.
    Collection<SearchMetaData> searchMetaDataCollection = new ArrayList<>(SearchMetaDataObjects.getSearchMetaData());
    if (extendedMetaDataJson != null) {
      try {
        extendedMetaDataVersion = getExtendedMetaDataVersion(extendedMetaDataJson);
        processExtendedMetaDataJson(extendedMetaDataJson, searchMetaDataCollection);
      } catch (final Throwable t) {
        logger.warn("Failed to load extended metadata from JSON", t);
      }
    }
    // Runs on both paths, so the object is usable even when the extended JSON was rejected.
    loadSearchTable(extendedMetaDataVersion, searchMetaDataCollection);
  }

  public String getExtendedMetaDataVersion() {
    return extendedMetaDataVersion;
  }
  
  /**
   * Returns null when the JSON has no "version" key and throws ClassCastException if the value is
   * not a string.
   */
  public static String getExtendedMetaDataVersion(JSONObject extendedMetaDataJson) {
    return (String) extendedMetaDataJson.get("version");
  }
  
  /**
   * Appends one SearchMetaData per entry in each object type's "attributes" list and one per
   * counter, recursively, in its "counters" list. Keys of "objectTypes" must be MetaDataObjectType
   * constant names, otherwise valueOf throws IllegalArgumentException. A missing "objectTypes",
   * "attributes" or "counters" key ends in NullPointerException.
   */
  @SuppressWarnings({"rawtypes", "unchecked"})
  static void processExtendedMetaDataJson(final JSONObject extendedMetaDataJson, final Collection<SearchMetaData> searchMetaDataCollection) throws MetaDataException {
    final Map objectTypesJson = (Map) extendedMetaDataJson.get("objectTypes");

    for (final Object objectType : objectTypesJson.keySet()) {
      final String objectTypeString = objectType.toString();
      final MetaDataObjectType metaDataObjectType = MetaDataObjectType.valueOf(objectTypeString);

      final Object metaDataObjectTypeContentObject = objectTypesJson.get(objectTypeString);

      // A non-map value such as an array is skipped with an error log instead of aborting the
      // load; a null value would throw NullPointerException on getClass.
      if (Map.class.isAssignableFrom(metaDataObjectTypeContentObject.getClass())) {
        final Map<String, Object> metadataObjectTypeContent = (Map<String, Object>) metaDataObjectTypeContentObject;

        final List<Map<String, Object>> attributes = (List<Map<String, Object>>) metadataObjectTypeContent.get("attributes");
        
        for (final Map<String, Object> oneAttributeMetaData: attributes) {
          final String name = (String) oneAttributeMetaData.get("name");
          
          // Rejects an attribute whose type and name match any entry already collected, built-in
          // or added earlier from this same JSON, so duplicates inside the JSON fail too; each
          // check scans the whole collection.
          SearchMetaData altSearchMetaData = searchMetaDataCollection.stream().filter(sm -> 
                (sm.getObjectType() == metaDataObjectType) && sm.getName().equals(name)).findFirst().orElse(null);

          if (altSearchMetaData != null) {
            throw new MetaDataException("Extended data defines conflicting object type: " + metaDataObjectType.name() + ", attribute: " + name);
          }

          final String displayName = (String) oneAttributeMetaData.get("displayName");
          final Boolean isGroupable = (Boolean) oneAttributeMetaData.get("isGroupable");
          final Boolean isAdvanced = (Boolean) oneAttributeMetaData.get("isAdvanced");
          final Boolean isSynthetic = (Boolean) oneAttributeMetaData.get("isSynthetic");
          final Boolean isList = (Boolean) oneAttributeMetaData.get("isList");
          final String restApiSince = (String) oneAttributeMetaData.get("restApiSince");
          // "type" is required: a missing value passes null to valueOf, which throws
          // NullPointerException.
          final Type type = Type.valueOf((String) oneAttributeMetaData.get("type"));
          // Attributes default to no group-by aggregation, whereas counters default to their time
          // aggregation.
          final AggregateType groupByAggType = oneAttributeMetaData.get("groupByAggregation") != null 
                  ? AggregateType.valueOf((String) oneAttributeMetaData.get("groupByAggregation"))
                  : AggregateType.NONE;
          // The index field name defaults to the attribute name, e.g. {"name":"size"} is indexed
          // as "size" unless "indexedFieldName" is present; a present key with a null value sets
          // null.
          String indexedFieldName = name;
          if (oneAttributeMetaData.containsKey("indexedFieldName")) {
            indexedFieldName = (String) oneAttributeMetaData.get("indexedFieldName");
          }
          
          // Extended attributes always carry no unit, unlike counters.
          final DisplayMetaData displayMetaData = new DisplayMetaData(displayName, Unit.NONE);
          final SearchMetaData searchMetaData = new SearchMetaData(metaDataObjectType, name, type, restApiSince, displayMetaData, name, isAdvanced, false);
          searchMetaData.setGroupable(isGroupable);
          // Synthetic is only changed when the key is present, so otherwise the constructor's
          // default stands.
          if (isSynthetic != null) {
            searchMetaData.setSynthetic(isSynthetic);
          }
          // Only an explicit true marks the attribute as a list; false or an absent key leave it
          // unchanged.
          if (Boolean.TRUE.equals(isList)) {
            searchMetaData.setIsList();
          }
          // This flag is what loadSearchTable uses to fill the extended-inventory lists.
          searchMetaData.setExtended(true);
          searchMetaData.setGroupByAggregateType(groupByAggType);
          searchMetaData.setIndexedFieldName(indexedFieldName);
          searchMetaDataCollection.add(searchMetaData);
        }

        // Top-level counters get no parent, so their names are placed under the "performance"
        // prefix.
        final ArrayList<Object> counters = (ArrayList<Object>) metadataObjectTypeContent.get("counters");

        for (final Object counter: counters) {
          processCounter(searchMetaDataCollection, metaDataObjectType, (Map)counter, null);
        }

      } else {
        logger.error("Entry in extended metadata file contains something other than map");
      }
    }
  }

  /**
   * Builds one DOUBLE SearchMetaData for a counter, recurses into its "nestedCounters" with itself
   * as parent, then appends it, so nested counters enter the collection before their parent. Names
   * are dotted paths: counter "cpu" becomes "performance.cpu", and a nested "user" under it
   * becomes "performance.cpu.user".
   */
  @SuppressWarnings({"rawtypes", "unchecked"})
  private static void processCounter(final Collection<SearchMetaData> searchMetaDataCollection,
          MetaDataObjectType metaDataObjectType, final Map counterJson, final SearchMetaData parent) throws MetaDataException {
    final String name;
    if (parent == null) {
      name = NAME_JOINER.join("performance", counterJson.get("name"));
    } else {
      name = NAME_JOINER.join(parent.getName(), counterJson.get("name"));
    }
    
    // Conflict check against every entry already collected, including earlier counters and their
    // nested counters.
    SearchMetaData altSearchMetaData = searchMetaDataCollection.stream().filter(sm ->
          (sm.getObjectType() == metaDataObjectType) && sm.getName().equals(name)).findFirst().orElse(null);

    if (altSearchMetaData != null) {
      throw new MetaDataException("Extended data defines conflicting object type: " + metaDataObjectType.name() + ", counter: " + name);
    }

    final String displayName = (String) counterJson.get("displayName");
    // Unit falls back to the parent's unit and, for a top-level counter, to NONE; an unknown unit
    // name makes valueOf throw.
    final Unit unit = counterJson.get("unit") != null ? Unit.valueOf((String) counterJson.get("unit")) :
            parent != null ? parent.getDisplayMetaData().unit() : Unit.NONE;
    final AggregateType timeAggregation = counterJson.get("timeAggregation") != null ? AggregateType.valueOf((String) counterJson.get("timeAggregation")) : 
            parent != null ? parent.getTimeseriesAggregateType() : AggregateType.NONE;
    // Group-by aggregation falls back to the parent's value, but at top level to this counter's
    // own time aggregation, so a counter giving only "timeAggregation" gets the same value for
    // both.
    final AggregateType groupByAggregation = counterJson.get("groupByAggregation") != null ? AggregateType.valueOf((String) counterJson.get("groupByAggregation")) : 
            parent != null ? parent.getGroupByAggregateType() : timeAggregation;
    // Counters appear in expert view unless the JSON sets this key to false.
    final boolean displayInExpertView = counterJson.get("displayInExpertView") != null ? (Boolean) counterJson.get("displayInExpertView") : true;
    final String restApiSince = (String) counterJson.get("restApiSince");
    
    final DisplayMetaData displayMetaData = new DisplayMetaData(displayName, unit);
    final SearchMetaData searchMetaData = new SearchMetaData(metaDataObjectType, name, Type.DOUBLE, restApiSince, 
            displayMetaData, name, false, true, timeAggregation);
    searchMetaData.setExtended(true);
    searchMetaData.setDisplayInExpertView(displayInExpertView);
    searchMetaData.setGroupByAggregateType(groupByAggregation);    
    // Any JSON number is accepted here (json-simple yields Long or Double); intValue truncates a
    // fractional value, and the index is set only when the key is present.
    final Number metricIdx = (Number) counterJson.get("metricIdx");
    if (metricIdx != null) {
      searchMetaData.setMetricIdx(metricIdx.intValue());
    }
    
    // Recursion runs after unit, time and group-by aggregation are set, because the children
    // inherit those values from this object through the fallbacks above.
    final ArrayList<Object> nestedCounters = (ArrayList<Object>) counterJson.get("nestedCounters");

    if (nestedCounters != null) {
      for (final Object nestedCounter: nestedCounters) {
        processCounter(searchMetaDataCollection, metaDataObjectType, (Map)nestedCounter, searchMetaData);
      }
    }

    // Links both ways, so a nested counter can reach its parent and the parent can list its nested
    // counters.
    if (parent != null) {
      searchMetaData.setParentSearchMetaData(parent);
      parent.addNestedSearchMetaData(searchMetaData);
    }

    searchMetaDataCollection.add(searchMetaData);
  }
  
  /**
   * Indexes the merged collection, then splits each object type's entries into four immutable
   * lists: global-search entries, all non-performance entries (inventory), the extended subset of
   * those, and performance entries other than "sampleTime". An entry can appear both in the global
   * list and in one of the others.
   */
  private void loadSearchTable(String extendedMetaDataVersion, Collection<SearchMetaData> searchMetaDataCollection) {
    searchTable = new MetaDataTable<>(searchMetaDataCollection);

    typeToGlobalSearchAttrs = new EnumMap<>(MetaDataObjectType.class);
    typeToInventorySearchAttrs = new EnumMap<>(MetaDataObjectType.class);
    typeToExtendedInventorySearchAttrs = new EnumMap<>(MetaDataObjectType.class);
    typeToPerformanceSearchAttrs = new EnumMap<>(MetaDataObjectType.class);

    for (MetaDataObjectType objectType : searchTable.getAllObjectTypes()) {
      final ImmutableList.Builder<SearchMetaData> globalSearchAttrs = ImmutableList.builder();
      final ImmutableList.Builder<SearchMetaData> invSearchAttrs = ImmutableList.builder();
      final ImmutableList.Builder<SearchMetaData> extendedInvSearchAttrs = ImmutableList.builder();
      final ImmutableList.Builder<SearchMetaData> perfSearchAttrs = ImmutableList.builder();

      for (final SearchMetaData searchMetaData : searchTable.get(objectType)) {
        if (searchMetaData.isGlobalSearch()) {
          globalSearchAttrs.add(searchMetaData);
        }
        if (!searchMetaData.isPerformance()) {
          invSearchAttrs.add(searchMetaData);
          if (searchMetaData.isExtended()) {
            extendedInvSearchAttrs.add(searchMetaData);
          }
        }
        // "sampleTime" is a performance entry but is kept out of this list; it stays reachable
        // through get.
        if (searchMetaData.isPerformance() && !searchMetaData.getName().equals("sampleTime")) {
          perfSearchAttrs.add(searchMetaData);
        }
      }

      typeToGlobalSearchAttrs.put(objectType, globalSearchAttrs.build());
      typeToInventorySearchAttrs.put(objectType, invSearchAttrs.build());
      typeToExtendedInventorySearchAttrs.put(objectType, extendedInvSearchAttrs.build());
      typeToPerformanceSearchAttrs.put(objectType, perfSearchAttrs.build());
    }
  }

  /**
   * Get all metadata object types registered in the registry
   *
   * @return - Set of MetaDataObjectType
   */
  public Set<MetaDataObjectType> getAllMetaDataObjectTypes() {
    return searchTable.getAllObjectTypes();
  }

  /**
   * Get all SearchMetaData in metadata registry for a specific metadata object type. This returns both inventory and
   * performance SearchMetaData
   */
  public Collection<SearchMetaData> get(MetaDataObjectType objectType) {
    return searchTable.get(objectType);
  }

  /**
   * Get the SearchMetaData for a MetaDataObjectType and the attribute name
   */
  public SearchMetaData get(MetaDataObjectType objectType, String attrName) {
    return searchTable.get(objectType, attrName);
  }
  
  /**
   * Get all global search attributes for the input metadata object type
   *
   * @param objectType - MetaDataObjectType
   * @return List of SearchMetaData objects
   */
  public Collection<SearchMetaData> getGlobalSearchMetaDataAttrs(MetaDataObjectType objectType) {
    return typeToGlobalSearchAttrs.get(objectType);
  }

  /**
   * Get a list of all inventory SearchMetaData for a given MetaDataObjectType
   *
   * @param objectType - MetaDataObjectType
   * @return - List of SearchMetaData objects
   */
  public Collection<SearchMetaData> getInventorySearchMetaDataAttrs(MetaDataObjectType objectType) {
    return typeToInventorySearchAttrs.get(objectType);
  }

  /**
   * Get a list of all extended inventory SearchMetaData for a given MetaDataObjectType
   *
   * @param objectType - MetaDataObjectType
   * @return - List of SearchMetaData objects
   */
  public Collection<SearchMetaData> getExtendedInventorySearchMetaDataAttrs(MetaDataObjectType objectType) {
    return typeToExtendedInventorySearchAttrs.get(objectType);
  }

  /**
   * Get a list of all performance SearchMetaData for a given MetaDataObjectType
   *
   * @param objectType - MetaDataObjectType
   * @return - List of SearchMetaData Objects
   */
  public Collection<SearchMetaData> getPerformanceSearchMetaDataAttrs(MetaDataObjectType objectType) {
    return typeToPerformanceSearchAttrs.get(objectType);
  }

  public Map<MetaDataObjectType, Collection<SearchMetaData>> getAll() {
    return searchTable.getAll();
  }

  /**
   * Returns whether particular object type and attribute is present in metadata registry
   */
  public boolean contains(MetaDataObjectType objectType, String attrName) {
    return searchTable.contains(objectType, attrName);
  }

  /**
   * Checks the file first, so a null, missing, non-regular or unreadable file gives a descriptive
   * IOException; try-with-resources closes the stream after parsing.
   */
  public static JSONObject parseExtendedMetaData(final File metaDataFile) throws IOException {
    if (metaDataFile == null) {
      throw new IOException("Undefined extended metadata file");
    }
    
    if (!metaDataFile.isFile()) {
      throw new FileNotFoundException("Extended metadata file not found: " + metaDataFile.getAbsolutePath());
    }

    if (!metaDataFile.canRead()) {
      throw new IOException("Unable to read extended metadata file " + metaDataFile.getAbsolutePath());
    }

    try (InputStream in = new FileInputStream(metaDataFile)) {
      return parseExtendedMetaData(in);
    }
  }

  /**
   * Decodes the bytes as UTF-8 whatever the platform default charset is; the reader is not closed
   * here, so the stream stays the caller's to close.
   */
  public static JSONObject parseExtendedMetaData(final InputStream metaDataInput) throws IOException {
    return parseExtendedMetaData(new InputStreamReader(metaDataInput, StandardCharsets.UTF_8));
  }
  
  /**
   * json-simple's ParseException is wrapped as IOException so all three overloads fail the same
   * way; a top-level JSON value that is not an object throws ClassCastException instead.
   */
  public static JSONObject parseExtendedMetaData(final Reader metaDataInput) throws IOException {
    try {
      final JSONParser parser = new JSONParser();
      return (JSONObject) parser.parse(metaDataInput);
    } catch (final ParseException e) {
      throw new IOException("Failed to parse extended metadata: " + e.getMessage(), e);
    }
  }}
