/*
 * Describes the searchable fields of storage objects and where each field's data comes from. Four
 * SQL queries are held as constants of a private enum. One turns device attribute rows into one
 * row per storage. The other three return protocol, data collector and acquisition unit names
 * keyed by storage id. A second private enum holds one REST endpoint that supplies a risk count.
 * The constructor hands every query and REST constant to the superclass, and
 * generateSearchMetaData then builds inventory fields that each name one of those sources plus a
 * result column, followed by performance fields addressed by metric index.
 */
package com.soltevo.oci.metadata.interfaces.data.generator;

import com.soltevo.oci.core.interfaces.MetaDataObjectType;
import com.soltevo.oci.metadata.interfaces.Unit;
import com.soltevo.oci.metadata.interfaces.data.DbQueryProperties;
import com.soltevo.oci.metadata.interfaces.data.QueryPropertiesSupplier;
import com.soltevo.oci.metadata.interfaces.data.RESTQueryProperties;
import com.soltevo.oci.metadata.interfaces.data.RESTQueryPropertiesSupplier;
import com.soltevo.oci.metadata.interfaces.data.SearchMetaData;
import com.soltevo.oci.metadata.interfaces.data.SearchObjectMetaDataGenerator;
import com.soltevo.oci.metadata.interfaces.data.Type;
import com.soltevo.oci.metadata.interfaces.data.enums.AggregateType;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;

/**
 * Keeps no instance state of its own. Each call to generateSearchMetaData builds a new list from
 * the constants and enums declared here.
 */
public class StorageSearchMetaDataGenerator extends SearchObjectMetaDataGenerator {
    /**
     * Indexed field names passed as the first argument of the name, ip, vendor and model entries
     * below. They are public, so editing one of these values renames that field for every caller
     * that reads the constant.
     */
    public static final String NAME_INDEXED_FIELD_ATTR = "name";
    public static final String IP_INDEXED_FIELD_ATTR = "ip";
    public static final String VENDOR_INDEXED_FIELD_ATTR = "vendor";
    public static final String MODEL_INDEXED_FIELD_ATTR = "model";

    /**
     * Needs no arguments because the object type and every data source are fixed in this class.
     */
    public StorageSearchMetaDataGenerator() {
        // EnumSet.allOf passes every constant of each enum, so a constant added to Query or
        // RESTQuery reaches the superclass without editing this call. The third argument is an
        // empty set.
        super(
                MetaDataObjectType.STORAGE,
                EnumSet.allOf(Query.class),
                Collections.emptySet(),
                EnumSet.allOf(RESTQuery.class));
    }

