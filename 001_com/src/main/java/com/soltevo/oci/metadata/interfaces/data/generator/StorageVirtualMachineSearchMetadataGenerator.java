/*
 * Builds the search field catalogue for storage virtual machines: one SQL query pulls each
 * machine's configuration, the alias of its owning storage and its capacity figures, and
 * generateSearchMetaData maps those columns to named, typed search fields, then appends
 * performance metric fields that carry no query. The constructor hands the base class the object
 * type and every Query constant, and each inventory field points back at Query.CONFIG plus the
 * column it reads. Chained setters on each entry tune search, grouping, aggregation and indexing.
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

/**
 * Relies on the createInventorySearchMetaData and createPerformanceSearchMetaData helpers of
 * SearchObjectMetaDataGenerator to build the entries returned below.
 */
public class StorageVirtualMachineSearchMetadataGenerator extends SearchObjectMetaDataGenerator {

    /**
     * Public field names whose values equal the first argument of the name and storage.name
     * entries below, so renaming one side without the other leaves them out of step.
     */
    public static final String NAME_INDEXED_FIELD_ATTR = "name";
    public static final String STORAGE_NAME_INDEXED_FIELD_ATTR = "storage.name";

    /**
     * Each constant wraps one DbQueryProperties built in the constructor from a query name, the
     * SQL text and the column that identifies rows, and hands it out through
     * QueryPropertiesSupplier.
     */
    private enum Query implements QueryPropertiesSupplier {

        /**
         * The inner join to device leaves out any SVM whose storage row fails the originid,
         * endtime and isDead filters, while the left join to the capacity view keeps SVMs with no
         * capacity row, their capacity columns coming back null. Negative capacities and volume
         * limits are turned into NULL, and the savings ratios are scaled by 100, so a stored 0.25
         * reads as 25 to match Unit.PERCENTAGE.
         */
        CONFIG("config",
               "SELECT svm.objid, svm.name, svm.uuid, svm.type, svm.state, svm.ipspace, "
               + "svm.svmcomment, svm.protocols, device.alias, svm.storageId, "
               + " IF(cap.allocatedCapacityMB < 0, NULL, cap.allocatedCapacityMB) as allocatedCapacityMB, "
               + " IF(cap.usedCapacityMB < 0, NULL, cap.usedCapacityMB) as usedCapacityMB, "
               + " cap.dedupesavings * 100 AS dedupeSavings, cap.compressionsavings * 100 AS compressionSavings, "
               + "IF(svm.internalVolumeLimit < 0, NULL, "
               + " svm.internalVolumeLimit) as internalVolumeLimit "
               + " FROM sanscreen.storage_virtual_machine_current svm "
               + "     JOIN sanscreen.device device ON device.objid = svm.storageId "
               + "         AND device.originid = -1  "
               + "         AND device.endtime = 5000000000000  "
               + "         AND device.isDead = 0 "
               + "     LEFT JOIN sanscreen.storage_virtual_machine_capacity_current_da cap ON cap.objid = svm.objid",
               "svm.objid");

        private DbQueryProperties queryProperties;

        /**
         * Builds the properties once per constant, so getQueryProperties returns the same instance
         * on every call.
         */
        Query(String name, String sqlQuery, String idColName) {
            this.queryProperties = new DbQueryProperties(name, sqlQuery, idColName);
        }

        @Override
        public DbQueryProperties getQueryProperties() {
            return queryProperties;
        }
    }

    public StorageVirtualMachineSearchMetadataGenerator() {
        // EnumSet.allOf registers every Query constant, so a newly added constant reaches the base
        // class without touching this line.
        super(MetaDataObjectType.STORAGE_VIRTUAL_MACHINE, EnumSet.allOf(Query.class));

    }

