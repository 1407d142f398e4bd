/*
 * Describes the searchable fields of a hypervisor virtual machine: which SQL query supplies each
 * inventory field, and how each performance metric is typed, measured and aggregated. The private
 * Query enum holds one DbQueryProperties per query, and each names the result column that carries
 * the virtual machine id. The constructor hands every Query constant to the superclass through
 * EnumSet.allOf. generateSearchMetaData then builds a fixed list. Each inventory entry in it names
 * a Query constant and a column of that query's result, and each performance entry either gets a
 * metric index or points at another indexed field.
 */
package com.soltevo.oci.metadata.interfaces.data.generator;

import com.soltevo.oci.common.CommonConstant;
import com.soltevo.oci.core.interfaces.MetaDataObjectType;
import com.soltevo.oci.metadata.interfaces.Unit;
import com.soltevo.oci.metadata.interfaces.data.DbQueryProperties;
import com.soltevo.oci.metadata.interfaces.data.QueryPropertiesSupplier;
import com.soltevo.oci.metadata.interfaces.data.SearchMetaData;
import com.soltevo.oci.metadata.interfaces.data.SearchObjectMetaDataGenerator;
import com.soltevo.oci.metadata.interfaces.data.Type;
import com.soltevo.oci.metadata.interfaces.data.enums.AggregateType;
import com.soltevo.oci.metadata.interfaces.data.enums.VirtualMachineGuestState;
import com.soltevo.oci.metadata.interfaces.data.enums.VirtualMachineGuestStateConverter;
import com.soltevo.oci.metadata.interfaces.data.enums.VirtualMachinePowerState;
import com.soltevo.oci.metadata.interfaces.data.enums.VirtualMachinePowerStateConverter;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;

/**
 * Extends SearchObjectMetaDataGenerator and overrides only generateSearchMetaData; the queries
 * reach the superclass through the constructor alone.
 */
public class VirtualMachineSearchMetaDataGenerator extends SearchObjectMetaDataGenerator {

    /**
     * Application link table name, passed together with APPLICATION_SOURCE_OBJECT_ID to
     * ApplicationRelationSqlHelper for both the full and the incremental application query.
     */
    private static final String APPLICATION_TABLE_NAME = "sanscreen.application_to_vm_current";
    /**
     * Serves twice: as the helper's source column argument and as the APPLICATION query's id
     * column.
     */
    private static final String APPLICATION_SOURCE_OBJECT_ID = "vmId";

    /**
     * Field names of the name, ip and os inventory entries in generateSearchMetaData; changing a
     * value here renames that indexed field.
     */
    public static final String NAME_INDEXED_FIELD_ATTR = "name";
    public static final String IP_INDEXED_FIELD_ATTR = "ip";
    public static final String OS_INDEXED_FIELD_ATTR = "os";

    public VirtualMachineSearchMetaDataGenerator() {
        // Registers every Query constant with the superclass, so a constant added to the enum is
        // included without changing this call; the object type ties all fields below to hypervisor
        // virtual machines.
        super(MetaDataObjectType.HV_VIRTUAL_MACHINE, EnumSet.allOf(Query.class));
    }

    /**
     * Each constant carries a short name, a SQL text and the name of the column holding the
     * virtual machine id. Queries that alias vm.objid AS vmId pass vmId as that column, and the
     * others pass vm.objid.
     */
    private enum Query implements QueryPropertiesSupplier {
        /**
         * Negative memory, processor and used-capacity values become NULL. usedCapacityRatio is
         * computed only when a capacity row exists with a non-negative used value and provisioned
         * capacity is above zero. A missing join row (IFNULL gives -1) or zero provisioning
         * therefore yields NULL rather than a quotient. For example, 250 used of 1000 provisioned
         * gives ROUND(0.25 * 100, 2) = 25.00. The LEFT JOIN keeps virtual machines that have no
         * capacity row.
         */
        CONFIG("config",
                " SELECT vm.objid, vm.name, vm.dnsName, vm.ips, "
                        + " vm.provisionedCapacityMB as provisionedCapacityMB, "
                        + " vm.os, "
                        + " IF(vm.memory >= 0, vm.memory, NULL) AS memory, "
                        + " IF(vm.processors >= 0, vm.processors, NULL) AS processors, "
                        + " vm.guestState, vm.powerState, "
                        + " IF(cda.usedCapacityMB >= 0, cda.usedCapacityMB, NULL) AS usedCapacityMB,  "
                        + " IF(IFNULL(cda.usedCapacityMB, -1) >= 0 AND vm.provisionedCapacityMB > 0, "
                        + "ROUND(cda.usedCapacityMB/vm.provisionedCapacityMB * 100, 2), NULL) AS usedCapacityRatio "
                        + " FROM sanscreen.hv_virtual_machine_current vm "
                        + " LEFT JOIN sanscreen.hv_virtual_machine_capacity_current_da cda "
                        + " ON vm.objid = cda.objid ",
                "vm.objid"),