    /**
     * Each constant bundles a query name, its SQL text and the column that carries the storage id
     * in the result. Entries in generateSearchMetaData pick a constant and a column name from that
     * query's result rows.
     */
    private enum Query implements QueryPropertiesSupplier {
        /**
         * Turns attribute rows into columns. Rows are grouped by d.objid, and each
         * MAX(IF(a.name='X', a.value, NULL)) keeps only the value of attribute X, since MAX skips
         * NULLs. For example, rows Model='A' and Manufacturer='B' give model 'A' and vendor 'B'.
         * The capacity columns use 0 instead of NULL for non-matching rows, so a storage with no
         * capacity attribute gets 0. If both RawCapacity=100 and RawCapacityMB=200 exist,
         * rawCapacity is 200. displayIp falls back to d.ip when no DisplayIP attribute exists.
         * Times wrap the attribute MAX in IF(... IS NULL, 0, ...) so GREATEST still returns
         * d.starttime when no attribute rows join. A negative storagePoolsCapacityMB becomes NULL,
         * while 0 stays 0.
         */
        CONFIG(
                "config",
                " SELECT " +
                        "                     d.objid AS id, " +
                        "                     d.alias AS NAME, " +
                        "                     d.identifier, " +
                        "                     d.ip, " +
                        "                     COALESCE(MAX(IF(a.name='DisplayIP', a.value, NULL)), d.ip) AS displayIp, " +
                        "                     MAX(IF(a.name='SerialNumber', a.value, NULL)) AS serialNumber, " +
                        "                     MAX(IF(a.name='Model', a.value, NULL)) AS model, " +
                        "                     MAX(IF(a.name='Manufacturer', a.value, NULL)) AS vendor, " +
                        "                     MAX(IF(a.name='Family', a.value, NULL)) AS family, " +
                        "                     MAX(IF(a.name='MicrocodeVersion', a.value, NULL)) AS microCodeVersion, " +
                        "                     MAX(IF(a.name='RawCapacity' OR a.name='RawCapacityMB', CAST(a.value AS SIGNED INTEGER), 0)) AS rawCapacity, " +
                        "                      MAX(IF(a.name='SpareRawCapacity' or a.name='SpareRawCapacityMB', CAST(a.value AS SIGNED INTEGER), 0)) AS spareRaw, " +
                        "                      MAX(IF(a.name='FailedRawCapacity' or a.name='FailedRawCapacityMB', CAST(a.value AS SIGNED INTEGER), 0)) AS failedRaw, " +
                        "                      MAX(IF(a.name='ManageURL', a.value, NULL)) AS managementUrl, " +
                        "                     MAX(IF(a.name='Cluster', CAST(a.value AS SIGNED INTEGER), 0)) AS cluster, " +
                        "                     MAX(a.name = 'Virtual' AND a.value = 'true') AS isVirtual, " +
                        "                     if((d.isdead = 0),1,0) AS active, " +
                        "                     GREATEST(d.starttime, IF(MAX(a.starttime) IS NULL, 0, MAX(a.starttime))) AS startTime, " +
                        "                     GREATEST(d.starttime, IF(MAX(a.endtime) IS NULL, 0, MAX(a.endtime))) AS endTime, " +
                        "                     GREATEST(d.starttime, IF(MAX(a.createtime) IS NULL, 0, MAX(a.createtime))) AS createTime, " +
                        "                      da.virtualizedType AS virtualizedType, " +
                        "                      IF(da.storagePoolsCapacityMB >= 0, da.storagePoolsCapacityMB, NULL) AS storagePoolsCapacityMB " +
                        "                   FROM " +
                        "                     sanscreen.device d " +
                        "                   LEFT JOIN " +
                        "                     sanscreen.attribute a " +
                        "                   ON " +
                        "                     d.objid = a.objid AND a.originid = -1 AND a.endtime = 5000000000000 " +
                        "                   LEFT JOIN " +
                        "                     sanscreen.storage_current_da da " +
                        "                   ON " +
                        "                     da.objid = d.objid " +
                        "                   WHERE " + "                      d.objecttype = 'Storage' AND d.originId = -1 AND d.endtime = 5000000000000 " +
                        "                    GROUP BY " +
                        "                      d.objid",
                "id"),
        /**
         * Returns one row per enabled capability rather than one per storage. A storage with two
         * enabled protocols therefore yields two rows under the same storageid, which is why the
         * protocols entry is marked as a list.
         */
        PROTOCOLS(
                "protocol",
                " SELECT protocols.storageid, protocols.technologyType FROM sanscreen.storage_capability_current protocols where protocols.enabled=1",
                "protocols.storageid"
        ),
        /**
         * Uses the opposite originid filter to CONFIG (<> -1 here, = -1 there), joining each such
         * device row through originator to ds to get a data collector name. A storage can match
         * several rows, one per originator, so the matching entry is a list.
         */
        DATASOURCE(
                "datasource",
                "SELECT d.objid, ds.name FROM sanscreen.device AS d INNER JOIN acquisition.originator AS o ON " +
                        "d.originid = o.id " +
                        "INNER JOIN acquisition.ds AS ds ON ds.id = o.ds_id WHERE d.objecttype = 'Storage' " +
                        "AND d.endtime = 5000000000000 AND d.originid <> -1 ",
                "d.objid"
        ),
        /**
         * Same join and filter as DATASOURCE, plus one more inner join from ds to au. A device row
         * whose ds has no matching au row is therefore dropped here even though DATASOURCE returns
         * it.
         */
        ACQUNIT(
                "acqunit",
                "SELECT d.objid, au.name FROM sanscreen.device AS d INNER JOIN acquisition.originator AS o ON " +
                        "d.originid = o.id " +
                        "INNER JOIN acquisition.ds AS ds ON ds.id = o.ds_id " +
                        "INNER JOIN acquisition.au AS au ON ds.au_id = au.id " +
                        "WHERE d.objecttype = 'Storage' " +
                        "AND d.endtime = 5000000000000 AND d.originid <> -1 ",
                "d.objid"
        );

