/*
 * Declares the searchable fields of hosts. Four SQL queries gather host rows from the sanscreen
 * tables. A list of field descriptors maps each field either to a column of one of those queries
 * or, for performance fields, to a metric index. The constructor hands every Query constant to the
 * superclass. generateSearchMetaData builds the descriptors, and each inventory descriptor names
 * the Query whose column supplies its values. CONFIG, CLUSTER and STORAGE_RESOURCES keep only
 * device rows with objecttype 'Host', originid -1 and endtime 5000000000000, and each returns the
 * host id under the column given as its last argument.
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

public class HostSearchMetaDataGenerator extends SearchObjectMetaDataGenerator {

    /**
     * Table and id column handed to ApplicationRelationSqlHelper to build both the full and the
     * incremental application query; the id column matches the "hostid" id column given to
     * APPLICATION.
     */
    private static final String APPLICATION_TABLE_NAME = "sanscreen.application_to_host_current";
    private static final String APPLICATION_SOURCE_OBJECT_ID = "hostid";
    /**
     * Attribute names of the name and ip columns selected by CONFIG, passed as the last argument
     * of the name and IP descriptors.
     */
    public static final String NAME_INDEXED_FIELD_ATTR = "name";
    public static final String IP_INDEXED_FIELD_ATTR = "ip";


    public HostSearchMetaDataGenerator() {
        // EnumSet.allOf passes all four Query constants in declaration order, so a constant added
        // to Query reaches the superclass without changing this constructor.
        super(MetaDataObjectType.HOST, EnumSet.allOf(HostSearchMetaDataGenerator.Query.class));
    }

    /**
     * Each constant builds one DbQueryProperties at class initialisation from a short name, the
     * SQL text and the column that carries the host id. Only the constructors assign the field, so
     * getQueryProperties returns the same instance on every call.
     */
    private enum Query implements QueryPropertiesSupplier {
        /**
         * One row per host, grouped by d.objid. The attribute filters sit in the LEFT JOIN's ON
         * clause, so a host without attributes still appears, with NULL pivot columns. Each
         * MAX(IF(a.name = ..., a.value, NULL)) turns the matching attribute rows into one column,
         * and Manufacturer takes the greater value when both of its names exist. A negative
         * cpuCount or memory becomes NULL, while 0 stays 0. For changeTime, a device starttime of
         * 100 with attribute starttimes 90 and 150 gives 150. With no attribute rows MAX is NULL
         * and is replaced by 0, because GREATEST returns NULL when any argument is NULL; the
         * result is then 100.
         */
        CONFIG("config",
                " SELECT "  +
                "     d.objid , " +
                " " +
                " " +
                " " +
                "   cr.identifier AS identifier, " +
                "  " +
                "   cr.name AS name, " +
                "  " +
                "  " +
                "   cr.domain AS domain, " +
                "  " +
                "  " +
                "   cr.ip AS ip, " +
                "  " +
                "  " +
                "   cr.os AS os, " +
                "  " +
                "  " +
                "   IF(cr.cpuCount >= 0, cr.cpuCount, NULL) AS cpuCount, " +
                "  " +
                "  " +
                "   IF(cr.memory >= 0, cr.memory, NULL) AS installedMemoryMB, " +
                " " +
                "  " +
                "    hvs.objid IS NOT NULL AS isHypervisor, " +
                " " +
                " MAX(IF((a.name = 'HostModel'),a.value,NULL)) AS Model, " +
                "  MAX(IF(((a.name = 'Manufacturer') OR (a.name = 'HostVendorName')),a.value,NULL)) AS Manufacturer, " +

                " MAX(IF((a.name = 'HostFsFree'),a.value,NULL)) AS HostFsFreeGB, " +
                " MAX(IF((a.name = 'HostFsTotal'),a.value,NULL)) AS HostFsTotalGB, " +
                " MAX(IF((a.name = 'HostFsUsed'),a.value,NULL)) AS HostFsUsedGB, " +
                " MAX(IF((a.name = 'HostCpuSpeed'),a.value,NULL)) AS CpuSpeed, " +
                " MAX(IF((a.name = 'HostNicCount'),a.value,NULL)) AS NicCount, " +
                " MAX(IF((a.name = 'HostNicSpeed'),a.value,NULL)) AS NicSpeed, " +

                " IF((d.isdead = 0),1,0) AS isActive, " +
                " GREATEST(d.starttime,IF(ISNULL(MAX(a.starttime)),0,MAX(a.starttime))) AS changeTime " +
                "FROM (sanscreen.device d  " +
                "  LEFT JOIN sanscreen.attribute a  " +
                "    ON a.originid =  -1  " +
                "         AND a.endtime = 5000000000000  " +
                "         AND d.objid = a.objid)  " +
                "  JOIN sanscreen.compute_resource_current cr   " +
                "    ON cr.deviceId = d.objid  " +
                "      AND cr.resourceType = 'HOST' " +
                " LEFT JOIN " +
                "    sanscreen.hv_server_current hvs " +
                " ON   " +
                " hvs.hostId = d.objid" +
                " WHERE d.objecttype = 'Host'  " +
                "      AND d.originid =  -1  " +
                "      AND d.endtime = 5000000000000" +
                " GROUP BY d.objid", "d.objid"),

        /**
         * The only constant here with an incremental query, so it uses the four-argument
         * constructor. Both SQL strings come from ApplicationRelationSqlHelper.
         */
        APPLICATION("application", ApplicationRelationSqlHelper.createApplicationSqlQuery(APPLICATION_TABLE_NAME, APPLICATION_SOURCE_OBJECT_ID), ApplicationRelationSqlHelper.createApplicationIncrementalSqlQuery(APPLICATION_TABLE_NAME, APPLICATION_SOURCE_OBJECT_ID), "hostid"),
        /**
         * Inner join, so a host with no hv_server_current row gets no cluster row, and a host with
         * several such rows gets one row per row.
         */
        CLUSTER("cluster", "SELECT d.objid, hvs.clusterName " +
                " FROM sanscreen.hv_server_current hvs  " +
                "  JOIN sanscreen.device d  " +
                "    ON hvs.hostid = d.objid AND d.objecttype = 'Host' AND d.originid =  - 1 AND d.endtime = 5000000000000", "d.objid"),
        /**
         * Four branches joined by UNION ALL, which keeps duplicates. The FC, iSCSI and generic
         * logical tables each yield a host's volumes typed 'Volume'. The last branch walks file
         * share, share, NAS path and a compute resource of type HOST, and yields the file share's
         * internal volume typed 'InternalVolume'. Every branch uses the aliases hostId, srId and
         * srType, with hostId as the id column. A volume reachable through two branches is listed
         * twice.
         */
        STORAGE_RESOURCES("storageresources", " SELECT " +
                "   fcl.hostId AS hostId, " +
                "   fcl.volumeId AS srId, " +
                "   'Volume' AS srType " +
                " FROM " +
                "   sanscreen.fc_logical_current fcl " +
                " JOIN " +
                "   sanscreen.device d " +
                " ON " +
                "   fcl.hostId = d.objid AND d.objecttype='Host' AND d.originid = -1 AND d.endtime = 5000000000000" +
                " UNION ALL " +
                " SELECT " +
                "   ilc.hostId AS hostId, " +
                "   ilc.volumeId AS srId, " +
                "   'Volume' AS srType " +
                " FROM " +
                "   sanscreen.iscsi_logical_current ilc " +
                " JOIN " +
                "   sanscreen.device d " +
                " ON " +
                "   ilc.hostId = d.objid AND d.objecttype='Host' AND d.originid = -1 AND d.endtime = 5000000000000" +
                " UNION ALL " +
                " SELECT " +
                "   glc.hostId AS hostId, " +
                "   glc.volumeId AS srId, " +
                "   'Volume' AS srType " +
                " FROM " +
                "   sanscreen.generic_logical_current glc " +
                " JOIN " +
                "   sanscreen.device d " +
                " ON " +
                "   glc.hostId = d.objid AND d.objecttype='Host' AND d.originid = -1 AND d.endtime = 5000000000000" +
                " UNION ALL " +
                " SELECT " +
                "   crc.deviceId AS hostId, " +
                "   fsc.internalVolumeId AS srId, " +
                "   'InternalVolume' AS srType " +
                " FROM " +
                "   sanscreen.file_share_current fsc " +
                " JOIN " +
                "   sanscreen.share_current sc " +
                " ON " +
                "   fsc.objid = sc.fileShareId " +
                " JOIN " +
                "   sanscreen.nas_path_current npc " +
                " ON " +
                "   npc.shareId = sc.objid " +
                " JOIN " +
                "   sanscreen.compute_resource_current crc " +
                " ON " +
                "   npc.computeResourceId = crc.objid AND crc.resourceType = 'HOST'" +
                " JOIN " +
                "   sanscreen.device d " +
                " ON " +
                "   crc.deviceId = d.objid AND d.objecttype='Host' AND d.originid = -1 AND d.endtime = 5000000000000 ", "hostId");

        private DbQueryProperties queryProperties;

        /**
         * Used by constants that have no separate incremental query.
         */
        Query(String name, String sqlQuery, String idColName) {
            this.queryProperties = new DbQueryProperties(name, sqlQuery, idColName);
        }

        Query(String name, String sqlQuery, String incrementalQuery, String idColName) {
            this.queryProperties = new DbQueryProperties(name, sqlQuery, incrementalQuery, idColName);
        }

        @Override
        public DbQueryProperties getQueryProperties() {
            return queryProperties;
        }
    }

    /**
     * Returns a fixed-size list from Arrays.asList, so callers cannot add or remove entries.
     * Inventory entries name a Query and one of its columns: memory reads CONFIG's
     * installedMemoryMB in MiB and clusterName reads CLUSTER's hvs.clusterName. Performance
     * entries name no query.
     */
    @Override
    public Collection<SearchMetaData> generateSearchMetaData() {
        // Performance entries take metric indexes 0 to 16 in list order. Each Max entry gets no
        // index and instead points setIndexedFieldName at its total field; IOPS - Max, for
        // example, reuses performance.diskIops.total at index 10. Among the Max entries, only Swap
        // Rate - Max also sets MAX for all three aggregations. Each latency is weighted by the
        // IOPS field of the same direction. isHypervisor is 1 when an hv_server_current row names
        // the host. isActive is 1 only when isdead is 0, so a NULL isdead gives 0.
        return Arrays.asList(
                createInventorySearchMetaData("name", "Name", Type.TEXT, HostSearchMetaDataGenerator.Query.CONFIG, NAME_INDEXED_FIELD_ATTR)
                        .setGlobalSearch().setGroupable(false),
                createInventorySearchMetaData("ip", "IP", Type.TEXT, HostSearchMetaDataGenerator.Query.CONFIG, IP_INDEXED_FIELD_ATTR)
                        .setGlobalSearch("[ ,]+").setGroupable(false),
                createInventorySearchMetaData("os", "OS", Type.KEYWORD, HostSearchMetaDataGenerator.Query.CONFIG, "os"),
                createInventorySearchMetaData("model", "Model", Type.KEYWORD, HostSearchMetaDataGenerator.Query.CONFIG, "model"),
                createInventorySearchMetaData("manufacturer", "Manufacturer", Type.KEYWORD, HostSearchMetaDataGenerator.Query.CONFIG, "manufacturer"),
                createInventorySearchMetaData("applications.id", "Application Id", Type.LONG, HostSearchMetaDataGenerator.Query.APPLICATION, "id").setAdvanced().setIsList(),
                createInventorySearchMetaData("applications.name", "Application", Type.TEXT, HostSearchMetaDataGenerator.Query.APPLICATION, "name").setIsList(),
                createInventorySearchMetaData("applications.priority", "Application Priority", Type.KEYWORD, HostSearchMetaDataGenerator.Query.APPLICATION, "priority").setIsList(),

                createInventorySearchMetaData("clusterName", "Cluster", Type.TEXT, HostSearchMetaDataGenerator.Query.CLUSTER, "hvs.clusterName"),
                
                createInventorySearchMetaData("cpuCount", "CPU Count", Type.INT, HostSearchMetaDataGenerator.Query.CONFIG, "cpuCount")
                	.setGroupByAggregateType(AggregateType.AVG),
                createInventorySearchMetaData("memory", "Memory", Type.DOUBLE, Unit.MIB, HostSearchMetaDataGenerator.Query.CONFIG, "installedMemoryMB")
                    .setGroupable(false).setGroupByAggregateType(AggregateType.SUM),
                
                createInventorySearchMetaData("isHypervisor", "Is Hypervisor", Type.BOOLEAN, HostSearchMetaDataGenerator.Query.CONFIG, "isHypervisor"),
                createInventorySearchMetaData("isActive", "Is Active", Type.BOOLEAN, HostSearchMetaDataGenerator.Query.CONFIG, "isActive"),
                createInventorySearchMetaData("storageResources.id", "Resource Id", Type.LONG, HostSearchMetaDataGenerator.Query.STORAGE_RESOURCES, "srId")
                        .setIndexUniqueValues(true).setAdvanced().setMonitoringAllowed(false).setIsList(),
                createInventorySearchMetaData("storageResources.resourceType", "Resource Type", Type.KEYWORD, HostSearchMetaDataGenerator.Query.STORAGE_RESOURCES, "srType")
                        .setIndexUniqueValues(true).setAdvanced().setMonitoringAllowed(false).setIsList(),

                createPerformanceSearchMetaData("performance.cpuUtilization.total", "CPU Utilization - Total", Type.DOUBLE, Unit.PERCENTAGE).setMetricIdx(0),
                createPerformanceSearchMetaData("performance.memoryUtilization.total", "Memory Utilization - Total", Type.DOUBLE, Unit.PERCENTAGE).setMetricIdx(1),
                createPerformanceSearchMetaData("performance.swapRate.inRate", "Swap In Rate", Type.DOUBLE, Unit.KIBS).setMetricIdx(2),
                createPerformanceSearchMetaData("performance.swapRate.outRate", "Swap Out Rate", Type.DOUBLE, Unit.KIBS).setMetricIdx(3),
                createPerformanceSearchMetaData("performance.swapRate.totalRate", "Swap Rate - Total", Type.DOUBLE, Unit.KIBS).setMetricIdx(4),
                createPerformanceSearchMetaData("performance.swapRate.totalMaxRate", "Swap Rate - Max", Type.DOUBLE, Unit.KIBS).setIndexedFieldName("performance.swapRate.totalRate")
                        .setAggregations(AggregateType.MAX, AggregateType.MAX, AggregateType.MAX).setMonitoringAllowed(false),
                createPerformanceSearchMetaData("performance.diskLatency.read", "Latency - Read", Type.DOUBLE, Unit.MILLISECONDS).setWeightFieldName("performance.diskIops.read")
                .setAggregations(AggregateType.WEIGHTED_AVG, AggregateType.WEIGHTED_AVG, AggregateType.AVG).setMetricIdx(5),
                createPerformanceSearchMetaData("performance.diskLatency.write", "Latency - Write", Type.DOUBLE, Unit.MILLISECONDS).setWeightFieldName("performance.diskIops.write")
                .setAggregations(AggregateType.WEIGHTED_AVG, AggregateType.WEIGHTED_AVG, AggregateType.AVG).setMetricIdx(6),
                createPerformanceSearchMetaData("performance.diskLatency.total", "Latency - Total", Type.DOUBLE, Unit.MILLISECONDS).setWeightFieldName("performance.diskIops.total")
                .setAggregations(AggregateType.WEIGHTED_AVG, AggregateType.WEIGHTED_AVG, AggregateType.AVG).setMetricIdx(7),
                createPerformanceSearchMetaData("performance.diskLatency.totalMax", "Latency - Max", Type.DOUBLE, Unit.MILLISECONDS).setIndexedFieldName("performance.diskLatency.total").setMonitoringAllowed(false),
                createPerformanceSearchMetaData("performance.diskIops.read", "IOPS - Read", Type.DOUBLE, Unit.IOS).setMetricIdx(8),
                createPerformanceSearchMetaData("performance.diskIops.write", "IOPS - Write", Type.DOUBLE, Unit.IOS).setMetricIdx(9),
                createPerformanceSearchMetaData("performance.diskIops.total", "IOPS - Total", Type.DOUBLE, Unit.IOS).setMetricIdx(10),
                createPerformanceSearchMetaData("performance.diskIops.totalMax", "IOPS - Max", Type.DOUBLE, Unit.IOS).setIndexedFieldName("performance.diskIops.total").setMonitoringAllowed(false),
                createPerformanceSearchMetaData("performance.diskThroughput.read", "Throughput - Read", Type.DOUBLE, Unit.MIBS).setMetricIdx(11),
                createPerformanceSearchMetaData("performance.diskThroughput.write", "Throughput - Write", Type.DOUBLE, Unit.MIBS).setMetricIdx(12),
                createPerformanceSearchMetaData("performance.diskThroughput.total", "Throughput - Total", Type.DOUBLE, Unit.MIBS).setMetricIdx(13),
                createPerformanceSearchMetaData("performance.diskThroughput.totalMax", "Throughput - Max", Type.DOUBLE, Unit.MIBS).setIndexedFieldName("performance.diskThroughput.total").setMonitoringAllowed(false),
                createPerformanceSearchMetaData("performance.ipThroughput.read", "IP Throughput - Read", Type.DOUBLE, Unit.MIBS).setMetricIdx(14),
                createPerformanceSearchMetaData("performance.ipThroughput.write", "IP Throughput - Write", Type.DOUBLE, Unit.MIBS).setMetricIdx(15),
                createPerformanceSearchMetaData("performance.ipThroughput.total", "IP Throughput - Total", Type.DOUBLE, Unit.MIBS).setMetricIdx(16),
                createPerformanceSearchMetaData("performance.ipThroughput.totalMax", "IP Throughput - Max", Type.DOUBLE, Unit.MIBS).setIndexedFieldName("performance.ipThroughput.total").setMonitoringAllowed(false)
            );
    }
    
}