        /**
         * Inner join: a virtual machine whose hostId matches no compute resource deviceId returns
         * no row here, and the host.* entries read only from this query.
         */
        HOST("host",
                " SELECT vm.objid, vm.hostId, cr.name, cr.ip, cr.os "
                        + " FROM sanscreen.hv_virtual_machine_current vm "
                        + " JOIN sanscreen.compute_resource_current cr "
                        + " ON vm.hostId = cr.deviceId ",
                "vm.objid"),

        /**
         * Cluster name comes from the hypervisor server row that shares the machine's hostId; a
         * host with no such row produces no row for the machine.
         */
        CLUSTER_NAME("cluster",
                " SELECT vm.objid, hv.clusterName "
                        + " FROM sanscreen.hv_server_current hv "
                        + " JOIN sanscreen.hv_virtual_machine_current vm "
                        + " ON hv.hostId = vm.hostId ",
                "vm.objid"),

        /**
         * ds.objid is aliased to dataStoreId so that it does not clash with vm.objid in the
         * result; the dataStore.id entry reads that alias.
         */
        DATA_STORE_NAME("datastore",
                " SELECT vm.objid, ds.name, ds.objid AS dataStoreId "
                        + " FROM sanscreen.hv_data_store_current ds "
                        + " JOIN sanscreen.hv_virtual_machine_current vm "
                        + " ON ds.objid = vm.dataStoreId ",
                "vm.objid"),

        /**
         * Collects storage aliases reachable from a machine through fibre channel logical paths
         * and through NAS paths. UNION drops duplicate rows, so a machine that reaches the same
         * storage both ways lists it once. Device rows are limited by originid = -1 and the
         * END_DATE_STRING end time. Both halves alias the machine id as vmId, which is why vmId is
         * the id column.
         */
        STORAGE_NAME("storage",
                " SELECT DISTINCT vm.objid AS vmId, d.alias AS storageName " +
                        " FROM sanscreen.hv_virtual_machine_current vm " +
                        " JOIN sanscreen.hv_fc_logical_current fc " +
                        " ON vm.objid = fc.vmId " +
                        " JOIN sanscreen.device d " +
                        " ON fc.storageId = d.objid AND d.originid = -1 AND d.endtime = " + CommonConstant.END_DATE_STRING + " " +
                        " UNION " +
                        " SELECT DISTINCT vm.objid AS vmId, d.alias AS storageName " +
                        " FROM sanscreen.hv_virtual_machine_current vm " +
                        " JOIN sanscreen.hv_nas_path_current nas " +
                        " ON vm.objid = nas.vmId " +
                        " JOIN sanscreen.device d " +
                        " ON nas.storageId=d.objid AND d.originid = -1 AND d.endtime = " + CommonConstant.END_DATE_STRING + " ",
                "vmId"),

