/*
 * Defines the search fields for hypervisor virtual disks, each one tied to a SQL query and a
 * column in that query's result. The nested enum holds the SQL queries, and each query is built
 * with a name and the column that carries the disk id in its rows. The constructor hands every
 * query to the superclass together with the object type. generateSearchMetaData then builds the
 * field list: inventory fields each point at one query and result column, and performance fields
 * point at a numbered metric slot.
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
 * SearchMetaDataGenerator for virtual disk object types
 */
public class VirtualMachineDiskSearchMetaDataGenerator extends SearchObjectMetaDataGenerator {

    /**
     * These values match the field paths given literally for the disk name and virtual machine
     * name entries in generateSearchMetaData, so changing one without the other makes them
     * disagree.
     */
    public static final String NAME_INDEXED_FIELD_ATTR = "name";
    public static final String VIRTUAL_MACHINE_NAME_INDEXED_FIELD_ATTR = "virtualMachine.name";

    public VirtualMachineDiskSearchMetaDataGenerator() {
        // EnumSet.allOf registers every Query constant, so a constant added to the enum is passed
        // to the superclass with no change here.
        super(MetaDataObjectType.HV_VIRTUAL_DISK, EnumSet.allOf(Query.class));
    }

    /**
     * Each constant supplies a query name, the SQL, and the result column holding the virtual disk
     * id; for the UNION queries that column is the alias vmdkId, because a UNION result exposes
     * only the aliased names.
     */
    private enum Query implements QueryPropertiesSupplier {
        /**
         * Negative capacities become NULL. The ratio is computed only when used capacity is
         * non-negative and total capacity is above zero, which avoids dividing by zero: used 250,
         * total 1000 gives 25.00. The LEFT JOIN keeps disks with no capacity row; their used value
         * is NULL, IFNULL turns it into -1, and the ratio becomes NULL. rdm is 0 when lunid is -1
         * and 1 otherwise.
         */
        CONFIG("config",
               " SELECT " +
               "vmdk.objid, vmdk.name, " +
               " IF(vmdk.capacityMB >= 0, vmdk.capacityMB, NULL) AS capacityMB, " +
               " IF(cda.usedCapacityMB >= 0, cda.usedCapacityMB, NULL) AS usedCapacityMB, " +
               " IF(IFNULL(cda.usedCapacityMB, -1) >= 0 AND vmdk.capacityMB > 0, ROUND(cda.usedCapacityMB/vmdk.capacityMB * 100, 2), NULL) AS usedCapacityRatio, " +
               " IF(vmdk.lunid = -1, 0, 1) as rdm, " +
               " vmdk.type " +
               " FROM sanscreen.hv_virtual_disk_current vmdk " +
               " LEFT JOIN sanscreen.hv_virtual_disk_capacity_current_da cda " +
               " ON vmdk.objid = cda.objid ",
               "vmdk.objid"),

        /**
         * Produces one row per disk-to-VM link, so a disk linked to several virtual machines
         * yields several rows for the same virtualDiskId.
         */
        VIRTUAL_MACHINE_NAME("virtualmachine",
                " SELECT vmtodisk.virtualDiskId, vm.objid AS vmId, vm.name " +
                " FROM sanscreen.hv_virtual_machine_to_disk_current vmtodisk " +
                " JOIN sanscreen.hv_virtual_machine_current vm " +
                " ON vmtodisk.virtualMachineId = vm.objid ",
                "vmtodisk.virtualDiskId"),

        /**
         * Both id columns come back named objid, so the fields that use this query refer to the
         * datastore id by its qualified name ds.objid. The inner join leaves out disks with no
         * matching datastore.
         */
        DATA_STORE_NAME("datastore",
                " SELECT vmdk.objid, ds.objid, ds.name " +
                " FROM sanscreen.hv_data_store_current ds " +
                " JOIN sanscreen.hv_virtual_disk_current vmdk " +
                " ON ds.objid = vmdk.dataStoreId ",
                "vmdk.objid"),

        /**
         * Reaches the storage device through either the FC logical path or the NAS path and takes
         * the device alias. UNION removes duplicate pairs, so a device reached through both path
         * kinds appears once per disk.
         */
        STORAGE_NAME("storage",
                " SELECT DISTINCT vmdk.objid AS vmdkId, d.alias AS storageName " +
                " FROM sanscreen.hv_virtual_disk_current vmdk " +
                " JOIN sanscreen.hv_fc_logical_current fc " +
                " ON vmdk.objid = fc.virtualDiskId " +
                " JOIN sanscreen.device d " +
                " ON fc.storageId = d.objid AND d.originid = -1 AND d.endtime = 5000000000000 " +
                " UNION " +
                " SELECT DISTINCT vmdk.objid AS vmdkId, d.alias AS storageName " +
                " FROM sanscreen.hv_virtual_disk_current vmdk " +
                " JOIN sanscreen.hv_nas_path_current nas " +
                " ON vmdk.objid = nas.virtualDiskId " +
                " JOIN sanscreen.device d " +
                " ON nas.storageId=d.objid AND d.originid = -1 AND d.endtime = 5000000000000 ",
                "vmdkId"),

