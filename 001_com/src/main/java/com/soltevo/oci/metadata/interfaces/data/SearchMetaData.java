/*
 * Describes one searchable field of a metadata object type: its column, how it is aggregated for
 * time series, sorting and grouping, and several display and behaviour flags. Every constructor
 * ends in the full one, which derives defaults from the name and the performance flag; the shorter
 * forms pass null for the enum class, converter, aggregation or weight field. Setters return this,
 * so registrations can chain them after construction. setGroupable refuses changes on performance
 * or time-series fields. Nested entries and the parent link form a tree that callers must wire up
 * themselves.
 */
package com.soltevo.oci.metadata.interfaces.data;

import com.soltevo.oci.core.interfaces.MetaDataObjectType;
import com.soltevo.oci.metadata.interfaces.Unit;
import com.soltevo.oci.metadata.interfaces.data.customSort.CustomSortingValueNormalizer;
import com.soltevo.oci.metadata.interfaces.data.enums.AggregateType;

import java.util.ArrayList;
import java.util.Collection;

public class SearchMetaData extends MetaData {
  /**
   * Aggregation used when grouping; the constructor copies it from aggregateType after the
   * performance branch has run.
   */
  private AggregateType groupByAggregateType;

  private String columnName;
  private AggregateType aggregateType;
  private String weightFieldName;
  /**
   * Name under which the field is indexed; the constructor strips a trailing "Max" from the field
   * name.
   */
  private String indexedFieldName;

  private boolean isPerformance;
  /**
   * Starts at -1 from the constructor and keeps that value until setMetricIdx assigns another.
   */
  private int metricIdx;
  private boolean isExtended;
  private boolean isTimeseries;
  private boolean isGroupable;
  private boolean indexUniqueValues;
  private AggregateType timeseriesAggregateType;
  private boolean isAdvanced;
  /**
   * Null means global search is off; isGlobalSearch tests only for that.
   */
  private GlobalSearch globalSearch;
  private CustomSortingValueNormalizer valueNormalizerForCustomSorting;
  private boolean displayInExpertView;
  /**
   * Created lazily by addNestedSearchMetaData, so it stays null until the first nested entry is
   * added.
   */
  private Collection<SearchMetaData> nestedSearchMetaDatas;
  private SearchMetaData parentSearchMetaData;
  private String restApiSince;
  private String timeSeriesColumnName;
  private boolean isMonitoringAllowed;
  private boolean isSynthetic;
  private boolean isList;

  /**
   * Constructor for search meta data for non-enum fields
   *
   * @param objectType
   * @param name
   * @param type
   * @param displayMetaData
   * @param columnName
   * @param isAdvanced
   * @param isPerformance
   */
  public SearchMetaData(MetaDataObjectType objectType, String name, Type type, String restApiSince, DisplayMetaData displayMetaData,
                        String columnName, boolean isAdvanced, boolean isPerformance) {
    // Delegates with no enum class, no converter and no aggregation, so the full constructor
    // chooses the default aggregation.
    this(objectType, name, type, restApiSince, null, null, displayMetaData, columnName, isAdvanced, isPerformance, null);
  }

  public SearchMetaData(MetaDataObjectType objectType, String name, Type type, String restApiSince, DisplayMetaData displayMetaData,
                        String columnName, boolean isAdvanced, boolean isPerformance, AggregateType aggregateType) {
    this(objectType, name, type, restApiSince, null, null, displayMetaData, columnName, isAdvanced, isPerformance, aggregateType);
  }

  /**
   * Constructor for Enum type Fields
   *
   * @param <E>
   * @param objectType
   * @param name
   * @param enumClass
   * @param displayMetaData
   * @param columnName
   * @param isAdvanced
   * @param isPerformance
   */
  public <E extends Enum<E>> SearchMetaData(MetaDataObjectType objectType, String name, String restApiSince, Class<E> enumClass,
                                            EnumConverter<E> enumConverter, DisplayMetaData displayMetaData, String columnName,
                                            boolean isAdvanced, boolean isPerformance, AggregateType aggregateType) {
    // Fixes the type to Type.ENUM for the given enum class and converter.
    this(objectType, name, Type.ENUM, restApiSince, enumClass, enumConverter, displayMetaData, columnName, isAdvanced, isPerformance, aggregateType);
  }