        /**
         * Lists volumes reached through fibre channel paths and internal volumes reached through
         * NAS paths. Each row is tagged with the literal 'Volume' or 'InternalVolume', which feeds
         * the storageResources.resourceType field. Both halves must keep the same column order and
         * aliases for the UNION to line up.
         */
        STORAGE_RESOURCE_NAME("resource",
                " SELECT DISTINCT vm.objid AS vmId, v.objid AS srId, v.name AS storageResourceName, 'Volume' AS resourceType " +
                        " FROM sanscreen.hv_virtual_machine_current vm " +
                        " JOIN sanscreen.hv_fc_logical_current fc  " +
                        " ON vm.objid = fc.vmId " +
                        " JOIN sanscreen.volume_current v  " +
                        " ON fc.volumeId=v.objid  " +
                        " UNION  " +
                        " SELECT DISTINCT vm.objid AS vmId, iv.objid AS srId, iv.name AS storageResourceName, 'InternalVolume' AS resourceType " +
                        " FROM sanscreen.hv_virtual_machine_current vm " +
                        " JOIN sanscreen.hv_nas_path_current nas  " +
                        " ON vm.objid = nas.vmId " +
                        " JOIN sanscreen.internal_volume_current iv  " +
                        " ON nas.internalVolumeId = iv.objid ",
                "vmId"),

        /**
         * Takes the vendor from the storage device's Manufacturer attribute, over both path kinds.
         * The attribute join is a LEFT JOIN, so a device without that attribute still yields a row
         * with a NULL vendor. UNION then collapses repeated machine and vendor pairs.
         */
        STORAGE_VENDOR_NAME("storageVendor",
                " SELECT DISTINCT vm.objid AS vmId, a.value AS vendor " +
                        " FROM sanscreen.hv_virtual_machine_current vm " +
                        " JOIN sanscreen.hv_fc_logical_current fc " +
                        " ON vm.objid = fc.vmId " +
                        " JOIN sanscreen.device d " +
                        " ON fc.storageId = d.objid AND d.originid = -1 AND d.endtime = " + CommonConstant.END_DATE_STRING +
                        " LEFT JOIN sanscreen.attribute a " +
                        " ON d.objid = a.objid AND a.originid = -1 AND a.endtime = 5000000000000 AND a.name='Manufacturer' UNION " +
                        " SELECT DISTINCT vm.objid AS vmId, a.value AS vendor" +
                        " FROM sanscreen.hv_virtual_machine_current vm " +
                        " JOIN sanscreen.hv_nas_path_current nas " +
                        " ON vm.objid = nas.vmId " +
                        " JOIN sanscreen.device d " +
                        " ON nas.storageId=d.objid AND d.originid = -1 AND d.endtime = " + CommonConstant.END_DATE_STRING +
                        " LEFT JOIN sanscreen.attribute a " +
                        " ON d.objid = a.objid AND a.originid = -1 AND a.endtime = 5000000000000 AND a.name='Manufacturer' ",
                "vmId"),

        /**
         * The only constant with an incremental query: the helper builds both texts from the link
         * table and id column, and the four-argument constructor stores both. The applications.*
         * entries read columns id, name and priority from this query's result.
         */
        APPLICATION(
                "application",
                ApplicationRelationSqlHelper.createApplicationSqlQuery(APPLICATION_TABLE_NAME, APPLICATION_SOURCE_OBJECT_ID),
                ApplicationRelationSqlHelper.createApplicationIncrementalSqlQuery(APPLICATION_TABLE_NAME, APPLICATION_SOURCE_OBJECT_ID),
                APPLICATION_SOURCE_OBJECT_ID
        );

        /**
         * Set once in the constructor and returned unchanged by getQueryProperties.
         */
        private DbQueryProperties queryProperties;

        /**
         * Used by every constant except APPLICATION; no incremental query is passed.
         */
        Query(String name, String sqlQuery, String idColName) {
            this.queryProperties = new DbQueryProperties(name, sqlQuery, idColName);
        }

        /**
         * Adds an incremental query; used only by APPLICATION.
         */
        Query(String name, String sqlQuery, String incrementalQuery, String idColName) {
            this.queryProperties = new DbQueryProperties(name, sqlQuery, incrementalQuery, idColName);
        }

        @Override
        public DbQueryProperties getQueryProperties() {
            return queryProperties;
        }
    }