        /**
         * Set once per constant in the constructor and never reassigned afterwards. Every
         * getQueryProperties call on a constant returns this same instance.
         */
        private DbQueryProperties queryProperties;

        /**
         * Runs once for each constant when the enum is initialised, turning the three strings into
         * a DbQueryProperties.
         */
        Query(final String name, final String sqlQuery, final String idColName) {
            queryProperties = new DbQueryProperties(name, sqlQuery, idColName);
        }

        /**
         * Implements QueryPropertiesSupplier, which is how the superclass and the inventory
         * entries reach the query name, SQL and id column through the enum constant.
         */
        @Override
        public DbQueryProperties getQueryProperties() {
            return queryProperties;
        }
    }

    /**
     * Holds the REST sources counterpart to Query, with one constant. It is passed to the
     * superclass as the fourth constructor argument.
     */
    private enum RESTQuery implements RESTQueryPropertiesSupplier {
        /**
         * Arguments are the service key, the request path and the time-range flag. Here the flag
         * is false, and the single entry that uses this source is monitoring.count.
         */
        ACTIVE_IQ_MONITORING_INFO(
                "service.object.risks.url",
                "/rest/v1/object-risks/client/storages/risk-status",
                false);

        /**
         * Built once per constant in the constructor. getRESTQueryProperties returns this same
         * instance on every call.
         */
        private RESTQueryProperties queryProperties;

        /**
         * Wraps the three values in a RESTQueryProperties so callers read them through the
         * supplier interface rather than through the enum.
         */
        RESTQuery(final String service, final String url, final boolean isTimeRange) {
            queryProperties = new RESTQueryProperties(service, url, isTimeRange);
        }

        /**
         * Implements RESTQueryPropertiesSupplier, letting a RESTQuery constant stand wherever the
         * superclass expects a REST source.
         */
        @Override
        public RESTQueryProperties getRESTQueryProperties() {
            return queryProperties;
        }
    }

