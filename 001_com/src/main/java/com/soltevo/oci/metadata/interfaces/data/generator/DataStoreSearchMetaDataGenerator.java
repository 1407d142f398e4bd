/*
 * Declares the searchable fields of HV_DATA_STORE objects and the SQL that feeds them. The three
 * queries in the nested Query enum read configuration and capacity, backing storage names, and
 * resource names, each keyed by a data store id column. The constructor hands all of them to the
 * superclass. generateSearchMetaData then lists inventory fields, each bound to a query and a
 * result column alias. Performance fields follow, bound to metric indices 0 to 15, plus Max fields
 * that reuse another field's indexed name.
 */
package com.soltevo.oci.metadata.interfaces.data.generator;

import com.soltevo.oci.core.interfaces.MetaDataObjectType;
import com.soltevo.oci.metadata.interfaces.Unit;
import com.soltevo.oci.metadata.interfaces.data.DbQueryProperties;
import com.soltevo.oci.metadata.interfaces.data.QueryPropertiesSupplier;
import com.soltevo.oci.metadata.interfaces.data.SearchMetaData;
import com.soltevo.oci.metadata.interfaces.data.SearchObjectMetaDataGenerator;
import com.soltevo.oci.metadata.interfaces.data.Type;
import com.soltevo.oci.metadata.interfaces.data.enums.AggregateType;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;

public class DataStoreSearchMetaDataGenerator extends SearchObjectMetaDataGenerator {

  /**
   * Each constant carries a name, its SQL text and the name of the column holding the data store
   * id; none has an incremental query.
   */
  private enum Query implements QueryPropertiesSupplier {
    /**
     * The comma join with the WHERE clause acts as an inner join, so a store with no row in the
     * capacity table is left out. Negative used or provisioned values become NULL. The ratio is
     * NULL unless used is non-negative and capacity is positive, which also avoids dividing by
     * zero; for used 250 and capacity 1000 it is ROUND(25.0, 2) = 25.
     */
    CONFIG("config", "SELECT "
        + "ds.objid, NAME, "
        + " capacityMB AS capacityMB, "
        + " virtualcenterip, "
        + " IF(usedcapacityMB >= 0, usedcapacityMB, NULL) AS usedCapacityMB, "
        + " IF(IFNULL(usedcapacityMB, -1) >= 0 AND capacityMB > 0, ROUND(usedcapacityMB/capacityMB * 100, 2), NULL) AS usedCapacityRatio, "
        + " IF(provisionedCapacityMB >= 0, provisionedCapacityMB, NULL) AS provisionedCapacityMB "
        + " FROM sanscreen.hv_data_store_current ds,sanscreen.hv_data_store_capacity_current_da ds_da "
        + "WHERE ds.objid = ds_da.objid", "ds.objid"),
    /**
     * Collects storage aliases reached through FC logical paths and through NAS paths. UNION
     * removes duplicates across the two, and rows with dataStoreId -1 are skipped. A store reached
     * by several storages gets one row per storage, and these rows are read as a list.
     */
    STORAGE("storage",
        "SELECT DISTINCT fc.`dataStoreId`,d.alias AS storagename "
            + "FROM sanscreen.hv_fc_logical_current fc JOIN sanscreen.device d ON fc.storageId=d.objid AND fc.dataStoreId <> -1 "
            + "UNION "
            + "SELECT DISTINCT nas.`dataStoreId`,d.alias AS storagename "
            + "FROM sanscreen.hv_nas_path_current nas JOIN sanscreen.device d ON nas.storageId=d.objid AND nas.dataStoreId <> -1",
        "dataStoreId"),
    /**
     * Each branch builds one row per store with GROUP_CONCAT, which gives distinct names, sorted
     * and comma separated, and is subject to MySQL's group_concat_max_len; volumes b and a give
     * "a,b". The first branch takes volumes on FC paths. The second takes internal volumes on NAS
     * paths of stores not present in the FC logical table. The third reaches internal volumes
     * through their volumes and FC paths.
     */
    RESOURCE_NAMES("resource",
        "SELECT GROUP_CONCAT(DISTINCT v.name ORDER BY v.name ASC) AS NAME,"
            + " vfc.dataStoreId AS datastoreobjid "
            + "FROM sanscreen.volume_current v JOIN  sanscreen.hv_fc_logical_current vfc ON vfc.volumeId = v.objid AND vfc.dataStoreId <> -1 "
            + "GROUP BY vfc.dataStoreId "
            + "UNION "
            + " SELECT GROUP_CONCAT(DISTINCT iv.name ORDER BY iv.name ASC) AS NAME,"
            + " path.dataStoreId AS datastoreobjid "
            + "FROM sanscreen.internal_volume_current iv JOIN sanscreen.hv_nas_path_current path ON path.internalVolumeId = iv.objid AND path.dataStoreId <> -1 "
            + "WHERE path.dataStoreId NOT IN (SELECT DISTINCT dataStoreid FROM sanscreen.hv_fc_logical_current ) "
            + "GROUP BY path.dataStoreId "
            + "UNION "
            + "SELECT GROUP_CONCAT(DISTINCT iv.name ORDER BY iv.name ASC) AS NAME,"
            + "lc.dataStoreId AS datastoreobjid "
            + "FROM sanscreen.internal_volume_current iv JOIN sanscreen.volume_current vc ON iv.objid = vc.internalVolumeId "
            + "JOIN sanscreen.hv_fc_logical_current lc ON vc.objid = lc.volumeId AND lc.dataStoreId <> -1 "
            + "WHERE lc.dataStoreId NOT IN (SELECT DISTINCT dataStoreid FROM sanscreen.hv_fc_logical_current) "
            + "GROUP BY lc.dataStoreId",
        "datastoreobjid");