    /**
     * Returns a fixed-size list from Arrays.asList, so callers cannot add or remove entries. Each
     * inventory entry's column must exist in its query's result. Columns taken straight from a
     * table use qualified names such as vm.name, while computed or aliased columns use bare names
     * such as provisionedCapacityMB or storageName. The ip entry passes [ ,]+, which as a regular
     * expression matches any run of spaces and commas, such as the ", " in "a, b".
     */
    @Override
    public Collection<SearchMetaData> generateSearchMetaData() {
        // Storage, resource and application entries are marked as lists because their queries can
        // return several rows per machine. Performance entries that carry a metric index each get
        // a distinct value from 0 to 22. The entries named totalMax or totalMaxRate have no index;
        // instead they name the total field they draw on and have monitoring turned off. Read,
        // write and total latency are weighted averages weighted by the matching IOPS field, for
        // example diskLatency.read by diskIops.read.
        return Arrays.asList(
                // Config
                createInventorySearchMetaData(NAME_INDEXED_FIELD_ATTR, "Name", Type.TEXT, Query.CONFIG, "vm.name")
                        .setGlobalSearch().setGroupable(false),
                createInventorySearchMetaData("dnsName", "DNS Name", Type.TEXT, Query.CONFIG, "vm.dnsName")
                        .setGlobalSearch(),
                createInventorySearchMetaData(IP_INDEXED_FIELD_ATTR, "IP", Type.TEXT, Query.CONFIG, "vm.ips")
                        .setGlobalSearch("[ ,]+").setGroupable(false),
                createInventorySearchMetaData("capacity.total", "Capacity", Type.DOUBLE, Unit.MIB, Query.CONFIG, "provisionedCapacityMB")
                        .setGroupable(false).setGroupByAggregateType(AggregateType.SUM).setAdvanced().setTimeSeriesColumnName("capacity.total"),
                createInventorySearchMetaData(OS_INDEXED_FIELD_ATTR, "OS", Type.KEYWORD, Query.CONFIG, "vm.os"),
                createInventorySearchMetaData("memory", "Memory", Type.DOUBLE, Unit.MIB, Query.CONFIG, "memory")
                        .setGroupable(false).setGroupByAggregateType(AggregateType.SUM),
                createInventorySearchMetaData("processors", "Processors", Type.INT, Query.CONFIG, "processors")
                        .setGroupByAggregateType(AggregateType.SUM),
                createInventorySearchMetaData("guestState", "Guest State", VirtualMachineGuestState.class, VirtualMachineGuestStateConverter.INSTANCE, Query.CONFIG, "vm.guestState"),
                createInventorySearchMetaData("powerState", "Power State", VirtualMachinePowerState.class, VirtualMachinePowerStateConverter.INSTANCE, Query.CONFIG, "vm.powerState"),
                createInventorySearchMetaData("capacity.used", "Used Capacity", Type.DOUBLE, Unit.MIB, Query.CONFIG, "usedCapacityMB")
                        .setGroupable(false).setGroupByAggregateType(AggregateType.SUM).setAdvanced().setTimeSeriesColumnName("capacity.used"),

                // Hypervisor
                createInventorySearchMetaData("host.id", "Hypervisor Id", Type.LONG, Query.HOST, "vm.hostId", true),
                createInventorySearchMetaData("host.name", "Hypervisor Name", Type.TEXT, Query.HOST, "cr.name"),
                createInventorySearchMetaData("host.os", "Hypervisor OS", Type.TEXT, Query.HOST, "cr.os"),
                createInventorySearchMetaData("capacity.usedRatio", "Used Capacity Ratio", Type.DOUBLE, Unit.PERCENTAGE, Query.CONFIG, "usedCapacityRatio")
                        .setGroupable(false).setGroupByAggregateType(AggregateType.AVG).setAdvanced().setTimeSeriesColumnName("capacityRatio.used"),
                createInventorySearchMetaData("host.ip", "Hypervisor IP", Type.TEXT, Query.HOST, "cr.ip"),
                createInventorySearchMetaData("host.clusterName", "Cluster", Type.TEXT, Query.CLUSTER_NAME, "hv.clusterName"),


                // Data Store
                createInventorySearchMetaData("dataStore.name", "Datastore", Type.TEXT, Query.DATA_STORE_NAME, "ds.name"),
                createInventorySearchMetaData("dataStore.id", "Datastore Id", Type.LONG, Query.DATA_STORE_NAME, "dataStoreId"),

                // Storage Resources Storage
                createInventorySearchMetaData("storageResources.storage.name", "Storage Name", Type.TEXT, Query.STORAGE_NAME, "storageName")
                        .setMonitoringAllowed(false).setIsList(),
                createInventorySearchMetaData("storageResources.storage.vendor", "Vendor", Type.TEXT, Query.STORAGE_VENDOR_NAME, "vendor")
                        .setMonitoringAllowed(false).setIsList(),

                // Storage Resource
                createInventorySearchMetaData("storageResources.id", "Resource Id", Type.LONG, Query.STORAGE_RESOURCE_NAME, "srId").setIndexUniqueValues(true).setAdvanced().setIsList(),
                createInventorySearchMetaData("storageResources.name", "Resource Name", Type.TEXT, Query.STORAGE_RESOURCE_NAME, "storageResourceName").setIndexUniqueValues(true).setMonitoringAllowed(false).setIsList(),
                createInventorySearchMetaData("storageResources.resourceType", "Resource Type", Type.KEYWORD, Query.STORAGE_RESOURCE_NAME, "resourceType").setAdvanced().setMonitoringAllowed(false).setIsList(),

                // Relationships
                createInventorySearchMetaData("applications.id", "Application Id", Type.LONG, Query.APPLICATION, "id").setAdvanced().setIsList(),
                createInventorySearchMetaData("applications.name", "Application", Type.TEXT, Query.APPLICATION, "name").setIsList(),
                createInventorySearchMetaData("applications.priority", "Application Priority", Type.KEYWORD, Query.APPLICATION, "priority").setIsList(),

                // Performance
                createPerformanceSearchMetaData("performance.capacity.used", "Capacity - Used", Type.DOUBLE, Unit.GIB)
                        .setAggregations(AggregateType.LAST, AggregateType.LAST, AggregateType.SUM).setMetricIdx(0),
                createPerformanceSearchMetaData("performance.capacity.total", "Capacity - Total", Type.DOUBLE, Unit.GIB)
                        .setAggregations(AggregateType.LAST, AggregateType.LAST, AggregateType.SUM).setMetricIdx(1),
                createPerformanceSearchMetaData("performance.capacityRatio.used", "Capacity Ratio - Used", Type.DOUBLE, Unit.PERCENTAGE)
                        .setAggregations(AggregateType.LAST, AggregateType.LAST, AggregateType.AVG).setMetricIdx(2),
                createPerformanceSearchMetaData("performance.cpuUtilization.total", "CPU Utilization - Total",
                        Type.DOUBLE, Unit.PERCENTAGE).setMetricIdx(3),
                createPerformanceSearchMetaData("performance.memoryUtilization.total", "Memory Utilization - Total",
                        Type.DOUBLE, Unit.PERCENTAGE).setMetricIdx(4),
                createPerformanceSearchMetaData("performance.diskLatency.read", "Latency - Read", Type.DOUBLE,
                        Unit.MILLISECONDS).setWeightFieldName("performance.diskIops.read")
                        .setAggregations(AggregateType.WEIGHTED_AVG, AggregateType.WEIGHTED_AVG, AggregateType.AVG).setMetricIdx(5),

                createPerformanceSearchMetaData("performance.diskLatency.write", "Latency - Write", Type.DOUBLE,
                        Unit.MILLISECONDS).setWeightFieldName("performance.diskIops.write")
                        .setAggregations(AggregateType.WEIGHTED_AVG, AggregateType.WEIGHTED_AVG, AggregateType.AVG).setMetricIdx(6),

                createPerformanceSearchMetaData("performance.diskLatency.total", "Latency - Total", Type.DOUBLE,
                        Unit.MILLISECONDS).setWeightFieldName("performance.diskIops.total")
                        .setAggregations(AggregateType.WEIGHTED_AVG, AggregateType.WEIGHTED_AVG, AggregateType.AVG).setMetricIdx(7),

                // Max Disk Latency Total
                createPerformanceSearchMetaData("performance.diskLatency.totalMax", "Latency - Max", Type.DOUBLE,
                        Unit.MILLISECONDS).setIndexedFieldName("performance.diskLatency.total").setMonitoringAllowed(false),

                createPerformanceSearchMetaData("performance.diskIops.read", "IOPS - Read", Type.DOUBLE, Unit.IOS)
                        .setMetricIdx(8),
                createPerformanceSearchMetaData("performance.diskIops.write", "IOPS - Write", Type.DOUBLE, Unit.IOS)
                        .setMetricIdx(9),
                createPerformanceSearchMetaData("performance.diskIops.total", "IOPS - Total", Type.DOUBLE, Unit.IOS)
                        .setMetricIdx(10),

                // Max Disk Iops Total
                createPerformanceSearchMetaData("performance.diskIops.totalMax", "IOPS - Max", Type.DOUBLE, Unit.IOS)
                        .setIndexedFieldName("performance.diskIops.total").setMonitoringAllowed(false),
                createPerformanceSearchMetaData("performance.diskThroughput.read", "Throughput - Read", Type.DOUBLE,
                        Unit.MIBS).setMetricIdx(11),
                createPerformanceSearchMetaData("performance.diskThroughput.write", "Throughput - Write", Type.DOUBLE,
                        Unit.MIBS).setMetricIdx(12),
                createPerformanceSearchMetaData("performance.diskThroughput.total", "Throughput - Total", Type.DOUBLE,
                        Unit.MIBS).setMetricIdx(13),
                createPerformanceSearchMetaData("performance.diskThroughput.totalMax", "Throughput - Max",
                        Type.DOUBLE,
                        Unit.MIBS).setIndexedFieldName("performance.diskThroughput.total").setMonitoringAllowed(false),
                createPerformanceSearchMetaData("performance.ipThroughput.read", "IP Throughput - Read", Type.DOUBLE,
                        Unit.MIBS).setMetricIdx(14),
                createPerformanceSearchMetaData("performance.ipThroughput.write", "IP Throughput - Write",
                        Type.DOUBLE,
                        Unit.MIBS).setMetricIdx(15),
                createPerformanceSearchMetaData("performance.ipThroughput.total", "IP Throughput - Total",
                        Type.DOUBLE,
                        Unit.MIBS).setMetricIdx(16),
                createPerformanceSearchMetaData("performance.ipThroughput.totalMax", "IP Throughput - Max",
                        Type.DOUBLE,
                        Unit.MIBS).setIndexedFieldName("performance.ipThroughput.total").setMonitoringAllowed(false),
                createPerformanceSearchMetaData("performance.optimization.numberOfDaysIdle", "Number Of Days Idle",
                        Type.INT,
                        Unit.DAYS).setMonitoringAllowed(true)
                        .setAggregations(AggregateType.LAST, AggregateType.LAST, AggregateType.MAX).setSynthetic(true).setMetricIdx(17),
                createPerformanceSearchMetaData("performance.optimization.numberOfDaysPoweredOff",
                        "Number Of Days Powered Off",
                        Type.INT,
                        Unit.DAYS).setMonitoringAllowed(true)
                        .setAggregations(AggregateType.LAST, AggregateType.LAST, AggregateType.MAX).setSynthetic(true).setMetricIdx(18),
                createPerformanceSearchMetaData("performance.swapRate.inRate", "Swap In Rate", Type.DOUBLE, Unit.KIBS).setMetricIdx(19),
                createPerformanceSearchMetaData("performance.swapRate.outRate", "Swap Out Rate", Type.DOUBLE, Unit.KIBS).setMetricIdx(20),
                createPerformanceSearchMetaData("performance.swapRate.totalRate", "Swap Rate - Total", Type.DOUBLE, Unit.KIBS).setMetricIdx(21),

                // SwapMax
                createPerformanceSearchMetaData("performance.swapRate.totalMaxRate", "Swap Rate Max - Total",
                        Type.DOUBLE, Unit.KIBS).setIndexedFieldName("performance.swapRate.totalRate")
                        .setAggregations(AggregateType.MAX, AggregateType.MAX, AggregateType.MAX).setMonitoringAllowed(false),
                createPerformanceSearchMetaData("sampleTime", "Sample Time", Type.LONG, Unit.NONE).setAdvanced().setMetricIdx(22)
        );
    }
}