    /**
     * Each call returns a new list built from the entries below, which are chained setter calls on
     * the objects the create methods return.
     */
    @Override
    public Collection<SearchMetaData> generateSearchMetaData() {
        // Arrays.asList gives a fixed-size list, so callers can replace elements but cannot add or
        // remove them. Inventory entries come first and name a query constant plus a column, such
        // as CONFIG and rawCapacity. Performance entries that follow carry metric indexes 0 to 30
        // in list order, with no gaps or repeats. The four inventory capacity fields are in MiB
        // and sum when grouped. The performance capacity fields with the same meaning are in GiB.
        // Each totalMax entry has no metric index and instead points its indexed field name at the
        // matching total field, with monitoring off. Each latency field is weighted by the IOPS
        // field of the same direction, for example latency.read by iops.read. The IP entry's
        // global-search argument is a regular expression matching one or more spaces or commas.
        return Arrays.asList(
                createInventorySearchMetaData(
                        NAME_INDEXED_FIELD_ATTR, "Name", Type.TEXT, Query.CONFIG, "name")
                        .setGlobalSearch()
                        .setGroupable(false),
                createInventorySearchMetaData(MODEL_INDEXED_FIELD_ATTR, "Model", Type.KEYWORD, Query.CONFIG, "model")
                        .setGlobalSearch(),
                createInventorySearchMetaData(VENDOR_INDEXED_FIELD_ATTR, "Vendor", Type.KEYWORD, Query.CONFIG, "vendor")
                        .setGlobalSearch(),
                createInventorySearchMetaData("family", "Family", Type.KEYWORD, Query.CONFIG, "family"),
                createInventorySearchMetaData(IP_INDEXED_FIELD_ATTR, "IP", Type.TEXT, Query.CONFIG, "displayIp")
                        .setGlobalSearch("[ ,]+")
                        .setGroupable(false),
                createInventorySearchMetaData(
                        "microcodeVersion", "Microcode Version", Type.KEYWORD, Query.CONFIG, "microcodeVersion"),
                createInventorySearchMetaData("capacity.total", "Raw Capacity", Type.DOUBLE,
                        Unit.MIB, Query.CONFIG, "rawCapacity")
                        .setGroupByAggregateType(AggregateType.SUM)
                        .setGroupable(false)
                        .setAdvanced()
                        .setTimeSeriesColumnName("capacity.raw"),
                createInventorySearchMetaData("capacity.storagePools", "Storage Pools Capacity", Type.DOUBLE,
                        Unit.MIB, Query.CONFIG, "storagePoolsCapacityMB")
                        .setGroupByAggregateType(AggregateType.SUM)
                        .setGroupable(false)
                        .setAdvanced()
                        .setTimeSeriesColumnName("capacity.storagePools"),
                createInventorySearchMetaData("capacity.spareRaw", "Spare Raw Capacity", Type.DOUBLE,
                        Unit.MIB, Query.CONFIG, "spareRaw")
                        .setGroupByAggregateType(AggregateType.SUM)
                        .setGroupable(false)
                        .setAdvanced()
                        .setTimeSeriesColumnName("capacity.spareRaw"),
                createInventorySearchMetaData("capacity.failedRaw", "Failed Raw Capacity", Type.DOUBLE,
                        Unit.MIB, Query.CONFIG, "failedRaw")
                        .setGroupByAggregateType(AggregateType.SUM)
                        .setGroupable(false)
                        .setAdvanced()
                        .setTimeSeriesColumnName("capacity.failedRaw"),
                createInventorySearchMetaData("virtualizedType", "Virtualized Type", Type.KEYWORD, Query.CONFIG, "da.virtualizedType"),
                createInventorySearchMetaData("serialNumber", "Serial Number", Type.KEYWORD, Query.CONFIG, "serialNumber")
                        .setGlobalSearch()
                        .setGroupable(false),
                createInventorySearchMetaData("protocols", "Protocols", Type.KEYWORD, Query.PROTOCOLS, "protocols.technologyType").setIsList(),
                createInventorySearchMetaData("isActive", "Is Active", Type.BOOLEAN, Query.CONFIG, "active"),
                createInventorySearchMetaData("monitoring.count", "Object Risks", Type.INT, RESTQuery.ACTIVE_IQ_MONITORING_INFO, "count", AggregateType.SUM)
                        .setAggregations(AggregateType.SUM, AggregateType.SUM, AggregateType.SUM).setMonitoringAllowed(false),
                createInventorySearchMetaData("datasources.name", "Data Collector", Type.TEXT, Query.DATASOURCE, "ds.name")
                        .setIsList(),
                createInventorySearchMetaData("datasources.acquisitionUnit.name", "Acquisition Unit", Type.TEXT, Query.ACQUNIT, "au.name")
                        .setMonitoringAllowed(false).setIsList(),
                createPerformanceSearchMetaData(
                        "performance.capacity.raw", "Capacity - Raw", Type.DOUBLE, Unit.GIB)
                        .setAggregations(AggregateType.LAST, AggregateType.LAST, AggregateType.SUM)
                        .setMetricIdx(0),
                createPerformanceSearchMetaData(
                        "performance.capacity.spareRaw", "Capacity - Spare Raw", Type.DOUBLE, Unit.GIB)
                        .setAggregations(AggregateType.LAST, AggregateType.LAST, AggregateType.SUM)
                        .setMetricIdx(1),
                createPerformanceSearchMetaData(
                        "performance.capacity.failedRaw", "Capacity - Failed Raw", Type.DOUBLE, Unit.GIB)
                        .setAggregations(AggregateType.LAST, AggregateType.LAST, AggregateType.SUM)
                        .setMetricIdx(2),
                createPerformanceSearchMetaData("performance.capacity.storagePools", "Storage Pools Capacity", Type.DOUBLE, Unit.GIB)
                        .setAggregations(AggregateType.LAST, AggregateType.LAST, AggregateType.SUM)
                        .setMetricIdx(3),
                createPerformanceSearchMetaData("performance.cacheUtilization.total", "Cache Utilization - Total", Type.DOUBLE, Unit.PERCENTAGE)
                        .setMetricIdx(4)
        , createPerformanceSearchMetaData("performance.latency.read", "Latency - Read", Type.DOUBLE, Unit.MILLISECONDS)
                        .setWeightFieldName("performance.iops.read")
                        .setAggregations(AggregateType.WEIGHTED_AVG, AggregateType.WEIGHTED_AVG, AggregateType.AVG)
                        .setMetricIdx(5)
        , createPerformanceSearchMetaData("performance.latency.write", "Latency - Write", Type.DOUBLE, Unit.MILLISECONDS)
                        .setWeightFieldName("performance.iops.write")
                        .setAggregations(AggregateType.WEIGHTED_AVG, AggregateType.WEIGHTED_AVG, AggregateType.AVG)
                        .setMetricIdx(6)
        , createPerformanceSearchMetaData("performance.latency.total", "Latency - Total", Type.DOUBLE, Unit.MILLISECONDS)
                        .setWeightFieldName("performance.iops.total")
                        .setAggregations(AggregateType.WEIGHTED_AVG, AggregateType.WEIGHTED_AVG, AggregateType.AVG)
                        .setMetricIdx(7)
        , createPerformanceSearchMetaData("performance.latency.totalMax", "Latency - Max", Type.DOUBLE, Unit.MILLISECONDS)
                        .setIndexedFieldName("performance.latency.total").setMonitoringAllowed(false)
        , createPerformanceSearchMetaData("performance.iops.read", "IOPS - Read", Type.DOUBLE, Unit.IOS)
                        .setMetricIdx(8)
        , createPerformanceSearchMetaData("performance.iops.write", "IOPS - Write", Type.DOUBLE, Unit.IOS)
                        .setMetricIdx(9)
        , createPerformanceSearchMetaData("performance.iops.total", "IOPS - Total", Type.DOUBLE, Unit.IOS)
                        .setMetricIdx(10)
        , createPerformanceSearchMetaData("performance.iops.totalMax", "IOPS - Max", Type.DOUBLE, Unit.IOS)
                        .setIndexedFieldName("performance.iops.total").setMonitoringAllowed(false)
        , createPerformanceSearchMetaData("performance.throughput.read", "Throughput - Read", Type.DOUBLE, Unit.MIBS)
                        .setMetricIdx(11)
        , createPerformanceSearchMetaData("performance.throughput.write", "Throughput - Write", Type.DOUBLE, Unit.MIBS)
                        .setMetricIdx(12)
        , createPerformanceSearchMetaData("performance.throughput.total", "Throughput - Total", Type.DOUBLE, Unit.MIBS)
                        .setMetricIdx(13)
        , createPerformanceSearchMetaData("performance.throughput.totalMax", "Throughput - Max", Type.DOUBLE, Unit.MIBS)
                        .setIndexedFieldName("performance.throughput.total").setMonitoringAllowed(false)
        , createPerformanceSearchMetaData("performance.writePending.total", "Pending Writes - Total", Type.DOUBLE, Unit.NONE)
                        .setMetricIdx(14)
        , createPerformanceSearchMetaData("performance.ioDensity.read", "IO Density - Read", Type.DOUBLE, Unit.IOSTIB)
                        .setMetricIdx(15)
        , createPerformanceSearchMetaData("performance.ioDensity.write", "IO Density - Write", Type.DOUBLE, Unit.IOSTIB)
                        .setMetricIdx(16)
        , createPerformanceSearchMetaData("performance.ioDensity.total", "IO Density - Total", Type.DOUBLE, Unit.IOSTIB)
                        .setMetricIdx(17)
        , createPerformanceSearchMetaData("performance.ioDensity.totalMax", "IO Density - Max", Type.DOUBLE, Unit.IOSTIB)
                        .setIndexedFieldName("performance.ioDensity.total").setMonitoringAllowed(false)
        , createPerformanceSearchMetaData("performance.cacheHitRatio.read", "Cache Hit Ratio - Read", Type.DOUBLE, Unit.PERCENTAGE)
                        .setMetricIdx(18)
        , createPerformanceSearchMetaData("performance.cacheHitRatio.write", "Cache Hit Ratio - Write", Type.DOUBLE, Unit.PERCENTAGE)
                        .setMetricIdx(19)
        , createPerformanceSearchMetaData("performance.cacheHitRatio.total", "Cache Hit Ratio - Total", Type.DOUBLE, Unit.PERCENTAGE)
                        .setMetricIdx(20)
        , createPerformanceSearchMetaData("performance.cacheHitRatio.totalMax", "Cache Hit Ratio - Max", Type.DOUBLE, Unit.PERCENTAGE).
                        setIndexedFieldName("performance.cacheHitRatio.total").setMonitoringAllowed(false)
        , createPerformanceSearchMetaData("performance.timeToFull.total", "Time to Full", Type.INT, Unit.DAYS).setMonitoringAllowed(true)
                        .setAggregations(AggregateType.LAST, AggregateType.LAST, AggregateType.MIN)
                        .setSynthetic(true)
                        .setMetricIdx(21)
        , createPerformanceSearchMetaData("performance.timeToFull.confidenceInterval", "Confidence Interval for Time to Full", Type.INT, Unit.DAYS).setMonitoringAllowed(true)
                        .setAggregations(AggregateType.LAST, AggregateType.LAST, AggregateType.MIN)
                        .setSynthetic(true)
                        .setMetricIdx(22)
        , createPerformanceSearchMetaData("performance.performanceTimeToFull.total", "Performance Time to Full", Type.INT, Unit.DAYS).setMonitoringAllowed(true)
                        .setAggregations(AggregateType.LAST, AggregateType.LAST, AggregateType.MIN)
                        .setSynthetic(true)
                        .setMetricIdx(23)
        , createPerformanceSearchMetaData("performance.capacity.cold", "Cold data capacity", Type.DOUBLE, Unit.BYTE).setMonitoringAllowed(true)
                        .setAggregations(AggregateType.LAST, AggregateType.LAST, AggregateType.SUM)
                        .setSynthetic(true)
                        .setMetricIdx(24)
        , createPerformanceSearchMetaData("performance.capacity.coldHdd", "Cold HDD data capacity", Type.DOUBLE, Unit.BYTE).setMonitoringAllowed(true)
                        .setAggregations(AggregateType.LAST, AggregateType.LAST, AggregateType.SUM)
                        .setSynthetic(true)
                        .setMetricIdx(25)
        , createPerformanceSearchMetaData("performance.capacity.coldSsd", "Cold SSD data capacity", Type.DOUBLE, Unit.BYTE).setMonitoringAllowed(true)
                        .setAggregations(AggregateType.LAST, AggregateType.LAST, AggregateType.SUM)
                        .setSynthetic(true)
                        .setMetricIdx(26)
        , createPerformanceSearchMetaData("performance.capacity.coldVirtualDisk", "Cold Virtual disk data capacity", Type.DOUBLE, Unit.BYTE).setMonitoringAllowed(true)
                        .setAggregations(AggregateType.LAST, AggregateType.LAST, AggregateType.SUM)
                        .setSynthetic(true)
                        .setMetricIdx(27)
        , createPerformanceSearchMetaData("sampleTime", "Sample Time", Type.LONG, Unit.NONE)
                        .setAdvanced()
                        .setMetricIdx(28)
        , createPerformanceSearchMetaData("performance.contract.contractExpiresIn", "Contract Expires In", Type.INT, Unit.DAYS).setMonitoringAllowed(true)
                        .setAggregations(AggregateType.LAST, AggregateType.LAST, AggregateType.MIN)
                        .setSynthetic(true)
                        .setMetricIdx(29)
        , createPerformanceSearchMetaData("performance.contract.warrantyExpiresIn", "Warranty Expires In", Type.INT, Unit.DAYS).setMonitoringAllowed(true)
                        .setAggregations(AggregateType.LAST, AggregateType.LAST, AggregateType.MIN)
                        .setSynthetic(true)
                        .setMetricIdx(30)
        );
    }
}