        /**
         * FC paths yield the volume name and NAS paths yield the internal volume name. Both are
         * returned under the single alias storageResourceName, with duplicates removed by UNION.
         */
        STORAGE_RESOURCE_NAME("resource",
                " SELECT DISTINCT vmdk.objid AS vmdkId, v.name AS storageResourceName " +
                " FROM sanscreen.hv_virtual_disk_current vmdk " +
                " JOIN sanscreen.hv_fc_logical_current fc  " +
                " ON vmdk.objid = fc.virtualDiskId " +
                " JOIN sanscreen.volume_current v  " +
                " ON fc.volumeId=v.objid  " +
                " UNION  " +
                " SELECT DISTINCT vmdk.objid AS vmdkId, iv.name AS storageResourceName  " +
                " FROM sanscreen.hv_virtual_disk_current vmdk " +
                " JOIN sanscreen.hv_nas_path_current nas  " +
                " ON vmdk.objid = nas.virtualDiskId " +
                " JOIN sanscreen.internal_volume_current iv  " +
                " ON nas.internalVolumeId = iv.objid ",
                "vmdkId"),

        /**
         * Finds the hypervisor name by matching the VM's hostId against a compute resource's
         * deviceId. Disks with no VM link or no matching compute resource produce no row.
         */
        HOST_NAME("host",
                  " SELECT vmtodisk.virtualDiskId, cr.name, vm.hostId " +
                  " FROM sanscreen.hv_virtual_machine_to_disk_current vmtodisk " +
                  " JOIN sanscreen.hv_virtual_machine_current vm " +
                  " ON vmtodisk.virtualMachineId = vm.objid " +
                  " JOIN sanscreen.compute_resource_current cr " +
                  " ON vm.hostId = cr.deviceId ",
                  "vmtodisk.virtualDiskId");

        /**
         * Assigned once per constant in the constructor and returned unchanged by
         * getQueryProperties.
         */
        private DbQueryProperties queryProperties;

        Query(String name, String sqlQuery, String idColName) {
            queryProperties = new DbQueryProperties(name, sqlQuery, idColName);
        }

        @Override
        public DbQueryProperties getQueryProperties() {
            return queryProperties;
        }
    }