  /**
   * Constructor without a weight field
   *
   * @param <E>
   * @param objectType
   * @param name
   * @param type
   * @param enumClass
   * @param displayMetaData
   * @param columnName
   * @param isAdvanced
   * @param isPerformance
   */
  protected <E extends Enum<E>> SearchMetaData(MetaDataObjectType objectType, String name, Type type, String restApiSince, Class<E> enumClass,
                                               EnumConverter<E> enumConverter, DisplayMetaData displayMetaData, String columnName,
                                               boolean isAdvanced, boolean isPerformance, AggregateType aggregateType) {
    // Passes a null weight field; setWeightFieldName can add one later.
    this(objectType, name, type, restApiSince, enumClass, enumConverter, displayMetaData, columnName, isAdvanced, isPerformance, aggregateType, null);
  }

  /**
   * Full constructor; a name ending in "Max" is indexed without that suffix and defaults to MAX aggregation
   *
   * @param <E>
   * @param objectType
   * @param name
   * @param type
   * @param enumClass
   * @param displayMetaData
   * @param columnName
   * @param isAdvanced
   * @param isPerformance
   * @param aggregateType
   * @param weightFieldName
   */
  protected <E extends Enum<E>> SearchMetaData(MetaDataObjectType objectType, String name, Type type, String restApiSince,
                                               Class<E> enumClass, EnumConverter<E> enumConverter, DisplayMetaData displayMetaData,
                                               String columnName, boolean isAdvanced, boolean isPerformance,
                                               AggregateType aggregateType, String weightFieldName) {
    super(objectType, name, type, enumClass, enumConverter, displayMetaData);
    indexedFieldName = name;
    this.columnName = columnName;
    this.restApiSince = restApiSince != null ? restApiSince : "1.0.0";
    this.isAdvanced = isAdvanced;
    this.isPerformance = isPerformance;
    this.weightFieldName = weightFieldName;

    // Worked example: "cpuUtilizationMax" ends in "Max", so its indexed name drops the last three
    // characters to give "cpuUtilization". With a null aggregateType it then gets MAX, while a
    // plain "cpuUtilization" gets AVG. An aggregateType passed in explicitly wins at this step,
    // though the branch below can still reset it.
    boolean isMaxField = name.endsWith("Max");
    indexedFieldName = isMaxField ? name.substring(0, name.length() - 3) : name;
    this.aggregateType = (aggregateType != null) ? aggregateType : isMaxField ? AggregateType.MAX : AggregateType.AVG;

    indexUniqueValues = true;

    // Performance fields are time series and not groupable, and their time-series aggregation
    // copies the chosen aggregation. All other fields are groupable and not time series, and every
    // aggregation is forced to NONE even if one was passed in. For example, a non-performance
    // "sizeMax" is still indexed as "size" but aggregates with NONE.
    if (isPerformance) {
      isGroupable = false;
      isTimeseries = true;
      timeseriesAggregateType = this.aggregateType;
    } else {
      isGroupable = true;
      isTimeseries = false;
      timeseriesAggregateType = AggregateType.NONE;
      this.aggregateType = AggregateType.NONE;
    }
    // Assigned after the branch, so group-by follows the final value: the performance aggregation,
    // or NONE for other fields.
    groupByAggregateType = this.aggregateType;
    isMonitoringAllowed = true;
    isSynthetic = false;
    isList = false;
    metricIdx = -1;
  }

  /**
   * The first argument sets aggregateType, the second the time-series aggregation and the third
   * the group-by aggregation. Nothing here is checked against isPerformance.
   */
  public SearchMetaData setAggregations(AggregateType timeIntervalAggregateType, AggregateType sortAggregateType, AggregateType groupByAggregateType) {
    this.aggregateType = timeIntervalAggregateType;
    this.timeseriesAggregateType = sortAggregateType;
    this.groupByAggregateType = groupByAggregateType;
    return this;
  }

