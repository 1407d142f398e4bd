/*
 * Declares how storage pools become searchable: two SQL queries read pool configuration and
 * capacity, the owning storage device's details and the pool's storage nodes. A list of search
 * fields maps each field name, label, type and unit either to a column of one of those queries or
 * to a performance metric index. The constructor hands both queries to the
 * SearchObjectMetaDataGenerator base through EnumSet.allOf, and generateSearchMetaData names the
 * same enum constants, so every inventory field refers to a query the constructor registered.
 * Capacity reaches the inventory fields as MB columns declared in MiB, while the matching
 * performance fields use GiB and metric indices 0 through 25.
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
import com.soltevo.oci.metadata.interfaces.data.enums.CustomType;
import com.soltevo.oci.metadata.interfaces.data.enums.DiskType;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;

/**
 * Adds no state of its own beyond public string constants. The queries live in the nested enum and
 * the base receives them once, at construction. Each call to generateSearchMetaData builds a new
 * list of field definitions through the base's factory methods createInventorySearchMetaData and
 * createPerformanceSearchMetaData. Inventory fields depend on a query constant and one of its
 * columns; performance fields use neither and are tied to a metric position instead.
 */
public class StoragePoolSearchMetaDataGenerator extends SearchObjectMetaDataGenerator {

        /**
         * Field name of the pool name entry, which is the first in the list returned by
         * generateSearchMetaData and the only one that calls setGlobalSearch. It reads sp.name
         * from CONFIG as Type.TEXT. Being public and static, the value can be referenced from
         * outside this class without repeating the literal.
         */
        public static final String NAME_INDEXED_FIELD_ATTR = "name";
        /**
         * Field name of the redundancy entry, read as Type.KEYWORD from the sp.redundancy column
         * of CONFIG. Unlike the capacity columns, that column passes through the query without an
         * IF guard, so whatever the pool row holds, NULL included, is what the field sees.
         */
        public static final String REDUNDANCY_INDEXED_FIELD_ATTR = "redundancy";
        /**
         * Holds the same text as the literal "storage.name" in generateSearchMetaData, which does
         * not reference this constant, so changing one without the other makes them disagree. That
         * entry reads s.alias, the device alias exposed by the derived table s in CONFIG, not a
         * column called name.
         */
        public static final String STORAGE_NAME_INDEXED_FIELD_ATTR = "storage.name";
        /**
         * Also repeated as a literal in the field list rather than referenced there. The entry
         * reads s.ip, which is the device's DisplayIP attribute when that attribute exists and the
         * device's own ip column otherwise, because COALESCE takes the first non-NULL of the two.
         */
        public static final String STORAGE_IP_INDEXED_FIELD_ATTR = "storage.ip";

        /**
         * Takes no arguments, so every instance is bound to MetaDataObjectType.STORAGE_POOL and to
         * the same pair of queries.
         */
        public StoragePoolSearchMetaDataGenerator() {
                // EnumSet.allOf holds every Query constant, here CONFIG and STORAGE_NODES,
                // iterated in declaration order. A constant added to the enum therefore reaches
                // the base without touching this line. A constant that is removed must also be
                // removed from generateSearchMetaData, which names the constants directly.
                super(MetaDataObjectType.STORAGE_POOL, EnumSet.allOf(Query.class));
        }