    private DbQueryProperties queryProperties;

    /**
     * Uses the three-argument DbQueryProperties constructor, without the incremental query that
     * the application generator passes.
     */
    Query(String name, String sqlQuery, String idColName) {
      queryProperties = new DbQueryProperties(name, sqlQuery, idColName);
    }

    @Override
    public DbQueryProperties getQueryProperties() {
      return queryProperties;
    }
  }

  /**
   * These two constants match the keys of the name and virtualCenterIp fields declared below.
   */
  public static final String NAME_INDEXED_FIELD_ATTR = "name";
  public static final String VIRTUAL_CENTER_IP_INDEXED_FIELD_ATTR = "virtualCenterIp";

  public DataStoreSearchMetaDataGenerator() {
    // Only database queries are handed over; this type has no EJB source.
    super(MetaDataObjectType.HV_DATA_STORE, EnumSet.allOf(Query.class));
  }

  /**
   * Name and Virtual Center IP are global-search fields. Capacity fields are in MiB, are not
   * groupable and are summed when grouped. The ratio is the exception: it is averaged, because
   * percentages of different stores do not add up. Each capacity field also names a time-series
   * column, which for the ratio is capacityRatio.used rather than its own key. Resource Name and
   * Storage read the per-store rows of their queries as lists and cannot be monitored.
   */
  public Collection<SearchMetaData> generateSearchMetaData() {
    // Performance capacity values are in GiB and take LAST in the first two aggregation slots,
    // with SUM, or AVG for ratios, in the third. IOPS, throughput and latency each have read,
    // write and total fields, and each latency is weighted by the IOPS field of the same
    // direction. A Max field has no metric index of its own; it points its indexed field name at
    // the matching total and cannot be monitored. Time to Full and its confidence interval are
    // synthetic integer day counts that take MIN in the last slot.
    return Arrays.asList(
        createInventorySearchMetaData("name", "Name", Type.TEXT, Query.CONFIG, "name")
        .setGlobalSearch().setGroupable(false),
        createInventorySearchMetaData("virtualCenterIp", "Virtual Center IP", Type.TEXT,
            Query.CONFIG, "virtualcenterip").setGlobalSearch(),
        createInventorySearchMetaData("capacity.total", "Capacity", Type.DOUBLE, Unit.MIB,
            Query.CONFIG, "capacityMB").setGroupable(false).setGroupByAggregateType(AggregateType.SUM)
        .setAdvanced().setTimeSeriesColumnName("capacity.total"),
        createInventorySearchMetaData("capacity.used", "Used Capacity", Type.DOUBLE, Unit.MIB,
            Query.CONFIG, "usedCapacityMB").setGroupable(false).setGroupByAggregateType(AggregateType.SUM)
        .setAdvanced().setTimeSeriesColumnName("capacity.used"),
        createInventorySearchMetaData("capacity.usedRatio", "Used Capacity Ratio", Type.DOUBLE,
            Unit.PERCENTAGE, Query.CONFIG, "usedCapacityRatio").setGroupable(false).setGroupByAggregateType(
                AggregateType.AVG).setAdvanced().setTimeSeriesColumnName("capacityRatio.used"),
        createInventorySearchMetaData("capacity.provisioned", "Provisioned Capacity", Type.DOUBLE,
            Unit.MIB, Query.CONFIG, "provisionedCapacityMB").setGroupable(false).setGroupByAggregateType(
                AggregateType.SUM).setAdvanced().setTimeSeriesColumnName("capacity.provisioned"),
                createInventorySearchMetaData("storageResources.name", "Resource Name", Type.TEXT,
                    Query.RESOURCE_NAMES, "name").setMonitoringAllowed(false).setIsList(),
                createInventorySearchMetaData("storageResources.storage.name", "Storage",
                    Type.TEXT, Query.STORAGE, "storagename").setMonitoringAllowed(false).setIsList(),
                createPerformanceSearchMetaData("performance.capacity.used", "Capacity - Used",
                    Type.DOUBLE, Unit.GIB)
                .setAggregations(AggregateType.LAST, AggregateType.LAST, AggregateType.SUM)
                .setMetricIdx(0),
                createPerformanceSearchMetaData("performance.capacity.total", "Capacity - Total",
                    Type.DOUBLE, Unit.GIB)
                .setAggregations(AggregateType.LAST, AggregateType.LAST, AggregateType.SUM)
                .setMetricIdx(1),
                createPerformanceSearchMetaData("performance.capacity.provisioned",
                    "Capacity - Provisioned", Type.DOUBLE, Unit.GIB)
                .setAggregations(AggregateType.LAST, AggregateType.LAST, AggregateType.SUM)
                .setMetricIdx(2),
                createPerformanceSearchMetaData("performance.capacityRatio.overCommit",
                    "Capacity Ratio - Over Commit", Type.DOUBLE, Unit.PERCENTAGE)
                .setAggregations(AggregateType.LAST, AggregateType.LAST, AggregateType.AVG)
                .setMetricIdx(3),
                createPerformanceSearchMetaData("performance.capacityRatio.used",
                    "Capacity Ratio - Used", Type.DOUBLE, Unit.PERCENTAGE)
                .setAggregations(AggregateType.LAST, AggregateType.LAST, AggregateType.AVG)
                .setMetricIdx(4),
                createPerformanceSearchMetaData("performance.iops.read", "IOPS - Read",
                    Type.DOUBLE, Unit.IOS).setMetricIdx(5),
                createPerformanceSearchMetaData("performance.iops.write", "IOPS - Write",
                    Type.DOUBLE, Unit.IOS).setMetricIdx(6),
                createPerformanceSearchMetaData("performance.iops.total", "IOPS - Total",
                    Type.DOUBLE, Unit.IOS).setMetricIdx(7),
                createPerformanceSearchMetaData("performance.iops.totalMax", "IOPS - Max",
                    Type.DOUBLE, Unit.IOS).setIndexedFieldName("performance.iops.total")
                .setMonitoringAllowed(false),
                createPerformanceSearchMetaData("performance.throughput.read",
                    "Throughput - Read", Type.DOUBLE, Unit.MIBS).setMetricIdx(8),
                createPerformanceSearchMetaData("performance.throughput.write",
                    "Throughput - Write", Type.DOUBLE, Unit.MIBS).setMetricIdx(9),
                createPerformanceSearchMetaData("performance.throughput.total",
                    "Throughput - Total", Type.DOUBLE, Unit.MIBS).setMetricIdx(10),
                createPerformanceSearchMetaData("performance.throughput.totalMax",
                    "Throughput - Max", Type.DOUBLE, Unit.MIBS)
                .setIndexedFieldName("performance.throughput.total").setMonitoringAllowed(false),
                createPerformanceSearchMetaData("performance.latency.read", "Latency - Read",
                    Type.DOUBLE, Unit.MILLISECONDS)
                .setAggregations(AggregateType.WEIGHTED_AVG, AggregateType.WEIGHTED_AVG, AggregateType.AVG)
                .setWeightFieldName("performance.iops.read").setMetricIdx(11),
                createPerformanceSearchMetaData("performance.latency.write", "Latency - Write",
                    Type.DOUBLE, Unit.MILLISECONDS)
                .setAggregations(AggregateType.WEIGHTED_AVG, AggregateType.WEIGHTED_AVG, AggregateType.AVG)
                .setWeightFieldName("performance.iops.write").setMetricIdx(12),
                createPerformanceSearchMetaData("performance.latency.total", "Latency - Total",
                    Type.DOUBLE, Unit.MILLISECONDS)
                .setAggregations(AggregateType.WEIGHTED_AVG, AggregateType.WEIGHTED_AVG, AggregateType.AVG)
                .setWeightFieldName("performance.iops.total").setMetricIdx(13),
                createPerformanceSearchMetaData("performance.latency.totalMax", "Latency - Max",
                    Type.DOUBLE, Unit.MILLISECONDS)
                .setIndexedFieldName("performance.latency.total").setMonitoringAllowed(false),
                createPerformanceSearchMetaData("performance.timeToFull.total", "Time to Full",
                    Type.INT, Unit.DAYS).setMonitoringAllowed(true)
                .setAggregations(AggregateType.LAST, AggregateType.LAST, AggregateType.MIN).setSynthetic(true)
                .setMetricIdx(14),
                createPerformanceSearchMetaData("performance.timeToFull.confidenceInterval", "Confidence Interval for Time to Full",
                    Type.INT, Unit.DAYS).setMonitoringAllowed(true)
                .setAggregations(AggregateType.LAST, AggregateType.LAST, AggregateType.MIN).setSynthetic(true)
                .setMetricIdx(15));
  }

}