  public boolean isTimeseries() {
    return isTimeseries;
  }

  /**
   * Changing this after construction does not change isGroupable or any aggregation. It only
   * affects whether a later setGroupable call is rejected.
   */
  public SearchMetaData setTimeseries(boolean isTimeseries) {
    this.isTimeseries = isTimeseries;
    return this;
  }

  public boolean isGroupable() {
    return isGroupable;
  }

  /**
   * Throws UnsupportedOperationException whenever the field is performance or currently time
   * series, even when the argument is false. To have a field that is both groupable and time
   * series, call this before setTimeseries(true).
   */
  public SearchMetaData setGroupable(boolean isGroupable) {
    if (isPerformance || isTimeseries) {
      throw new UnsupportedOperationException("Cannot make performance / timeseries attributes groupable.");
    }
    this.isGroupable = isGroupable;
    return this;
  }

  public boolean getIndexUniqueValues() {
    return indexUniqueValues;
  }

  public SearchMetaData setIndexUniqueValues(boolean indexUniqueValues) {
    this.indexUniqueValues = indexUniqueValues;
    return this;
  }

  public AggregateType getTimeseriesAggregateType() {
    return timeseriesAggregateType;
  }

  public SearchMetaData setTimeseriesAggregateType(AggregateType timeseriesAggregateType) {
    this.timeseriesAggregateType = timeseriesAggregateType;
    return this;
  }

  public String getColumnName() {
    return columnName;
  }

  public boolean isAdvanced() {
    return isAdvanced;
  }

  /**
   * Only sets the flag; nothing here clears it again.
   */
  public SearchMetaData setAdvanced() {
    this.isAdvanced = true;
    return this;
  }

  public boolean isMonitoringAllowed() {
    return isMonitoringAllowed;
  }

  public SearchMetaData setMonitoringAllowed(boolean monitoringAllowed) {
    isMonitoringAllowed = monitoringAllowed;
    return this;
  }

  public boolean isSynthetic() {
    return isSynthetic;
  }

  public SearchMetaData setSynthetic(boolean synthetic) {
    isSynthetic = synthetic;
    return this;
  }

  public boolean isList() {
    return isList;
  }

  public SearchMetaData setIsList() {
    this.isList = true;
    return this;
  }

  public AggregateType getAggregateType() {
    return aggregateType;
  }

  /**
   * A weighted average is reported as plain AVG for display; every other value passes through
   * unchanged.
   */
  public AggregateType getAggregateTypeForDisplay() {
    return aggregateType == AggregateType.WEIGHTED_AVG ? AggregateType.AVG : aggregateType;
  }

  public SearchMetaData setAggregateType(AggregateType aggregateType) {
    this.aggregateType = aggregateType;
    return this;
  }

  /**
   * Only stores the name; this call does not switch the aggregation to WEIGHTED_AVG.
   */
  public SearchMetaData setWeightFieldName(String weightField) {
    this.weightFieldName = weightField;
    return this;
  }

  public String getWeightFieldName() {
    return weightFieldName;
  }

  public String getIndexedFieldName() {
    return indexedFieldName;
  }

  /**
   * Overrides the name derived in the constructor, including any "Max" stripping.
   */
  public SearchMetaData setIndexedFieldName(String indexedFieldName) {
    this.indexedFieldName = indexedFieldName;
    return this;
  }

  /**
   * Turns on global search with null token separators; the string overload keeps the separators it
   * is given.
   */
  public SearchMetaData setGlobalSearch() {
    this.globalSearch = new GlobalSearch();
    return this;
  }

  public SearchMetaData setGlobalSearch(String tokenChars) {
    this.globalSearch = new GlobalSearch(tokenChars);
    return this;
  }

  public boolean isGlobalSearch() {
    return globalSearch != null;
  }