    @Override
    public Collection<SearchMetaData> generateSearchMetaData() {
        // The last argument of each inventory entry is a column of the CONFIG select: a qualified
        // name such as svm.name for plain columns, the alias for computed ones such as
        // allocatedCapacityMB. Inventory capacity is in MiB and indexed under a .value suffix,
        // while performance capacity is in GiB. Performance entries take distinct, consecutive
        // metric indexes 0 through 13; each latency entry weights its average by the matching IOPS
        // field, and capacity aggregates as LAST, LAST, SUM where latency uses WEIGHTED_AVG,
        // WEIGHTED_AVG, AVG.
        return Arrays.asList(
                createInventorySearchMetaData("name", "Name", Type.TEXT, Query.CONFIG, "svm.name")
                        .setGlobalSearch().setGroupable(false),
                createInventorySearchMetaData("uuid", "UUID", Type.KEYWORD, Query.CONFIG, "svm.uuid")
                        .setGlobalSearch().setGroupable(false),
                createInventorySearchMetaData("storage.id", "Storage Id", Type.LONG, Query.CONFIG, "svm.storageId",
                        true),
                createInventorySearchMetaData("storage.name", "Storage", Type.TEXT, Query.CONFIG, "device.alias"),
                createInventorySearchMetaData("type", "Type", Type.KEYWORD, Query.CONFIG, "svm.type"),
                createInventorySearchMetaData("state", "State", Type.KEYWORD, Query.CONFIG, "svm.state"),
                createInventorySearchMetaData("ipSpace", "IPspace", Type.TEXT, Query.CONFIG, "svm.ipspace"),
                createInventorySearchMetaData("protocols", "Allowed Protocols", Type.KEYWORD, Query.CONFIG, "svm.protocols")
                        .setIsList(),
                createInventorySearchMetaData("internalVolumeLimit", "Internal Volume Limit", Type.INT, Query.CONFIG,
                        "internalVolumeLimit"),
                createInventorySearchMetaData("capacity.dedupeSavings", "DeDuplication Savings", Type.DOUBLE, Unit.PERCENTAGE,
                        Query.CONFIG, "dedupeSavings").setGroupable(false).setGroupByAggregateType(AggregateType.AVG),
                createInventorySearchMetaData("capacity.compressionSavings", "Compression Savings", Type.DOUBLE,
                        Unit.PERCENTAGE, Query.CONFIG, "compressionSavings").setGroupable(false)
                        .setGroupByAggregateType(AggregateType.AVG),
                createInventorySearchMetaData("capacity.total", "Capacity", Type.DOUBLE, Unit.MIB, Query.CONFIG,
                        "allocatedCapacityMB").setIndexedFieldName("capacity.total.value").setGroupable(false)
                        .setGroupByAggregateType(AggregateType.SUM).setAdvanced().setTimeSeriesColumnName("capacity.total"),
                createInventorySearchMetaData("capacity.used", "Used Capacity", Type.DOUBLE, Unit.MIB,
                        Query.CONFIG, "usedCapacityMB").setIndexedFieldName("capacity.used.value")
                        .setGroupable(false).setGroupByAggregateType(AggregateType.SUM)
                        .setAdvanced().setTimeSeriesColumnName("capacity.used"),
                createInventorySearchMetaData("comment", "Comment", Type.TEXT, Query.CONFIG, "svm.svmcomment")
                        .setGroupable(false),

                // PERFORMANCE GROUP
                createPerformanceSearchMetaData("performance.capacity.used", "Capacity - Used", Type.DOUBLE, Unit.GIB)
                        .setAggregations(AggregateType.LAST, AggregateType.LAST, AggregateType.SUM).setMetricIdx(0),
                createPerformanceSearchMetaData("performance.capacity.total", "Capacity - Total", Type.DOUBLE, Unit.GIB)
                        .setAggregations(AggregateType.LAST, AggregateType.LAST, AggregateType.SUM).setMetricIdx(1),
                createPerformanceSearchMetaData("performance.iops.total", "IOPS - Total", Type.DOUBLE, Unit.IOS)
                        .setMetricIdx(2),
                createPerformanceSearchMetaData("performance.iops.read", "IOPS - Read", Type.DOUBLE, Unit.IOS)
                        .setMetricIdx(3),
                createPerformanceSearchMetaData("performance.iops.write", "IOPS - Write", Type.DOUBLE, Unit.IOS)
                        .setMetricIdx(4),
                createPerformanceSearchMetaData("performance.latency.total", "Latency - Total", Type.DOUBLE, Unit.MILLISECONDS)
                        .setWeightFieldName("performance.iops.total").setAggregations(AggregateType.WEIGHTED_AVG,
                        AggregateType.WEIGHTED_AVG, AggregateType.AVG).setMetricIdx(5),
                createPerformanceSearchMetaData("performance.latency.read", "Latency - Read", Type.DOUBLE,
                        Unit.MILLISECONDS).setWeightFieldName("performance.iops.read").setAggregations(
                        AggregateType.WEIGHTED_AVG, AggregateType.WEIGHTED_AVG, AggregateType.AVG).setMetricIdx(6),
                createPerformanceSearchMetaData("performance.latency.write", "Latency - Write", Type.DOUBLE,
                        Unit.MILLISECONDS).setWeightFieldName("performance.iops.write").setAggregations(
                        AggregateType.WEIGHTED_AVG, AggregateType.WEIGHTED_AVG, AggregateType.AVG).setMetricIdx(7),
                createPerformanceSearchMetaData("performance.throughput.total", "Throughput - Total", Type.DOUBLE, Unit.MIBS)
                        .setMetricIdx(8),
                createPerformanceSearchMetaData("performance.throughput.read", "Throughput - Read", Type.DOUBLE,
                        Unit.MIBS).setMetricIdx(9),
                createPerformanceSearchMetaData("performance.throughput.write", "Throughput - Write", Type.DOUBLE,
                        Unit.MIBS).setMetricIdx(10),
                createPerformanceSearchMetaData("performance.ioDensity.read", "IO Density - Read", Type.DOUBLE, Unit.IOSTIB)
                        .setMetricIdx(11),
                createPerformanceSearchMetaData("performance.ioDensity.write", "IO Density - Write", Type.DOUBLE,
                        Unit.IOSTIB).setMetricIdx(12),
                createPerformanceSearchMetaData("performance.ioDensity.total", "IO Density - Total", Type.DOUBLE,
                        Unit.IOSTIB).setMetricIdx(13)
        );
    }
}