        /**
         * Each constant bundles a query name, its SQL text and the id column into one
         * DbQueryProperties; both queries name sp.objid as that column and keep only pools with
         * includeInDwhCapacity = 1. In CONFIG the inner joins drop a pool with no row in the
         * capacity table, or whose storageId matches no device in the derived table s. That table
         * keeps only devices with isDead = 0 and the fixed originid and endtime values. The LEFT
         * JOIN on the disk table keeps pools without a disk row and leaves their minDisk columns
         * NULL.
         */
        private enum Query implements QueryPropertiesSupplier {
                /**
                 * Each IF(x >= 0, x, NULL) turns a negative value into NULL, and a NULL x stays
                 * NULL since the test is not true: -1 gives NULL, 2048 gives 2048.
                 * usedCapacityRatio also requires a positive allocated value, so zero never
                 * reaches the division; 750 used of 1000 gives 75.00. Savings are multiplied by
                 * 100, so 0.25 becomes 25, and minDiskCapacityGB times 1024 gives MB, so 2 becomes
                 * 2048. In s, MAX(IF(a.name = ..., a.value, NULL)) pivots attribute rows into one
                 * column per name, and the attribute filters sit in the ON clause so devices
                 * without attributes survive with NULLs.
                 */
                CONFIG("config",
                                " SELECT   "
                                                + "sp.objid, "
                                                + " sp.name, "
                                                + " s.objid, "
                                                + " s.alias, "
                                                + " s.model, "
                                                + " s.vendor, "
                                                + " s.family, "
                                                + " s.ip, "
                                                + " sp.type, "
                                                + " sp.autoTiering, "
                                                + " sp.isVirtual, "
                                                + " IF(cda.totalAllocatedMB >= 0, cda.totalAllocatedMB, NULL) AS totalAllocatedCapacityMB, "
                                                + " IF(sp.snapshotAllocatedCapacityMB >= 0, sp.snapshotAllocatedCapacityMB, NULL) AS snapshotAllocatedCapacityMB, "
                                                + " IF(sp.dataAllocatedCapacityMB >= 0, sp.dataAllocatedCapacityMB, NULL) AS dataAllocatedCapacityMB, "
                                                + " IF(sp.otherAllocatedCapacityMB >= 0, sp.otherAllocatedCapacityMB, NULL) AS otherAllocatedCapacityMB, "
                                                + " IF(sp.physicalDiskCapacityMB >= 0, sp.physicalDiskCapacityMB, NULL) AS physicalDiskCapacityMB, "
                                                + " IF(sp.softLimitMB >= 0, sp.softLimitMB, NULL) AS softLimitMB, "
                                                + " sp.redundancy, "
                                                + " sp.vendorTier, "
                                                + " sp.usesFlashPools, "
                                                + " cda.dedupesavings * 100 AS dedupesavings, "
                                                + " cda.compressionsavings * 100 AS compressionsavings, "
                                                + " IF(cda.totalUsedCapacityMB >= 0, cda.totalUsedCapacityMB, NULL) AS totalUsedCapacityMB,  "
                                                + " IF(IFNULL(cda.totalUsedCapacityMB, -1) >= 0 AND cda.totalAllocatedMB > 0, ROUND(cda.totalUsedCapacityMB/cda.totalAllocatedMB * 100, 2), NULL) AS usedCapacityRatio,  "
                                                + " IF(cda.otherUsedCapacityMB >= 0, cda.otherUsedCapacityMB, NULL) AS otherUsedCapacityMB, "
                                                + " IF(cda.dataUsedCapacityMB >= 0, cda.dataUsedCapacityMB, NULL) AS dataUsedCapacityMB, "
                                                + " IF(cda.snapshotUsedCapacityMB >= 0, cda.snapshotUsedCapacityMB, NULL) AS snapshotUsedCapacityMB, "
                                                + " IF(da.minDiskSpeed >= 0, da.minDiskSpeed, NULL) AS minDiskSpeed, "
                                                + " da.minDiskType, "
                                                + " IF(da.minDiskCapacityGB >= 0, da.minDiskCapacityGB * 1024, NULL) AS minDiskCapacityMB "
                                                + "FROM  "
                                                + "sanscreen.storage_pool_current sp  "
                                                + " JOIN sanscreen.storage_pool_capacity_current_da cda  "
                                                + "   ON cda.objid = sp.objid  "
                                                + " LEFT JOIN sanscreen.storage_pool_current_da da  "
                                                + "   ON da.objid = sp.objid  "
                                                + " JOIN "
                                                + "    (SELECT  "
                                                + "     d.objid AS objid, "
                                                + "     d.alias AS alias, "
                                                + "     MAX(IF(a.name = 'Model', a.value, NULL)) AS model, "
                                                + "     MAX(IF(a.name = 'Manufacturer', a.value, NULL)) AS vendor, "
                                                + "     MAX(IF(a.name = 'Family', a.value, NULL)) AS family, "
                                                + "      COALESCE(MAX(IF(a.name='DisplayIP', a.value, NULL)), d.ip) AS ip "
                                                + "   FROM  "
                                                + "    sanscreen.device d  "
                                                + "     LEFT JOIN sanscreen.attribute a  "
                                                + "       ON d.objid = a.objid  "
                                                + "       AND a.originid = - 1  "
                                                + "       AND a.endtime = 5000000000000 "
                                                + "    WHERE d.originid = - 1 "
                                                + "      AND d.endtime = 5000000000000 "
                                                + "      AND d.isDead = 0 "
                                                + "    GROUP BY d.objid) AS s "
                                                + "    ON s.objid = sp.storageId "
                                                + "WHERE sp.includeInDwhCapacity = 1 ",
                                "sp.objid"),
                /**
                 * Returns one row per node-to-pool link rather than one per pool: a pool linked to
                 * three nodes yields three rows that share the same sp.objid, each carrying that
                 * node's id, model and name. Matching this, the fields reading sn.name and
                 * sn.model call setIsList. The inner joins drop nodes with no link and links to
                 * pools without includeInDwhCapacity = 1, the same pool filter CONFIG uses. Only
                 * storageNodeId is aliased here, so the other fields refer to sn.name and sn.model
                 * with their table prefix.
                 */
                STORAGE_NODES("storagenode",
                                " SELECT sp.objid, "
                                                + "sn.objid AS storageNodeId, "
                                                + "sn.model, "
                                                + "sn.name "
                                                + " FROM sanscreen.storage_node_current sn "
                                                + " JOIN sanscreen.storage_node_to_storage_pool_current snsp "
                                                + " ON snsp.storageNodeId = sn.objid "
                                                + " JOIN sanscreen.storage_pool_current sp "
                                                + " ON sp.objid = snsp.storagePoolId AND sp.includeInDwhCapacity=1",
                                "sp.objid");