  /**
   * Throws NullPointerException if global search was never turned on, so check isGlobalSearch
   * first.
   */
  public String getGlobalSearchTokens() {
    return globalSearch.getTokenSeparators();
  }

  public boolean isPerformance() {
    return isPerformance;
  }

  public SearchMetaData setValueNormalizerForCustomSorting(CustomSortingValueNormalizer valueNormalizerForCustomSorting) {
    this.valueNormalizerForCustomSorting = valueNormalizerForCustomSorting;
    return this;
  }

  /**
   * True once a normalizer has been set; passing null to the setter turns custom sorting off
   * again.
   */
  public boolean isCustomSorted() {
    return this.valueNormalizerForCustomSorting != null;
  }

  public CustomSortingValueNormalizer getValueNormalizerForCustomSorting() {
    return valueNormalizerForCustomSorting;
  }

  public boolean isExtended() {
    return isExtended;
  }

  public void setExtended(boolean extended) {
    isExtended = extended;
  }

  public boolean isDisplayInExpertView() {
    return displayInExpertView;
  }

  /**
   * Determines whether or not field is only displayed in expert view.
   *
   * @param displayInExpertView Whether or not to display field in only expert view.
   */
  public void setDisplayInExpertView(boolean displayInExpertView) {
    this.displayInExpertView = displayInExpertView;
  }

  /**
   * Appends in call order and accepts duplicates. It does not set the nested entry's parent, so
   * call setParentSearchMetaData on that entry separately.
   */
  public SearchMetaData addNestedSearchMetaData(SearchMetaData nestedSearchMetaData) {
    if (nestedSearchMetaDatas == null) {
      this.nestedSearchMetaDatas = new ArrayList<>();
    }
    this.nestedSearchMetaDatas.add(nestedSearchMetaData);
    return this;
  }

  /**
   * False both before the list exists and while it is empty.
   */
  public boolean hasNestedSearchMetaData() {
    return nestedSearchMetaDatas != null && nestedSearchMetaDatas.size() > 0;
  }

  /**
   * Returns the stored list itself rather than a copy, or null if nothing has been nested yet.
   */
  public Collection<SearchMetaData> getNestedSearchMetaDatas() {
    return nestedSearchMetaDatas;
  }

  public SearchMetaData getParentSearchMetaData() {
    return parentSearchMetaData;
  }

  public void setParentSearchMetaData(SearchMetaData parentSearchMetaData) {
    this.parentSearchMetaData = parentSearchMetaData;
  }

  public String getRestApiSince() {
    return restApiSince;
  }

  public void setRestApiSince(String restApiSince) {
    this.restApiSince = restApiSince;
  }

  public String getTimeSeriesColumnName() {
    return timeSeriesColumnName;
  }

  public SearchMetaData setTimeSeriesColumnName(String timeSeriesColumnName) {
    this.timeSeriesColumnName = timeSeriesColumnName;
    return this;
  }

  public AggregateType getGroupByAggregateType() {
    return groupByAggregateType;
  }

  public SearchMetaData setGroupByAggregateType(AggregateType groupByAggregateType) {
    this.groupByAggregateType = groupByAggregateType;
    return this;
  }

  /**
   * Updates the unit on the object returned by getDisplayMetaData. When that is null, the call
   * does nothing and still returns this.
   */
  public SearchMetaData setUnit(Unit unit) {
    if (this.getDisplayMetaData() != null) {
      this.getDisplayMetaData().setUnit(unit);
    }
    return this;
  }

  public int getMetricIdx() {
    return metricIdx;
  }

  public SearchMetaData setMetricIdx(int metricIdx) {
    this.metricIdx = metricIdx;
    return this;
  }

  /**
   * Wraps the optional token separators; whether this object exists, not what it holds, decides if
   * global search is on.
   */
  private static class GlobalSearch {
    String tokenSeparators;

    GlobalSearch(String tokenSeparators) {
      this.tokenSeparators = tokenSeparators;
    }

    GlobalSearch() {
      this.tokenSeparators = null;
    }

    String getTokenSeparators() {
      return this.tokenSeparators;
    }
  }

}