    /**
     * Builds the fixed list of fields on each call. Every inventory entry gives a field path, a
     * label, a type, an optional unit, the query, and the column name to read from that query's
     * result. The column name must match the query's select list exactly: it is either an alias
     * such as capacityMB or a qualified name such as vm.name.
     */
    @Override
    public Collection<SearchMetaData> generateSearchMetaData() {
        // Capacity fields are summed when grouped, while the ratio is averaged instead.
        // Performance fields use metric indexes 0 through 11 in order, and the indexing-only entry
        // takes 12. Each latency field is weighted by its matching IOPS field. The three Max
        // fields have no metric index; instead they name the matching total field as their indexed
        // field. The storage and resource name fields are marked as lists because their UNION
        // queries can return several rows per disk.
        return Arrays.asList(
                createInventorySearchMetaData("name", "Name", Type.TEXT, Query.CONFIG, "vmdk.name")
                        .setGroupable(false),
                createInventorySearchMetaData("capacity.total", "Capacity", Type.DOUBLE, Unit.MIB, Query.CONFIG, "capacityMB")
                        .setGroupable(false)
                        .setGroupByAggregateType(AggregateType.SUM)
                        .setAdvanced()
                        .setTimeSeriesColumnName("capacity.total"),
                createInventorySearchMetaData("capacity.used", "Used Capacity", Type.DOUBLE, Unit.MIB, Query.CONFIG, "usedCapacityMB")
                        .setGroupable(false)
                        .setGroupByAggregateType(AggregateType.SUM)
                        .setAdvanced()
                        .setTimeSeriesColumnName("capacity.used"),
                createInventorySearchMetaData("capacity.usedRatio", "Used Capacity Ratio", Type.DOUBLE, Unit.PERCENTAGE, Query.CONFIG, "usedCapacityRatio")
                        .setGroupable(false)
                        .setGroupByAggregateType(AggregateType.AVG)
                        .setAdvanced()
                        .setTimeSeriesColumnName("capacityRatio.used"),
                createInventorySearchMetaData("isRdm", "RDM", Type.BOOLEAN, Query.CONFIG, "rdm"),
                createInventorySearchMetaData("type", "Type", Type.TEXT, Query.CONFIG, "vmdk.type"),

                createInventorySearchMetaData("virtualMachine.id", "Virtual Machine Id", Type.LONG, Query.VIRTUAL_MACHINE_NAME, "vmId").setAdvanced(),
                createInventorySearchMetaData("virtualMachine.name", "Virtual Machine", Type.TEXT, Query.VIRTUAL_MACHINE_NAME, "vm.name"),

                createInventorySearchMetaData("dataStore.id", "Datastore Id", Type.LONG, Query.DATA_STORE_NAME, "ds.objid", true),
                createInventorySearchMetaData("dataStore.name", "Datastore", Type.TEXT, Query.DATA_STORE_NAME, "ds.name"),
                createInventorySearchMetaData("storageResources.storage.name", "Storage Name", Type.TEXT, Query.STORAGE_NAME, "storageName").setMonitoringAllowed(false).setIsList(),
                createInventorySearchMetaData("storageResources.name", "Resource Name", Type.TEXT, Query.STORAGE_RESOURCE_NAME, "storageResourceName").setMonitoringAllowed(false).setIsList(),

                createInventorySearchMetaData("virtualMachine.host.name", "Hypervisor Name", Type.TEXT, Query.HOST_NAME, "cr.name"),
                createInventorySearchMetaData("virtualMachine.host.id", "Hypervisor Id", Type.LONG, Query.HOST_NAME, "vm.hostId"),

                // Performance metrics
                createPerformanceSearchMetaData("performance.capacity.used", "Capacity - Used", Type.DOUBLE, Unit.GIB).setAggregations(AggregateType.LAST, AggregateType.LAST, AggregateType.SUM).setMetricIdx(0),
                createPerformanceSearchMetaData("performance.capacity.total", "Capacity - Total", Type.DOUBLE, Unit.GIB).setAggregations(AggregateType.LAST, AggregateType.LAST, AggregateType.SUM).setMetricIdx(1),
                createPerformanceSearchMetaData("performance.capacityRatio.used", "Capacity ratio - Used", Type.DOUBLE, Unit.PERCENTAGE).setAggregations(AggregateType.LAST, AggregateType.LAST, AggregateType.AVG).setMetricIdx(2),
                createPerformanceSearchMetaData("performance.latency.read", "Latency - Read", Type.DOUBLE, Unit.MILLISECONDS).setWeightFieldName("performance.iops.read").setAggregations(AggregateType.WEIGHTED_AVG, AggregateType.WEIGHTED_AVG, AggregateType.AVG).setMetricIdx(3),
                createPerformanceSearchMetaData("performance.latency.write", "Latency - Write", Type.DOUBLE, Unit.MILLISECONDS).setWeightFieldName("performance.iops.write").setAggregations(AggregateType.WEIGHTED_AVG, AggregateType.WEIGHTED_AVG, AggregateType.AVG).setMetricIdx(4),
                createPerformanceSearchMetaData("performance.latency.total", "Latency - Total", Type.DOUBLE, Unit.MILLISECONDS).setWeightFieldName("performance.iops.total").setAggregations(AggregateType.WEIGHTED_AVG, AggregateType.WEIGHTED_AVG, AggregateType.AVG).setMetricIdx(5),
                createPerformanceSearchMetaData("performance.latency.totalMax", "Latency - Max", Type.DOUBLE, Unit.MILLISECONDS).setIndexedFieldName("performance.latency.total").setMonitoringAllowed(false),
                createPerformanceSearchMetaData("performance.iops.read", "IOPS - Read", Type.DOUBLE, Unit.IOS).setMetricIdx(6),
                createPerformanceSearchMetaData("performance.iops.write", "IOPS - Write", Type.DOUBLE, Unit.IOS).setMetricIdx(7),
                createPerformanceSearchMetaData("performance.iops.total", "IOPS - Total", Type.DOUBLE, Unit.IOS).setMetricIdx(8),
                createPerformanceSearchMetaData("performance.iops.totalMax", "IOPS - Max", Type.DOUBLE, Unit.IOS).setIndexedFieldName("performance.iops.total").setMonitoringAllowed(false),
                createPerformanceSearchMetaData("performance.throughput.read", "Throughput - Read", Type.DOUBLE, Unit.MIBS).setMetricIdx(9),
                createPerformanceSearchMetaData("performance.throughput.write", "Throughput - Write", Type.DOUBLE, Unit.MIBS).setMetricIdx(10),
                createPerformanceSearchMetaData("performance.throughput.total", "Throughput - Total", Type.DOUBLE, Unit.MIBS).setMetricIdx(11),
                createPerformanceSearchMetaData("performance.throughput.totalMax", "Throughput - Max", Type.DOUBLE, Unit.MIBS).setIndexedFieldName("performance.throughput.total").setMonitoringAllowed(false),

                // For indexing only
                createInventorySearchMetaDataForIndexingServiceOnly("storageResources.storagePools.id", "Storage Pools ID", Type.LONG).setAdvanced().setMetricIdx(12)
        );
    }
}