                /**
                 * Assigned once per constant by the constructor and only read afterwards in the
                 * shown code, so every call to getQueryProperties on one constant hands out the
                 * same instance.
                 */
                private DbQueryProperties queryProperties;

                /**
                 * Runs once for each constant when the enum class is initialized, so each constant
                 * gets a single DbQueryProperties. The arguments come in this order: query name
                 * (config or storagenode), SQL text, id column. The SQL strings are concatenated
                 * from literals, so the spaces at each piece's edges are what keep keywords such
                 * as FROM and JOIN apart from the neighbouring text.
                 */
                Query(String name, String sqlQuery, String idColName) {
                        // The name, SQL and id column are held only inside this object; the enum
                        // keeps no separate copies, so getQueryProperties is the one way to read
                        // them back.
                        this.queryProperties = new DbQueryProperties(name, sqlQuery, idColName);
                }

                /**
                 * Provides the QueryPropertiesSupplier accessor, the only route in this class from
                 * a constant to its name, SQL and id column.
                 */
                @Override
                public DbQueryProperties getQueryProperties() {
                        // Returns the stored reference itself on every call, with no copy.
                        return queryProperties;
                }
        }

        /**
         * Calls the factory methods anew on every call and returns the results through
         * Arrays.asList, a fixed-size list on which add and remove throw
         * UnsupportedOperationException. The order is 32 inventory fields, bound to CONFIG or
         * STORAGE_NODES columns, followed by 29 performance fields. Each inventory column string
         * matches a column or alias in its query's SELECT list; for example,
         * totalAllocatedCapacityMB is the alias of an IF expression, so renaming either side
         * requires renaming the other. The minDiskType entry passes the DiskType enum class where
         * the other entries pass a Type constant, followed by null.
         */
        @Override
        public Collection<SearchMetaData> generateSearchMetaData() {
                // Capacity fields group with SUM, percentage fields with AVG and the disk minimums
                // with MIN, so pools of 1000 and 500 MiB sum to 1500 while ratios of 40 and 60
                // average to 50. Each setTimeSeriesColumnName value equals a performance field
                // name minus its performance. prefix; for example, capacity.total pairs with
                // performance.capacity.total. Metric indices run from 0 to 25 without repeats. The
                // three totalMax entries take no index, point at the matching total through
                // setIndexedFieldName and call setMonitoringAllowed(false). Only the two
                // timeToFull entries, which count days, are synthetic and use MIN as their third
                // aggregation.
                return Arrays.asList(
                                createInventorySearchMetaData(NAME_INDEXED_FIELD_ATTR, "Name", Type.TEXT, Query.CONFIG,
                                                "sp.name")
                                                .setGlobalSearch(),
                                createInventorySearchMetaData("storageNodes.id", "Nodes Id",
                                                Type.LONG, Query.STORAGE_NODES, "storageNodeId").setAdvanced(),
                                createInventorySearchMetaData("storageNodes.name", "Nodes",
                                                Type.TEXT, Query.STORAGE_NODES, "sn.name").setIsList(),
                                createInventorySearchMetaData("storageNodes.model", "Nodes Model",
                                                Type.TEXT, Query.STORAGE_NODES, "sn.model").setIsList(),
                                createInventorySearchMetaData("storage.id", "Storage Id",
                                                Type.LONG, Query.CONFIG, "s.objid", true),
                                createInventorySearchMetaData("storage.name", "Storage",
                                                Type.TEXT, Query.CONFIG, "s.alias"),
                                createInventorySearchMetaData("storage.model", "Model",
                                                Type.KEYWORD, Query.CONFIG, "s.model"),
                                createInventorySearchMetaData("storage.vendor", "Vendor",
                                                Type.KEYWORD, Query.CONFIG, "s.vendor"),
                                createInventorySearchMetaData("storage.family", "Family",
                                                Type.KEYWORD, Query.CONFIG, "s.family"),
                                createInventorySearchMetaData("storage.ip", "Storage IP",
                                                Type.TEXT, Query.CONFIG, "s.ip"),
                                createInventorySearchMetaData("type", "Type",
                                                Type.KEYWORD, Query.CONFIG, "sp.type"),
                                createInventorySearchMetaData("isAutoTiering", "Auto Tiering",
                                                Type.BOOLEAN, Query.CONFIG, "sp.autoTiering"),
                                createInventorySearchMetaData("isVirtual", "Is Virtual",
                                                Type.BOOLEAN, Query.CONFIG, "sp.isVirtual"),
                                createInventorySearchMetaData(REDUNDANCY_INDEXED_FIELD_ATTR, "Redundancy",
                                                Type.KEYWORD, Query.CONFIG, "sp.redundancy"),
                                createInventorySearchMetaData("vendorTier", "Vendor Tier",
                                                Type.KEYWORD, Query.CONFIG, "sp.vendorTier"),
                                createInventorySearchMetaData("usesFlashPools", "Uses Flash Pools",
                                                Type.BOOLEAN, Query.CONFIG, "sp.usesFlashPools"),
                                createInventorySearchMetaData("capacity.dedupeSavings", "DeDuplication Savings",
                                                Type.DOUBLE, Unit.PERCENTAGE, Query.CONFIG, "dedupesavings")
                                                .setGroupable(false).setGroupByAggregateType(AggregateType.AVG),
                                createInventorySearchMetaData("capacity.compressionSavings", "Compression Savings",
                                                Type.DOUBLE, Unit.PERCENTAGE, Query.CONFIG, "compressionsavings")
                                                .setGroupable(false).setGroupByAggregateType(AggregateType.AVG),
                                createInventorySearchMetaData("capacity.total", "Capacity",
                                                Type.DOUBLE, Unit.MIB, Query.CONFIG, "totalAllocatedCapacityMB")
                                                .setIndexedFieldName("capacity.total.value")
                                                .setGroupable(false).setGroupByAggregateType(AggregateType.SUM)
                                                .setAdvanced()
                                                .setTimeSeriesColumnName("capacity.total"),
                                createInventorySearchMetaData("capacity.usedRatio", "Used Capacity Ratio",
                                                Type.DOUBLE, Unit.PERCENTAGE, Query.CONFIG, "usedCapacityRatio")
                                                .setGroupable(false).setGroupByAggregateType(AggregateType.AVG)
                                                .setAdvanced()
                                                .setTimeSeriesColumnName("capacityRatio.used"),
                                createInventorySearchMetaData("capacity.used", "Used Capacity",
                                                Type.DOUBLE, Unit.MIB, Query.CONFIG, "totalUsedCapacityMB")
                                                .setIndexedFieldName("capacity.used.value")
                                                .setGroupable(false).setGroupByAggregateType(AggregateType.SUM)
                                                .setAdvanced()
                                                .setTimeSeriesColumnName("capacity.used"),
                                createInventorySearchMetaData("capacity.softLimit", "Capacity Soft Limit",
                                                Type.DOUBLE, Unit.MIB, Query.CONFIG, "softLimitMB")
                                                .setGroupable(false).setGroupByAggregateType(AggregateType.SUM)
                                                .setAdvanced()
                                                .setTimeSeriesColumnName("capacity.softLimit"),
                                createInventorySearchMetaData("capacity.raw", "Raw Capacity",
                                                Type.DOUBLE, Unit.MIB, Query.CONFIG, "physicalDiskCapacityMB")
                                                .setGroupable(false).setGroupByAggregateType(AggregateType.SUM)
                                                .setAdvanced()
                                                .setTimeSeriesColumnName("capacity.raw"),
                                createInventorySearchMetaData("capacity.total.breakdowns.snapshot",
                                                "Snapshot Reserve",
                                                Type.DOUBLE, CustomType.CAPACITY, Unit.MIB, Query.CONFIG,
                                                "snapshotAllocatedCapacityMB")
                                                .setGroupable(false)
                                                .setGroupByAggregateType(AggregateType.SUM)
                                                .setAdvanced()
                                                .setTimeSeriesColumnName("snapshotCapacity.reserved"),
                                createInventorySearchMetaData("capacity.used.breakdowns.snapshot", "Snapshot Used",
                                                Type.DOUBLE, CustomType.CAPACITY, Unit.MIB, Query.CONFIG,
                                                "snapshotUsedCapacityMB")
                                                .setGroupable(false).setGroupByAggregateType(AggregateType.SUM)
                                                .setAdvanced()
                                                .setTimeSeriesColumnName("snapshotCapacity.used"),
                                createInventorySearchMetaData("capacity.total.breakdowns.data", "Data Total",
                                                Type.DOUBLE, CustomType.CAPACITY, Unit.MIB, Query.CONFIG,
                                                "dataAllocatedCapacityMB")
                                                .setGroupable(false)
                                                .setGroupByAggregateType(AggregateType.SUM)
                                                .setAdvanced()
                                                .setTimeSeriesColumnName("dataCapacity.total"),
                                createInventorySearchMetaData("capacity.used.breakdowns.data", "Data Used",
                                                Type.DOUBLE, CustomType.CAPACITY, Unit.MIB, Query.CONFIG,
                                                "dataUsedCapacityMB")
                                                .setGroupable(false).setGroupByAggregateType(AggregateType.SUM)
                                                .setAdvanced()
                                                .setTimeSeriesColumnName("dataCapacity.used"),
                                createInventorySearchMetaData("capacity.total.breakdowns.other", "Other Total",
                                                Type.DOUBLE, CustomType.CAPACITY, Unit.MIB, Query.CONFIG,
                                                "otherAllocatedCapacityMB")
                                                .setGroupable(false)
                                                .setGroupByAggregateType(AggregateType.SUM)
                                                .setAdvanced()
                                                .setTimeSeriesColumnName("otherCapacity.total"),
                                createInventorySearchMetaData("capacity.used.breakdowns.other", "Other Used",
                                                Type.DOUBLE, CustomType.CAPACITY, Unit.MIB, Query.CONFIG,
                                                "otherUsedCapacityMB")
                                                .setGroupable(false).setGroupByAggregateType(AggregateType.SUM)
                                                .setAdvanced()
                                                .setTimeSeriesColumnName("otherCapacity.used"),

                                createInventorySearchMetaData("minDiskSpeed", "Lowest Disk Speed",
                                                Type.INT, Unit.RPM, Query.CONFIG, "minDiskSpeed")
                                                .setGroupable(false)
                                                .setGroupByAggregateType(AggregateType.MIN),
                                createInventorySearchMetaData("minDiskType", "Least Performing Disk Type",
                                                DiskType.class, null, Query.CONFIG, "da.minDiskType"),
                                createInventorySearchMetaData("minDiskSize.total", "Smallest Disk Size",
                                                Type.DOUBLE, Unit.MIB, Query.CONFIG, "minDiskCapacityMB")
                                                .setGroupable(false)
                                                .setGroupByAggregateType(AggregateType.MIN),

                                createPerformanceSearchMetaData("performance.capacity.used", "Capacity - Used",
                                                Type.DOUBLE, Unit.GIB)
                                                .setAggregations(AggregateType.LAST, AggregateType.LAST,
                                                                AggregateType.SUM)
                                                .setMetricIdx(0),
                                createPerformanceSearchMetaData("performance.capacity.total", "Capacity - Total",
                                                Type.DOUBLE, Unit.GIB)
                                                .setAggregations(AggregateType.LAST, AggregateType.LAST,
                                                                AggregateType.SUM)
                                                .setMetricIdx(1),
                                createPerformanceSearchMetaData("performance.capacity.softLimit",
                                                "Capacity - Soft Limit",
                                                Type.DOUBLE, Unit.GIB)
                                                .setAggregations(AggregateType.LAST, AggregateType.LAST,
                                                                AggregateType.SUM)
                                                .setMetricIdx(2),
                                createPerformanceSearchMetaData("performance.capacity.raw", "Capacity - Raw",
                                                Type.DOUBLE, Unit.GIB)
                                                .setAggregations(AggregateType.LAST, AggregateType.LAST,
                                                                AggregateType.SUM)
                                                .setMetricIdx(3),
                                createPerformanceSearchMetaData("performance.dataCapacity.used",
                                                "Data Capacity - Used", Type.DOUBLE, Unit.GIB)
                                                .setAggregations(AggregateType.LAST, AggregateType.LAST,
                                                                AggregateType.SUM)
                                                .setMetricIdx(4),
                                createPerformanceSearchMetaData("performance.dataCapacity.total",
                                                "Data Capacity - Total", Type.DOUBLE, Unit.GIB)
                                                .setAggregations(AggregateType.LAST, AggregateType.LAST,
                                                                AggregateType.SUM)
                                                .setMetricIdx(5),
                                createPerformanceSearchMetaData("performance.otherCapacity.used",
                                                "Other Capacity - Used", Type.DOUBLE, Unit.GIB)
                                                .setAggregations(AggregateType.LAST, AggregateType.LAST,
                                                                AggregateType.SUM)
                                                .setMetricIdx(6),
                                createPerformanceSearchMetaData("performance.otherCapacity.total",
                                                "Other Capacity - Total", Type.DOUBLE, Unit.GIB)
                                                .setAggregations(AggregateType.LAST, AggregateType.LAST,
                                                                AggregateType.SUM)
                                                .setMetricIdx(7),
                                createPerformanceSearchMetaData("performance.snapshotCapacity.reserved",
                                                "Snapshot Capacity - Reserved", Type.DOUBLE, Unit.GIB)
                                                .setAggregations(AggregateType.LAST, AggregateType.LAST,
                                                                AggregateType.SUM)
                                                .setMetricIdx(8),
                                createPerformanceSearchMetaData("performance.snapshotCapacity.used",
                                                "Snapshot Capacity - Used", Type.DOUBLE, Unit.GIB)
                                                .setAggregations(AggregateType.LAST, AggregateType.LAST,
                                                                AggregateType.SUM)
                                                .setMetricIdx(9),
                                createPerformanceSearchMetaData("performance.capacity.reserved",
                                                "Capacity - Reserved", Type.DOUBLE, Unit.GIB)
                                                .setAggregations(AggregateType.LAST, AggregateType.LAST,
                                                                AggregateType.SUM)
                                                .setMetricIdx(10),
                                createPerformanceSearchMetaData("performance.capacity.provisioned",
                                                "Capacity - Provisioned", Type.DOUBLE, Unit.GIB)
                                                .setAggregations(AggregateType.LAST, AggregateType.LAST,
                                                                AggregateType.SUM)
                                                .setMetricIdx(11),
                                createPerformanceSearchMetaData("performance.capacityRatio.overCommit",
                                                "Capacity Ratio - Over Commit",
                                                Type.DOUBLE, Unit.PERCENTAGE).setAggregations(AggregateType.LAST,
                                                                AggregateType.LAST, AggregateType.AVG)
                                                .setMetricIdx(12),
                                createPerformanceSearchMetaData("performance.capacityRatio.used",
                                                "Capacity Ratio - Used",
                                                Type.DOUBLE, Unit.PERCENTAGE).setAggregations(AggregateType.LAST,
                                                                AggregateType.LAST, AggregateType.AVG)
                                                .setMetricIdx(13),
                                createPerformanceSearchMetaData("performance.snapshotCapacityRatio.used",
                                                "Snapshot Capacity Ratio - Used", Type.DOUBLE, Unit.PERCENTAGE)
                                                .setAggregations(AggregateType.LAST, AggregateType.LAST,
                                                                AggregateType.AVG)
                                                .setMetricIdx(14),
                                createPerformanceSearchMetaData("performance.iops.read", "IOPS - Read",
                                                Type.DOUBLE, Unit.IOS).setMetricIdx(15),
                                createPerformanceSearchMetaData("performance.iops.write", "IOPS - Write",
                                                Type.DOUBLE, Unit.IOS).setMetricIdx(16),
                                createPerformanceSearchMetaData("performance.iops.total", "IOPS - Total",
                                                Type.DOUBLE, Unit.IOS).setMetricIdx(17),
                                createPerformanceSearchMetaData("performance.iops.totalMax", "IOPS - Max",
                                                Type.DOUBLE, Unit.IOS)
                                                .setIndexedFieldName("performance.iops.total")
                                                .setMonitoringAllowed(false),
                                createPerformanceSearchMetaData("performance.throughput.read", "Throughput - Read",
                                                Type.DOUBLE, Unit.MIBS).setMetricIdx(18),
                                createPerformanceSearchMetaData("performance.throughput.write", "Throughput - Write",
                                                Type.DOUBLE, Unit.MIBS).setMetricIdx(19),
                                createPerformanceSearchMetaData("performance.throughput.total", "Throughput - Total",
                                                Type.DOUBLE, Unit.MIBS).setMetricIdx(20),
                                createPerformanceSearchMetaData("performance.throughput.totalMax", "Throughput - Max",
                                                Type.DOUBLE, Unit.MIBS)
                                                .setIndexedFieldName("performance.throughput.total")
                                                .setMonitoringAllowed(false),
                                createPerformanceSearchMetaData("performance.utilization.read", "Utilization - Read",
                                                Type.DOUBLE,
                                                Unit.PERCENTAGE).setMetricIdx(21),
                                createPerformanceSearchMetaData("performance.utilization.write", "Utilization - Write",
                                                Type.DOUBLE, Unit.PERCENTAGE).setMetricIdx(22),
                                createPerformanceSearchMetaData("performance.utilization.total", "Utilization - Total",
                                                Type.DOUBLE, Unit.PERCENTAGE).setMetricIdx(23),
                                createPerformanceSearchMetaData("performance.utilization.totalMax",
                                                "Utilization - Max",
                                                Type.DOUBLE, Unit.PERCENTAGE)
                                                .setIndexedFieldName("performance.utilization.total")
                                                .setMonitoringAllowed(false),
                                createPerformanceSearchMetaData("performance.timeToFull.total", "Time to Full",
                                                Type.INT,
                                                Unit.DAYS)
                                                .setMonitoringAllowed(true)
                                                .setAggregations(AggregateType.LAST, AggregateType.LAST,
                                                                AggregateType.MIN)
                                                .setSynthetic(true).setMetricIdx(24),
                                createPerformanceSearchMetaData("performance.timeToFull.confidenceInterval",
                                                "Confidence Interval for Time to Full", Type.INT,
                                                Unit.DAYS)
                                                .setMonitoringAllowed(true)
                                                .setAggregations(AggregateType.LAST, AggregateType.LAST,
                                                                AggregateType.MIN)
                                                .setSynthetic(true).setMetricIdx(25));
        }
}
