/*
 * Defines how volumes are exposed to search: SQL queries that read current volume inventory and
 * related objects, plus the list of searchable fields and performance metrics built on them. The
 * nested Query enum holds one DbQueryProperties per query, each pairing a query name, its SQL text
 * and the column that carries the volume id of each row. The constructor passes every Query
 * constant and the VOLUME object type to the base class. generateSearchMetaData then builds the
 * field list, where each inventory field names a Query and a column or alias from that query's
 * SQL. Renaming a column or alias in the SQL therefore means changing the matching field entry
 * too.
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
import com.soltevo.oci.metadata.interfaces.data.enums.DiskType;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;

/**
 * Supplies volume-specific queries and fields to SearchObjectMetaDataGenerator; the factory
 * methods createInventorySearchMetaData and createPerformanceSearchMetaData are not declared here,
 * so they come from that base class.
 */
public class VolumeSearchMetaDataGenerator extends SearchObjectMetaDataGenerator {

    /**
     * Relation table handed to ApplicationRelationSqlHelper for both the full and the incremental
     * application query of volumes.
     */
    private static final String APPLICATION_TABLE_NAME = "sanscreen.application_to_volume_current";
    /**
     * Column in the relation table holding the volume id; it is given to the SQL helper and also
     * registered as the id column of APPLICATIONS, so the helper's SQL has to expose a column
     * under this name.
     */
    private static final String APPLICATION_SOURCE_OBJECT_ID = "volumeid";

    /**
     * The same text "name" is passed as a literal, not through this constant, for the Name field
     * in generateSearchMetaData.
     */
    public static final String NAME_INDEXED_FIELD_ATTR = "name";
    /**
     * Passed as the field name of the volume Type entry, which reads volume.type from CONFIG.
     */
    public static final String TYPE_INDEXED_FIELD_ATTR = "type";
    /**
     * Passed as the field name of the Storage entry, which reads the storage alias s.alias from
     * CONFIG.
     */
    public static final String STORAGE_NAME_INDEXED_FIELD_ATTR = "storage.name";
    /**
     * Passed as the field name of the Storage IP entry, which reads s.ip, the DisplayIP attribute
     * when present, else the device ip.
     */
    public static final String STORAGE_IP_INDEXED_FIELD_ATTR = "storage.ip";

    /**
     * EnumSet.allOf hands over every Query constant, so a constant added to the enum reaches the
     * base class without changing this constructor.
     */
    public VolumeSearchMetaDataGenerator() {
        super(MetaDataObjectType.VOLUME, EnumSet.allOf(Query.class));
    }

    /**
     * Each constant wraps one query built once when the enum is initialised; the first string is
     * the query name, the last is the column holding the volume id. The SQL fragments are joined
     * with +, so each piece needs a leading or trailing space, or words from adjacent pieces run
     * together.
     */
    private enum Query implements QueryPropertiesSupplier {
        /**
         * One row per volume: GROUP BY volume.objid folds the extra rows from the replica left
         * joins. Negative capacities become NULL. usedCapacityRatio is used/total*100 rounded to
         * two places, e.g. 250 of 1000 MB gives 25.00; a NULL used value turns into -1 through
         * IFNULL, so it, a negative value or a zero total yields NULL, which also avoids dividing
         * by zero. The replica flags are 1 when any replica row matched. The inner join to s drops
         * volumes whose storageId has no device row with isDead = 0 and the given originid and
         * endtime.
         */
        CONFIG("config",
                " SELECT " +
                        "  volume.*," +
                        "  s.alias," +
                        "  s.objid," +
                        "  s.model," +
                        "  s.vendor," +
                        "  s.family," +
                        "  s.ip," +
                        "  IF(volume.rawcapacityMB >= 0, volume.rawcapacityMB, NULL) AS rawCapacityMB," +
                        "   IF(volume.capacityMb >= 0, volume.capacityMb, NULL) AS totalCapacityMB," +
                        "   IF(volume_capacity.usedCapacityMb >= 0, volume_capacity.usedCapacityMb, NULL) AS usedCapacityMB," +
                        "   IF(IFNULL(volume_capacity.usedCapacityMb, -1) >= 0 AND volume.capacityMb > 0, " +
                        "ROUND(volume_capacity.usedCapacityMb/volume.capacityMb * 100, 2), NULL) AS usedCapacityRatio," +
                        "   IF(volume_capacity.writtenCapacityMb >= 0, volume_capacity.writtenCapacityMb, NULL) AS writtenCapacityMB," +
                        "   da.virtualizedType," +
                        "   IF(MAX(vrs.sourcevolumeid) > 0, 1, 0) AS isReplicaSource," +
                        "   IF(MAX(vrt.targetvolumeid) > 0, 1, 0) AS isReplicaTarget" +
                        " FROM " +
                        " sanscreen.volume_current volume" +
                        "   LEFT JOIN sanscreen.volume_capacity_current_da volume_capacity" +
                        "     ON volume_capacity.objid = volume.objid" +
                        "   LEFT JOIN sanscreen.volume_current_da da" +
                        "     ON da.objid = volume.objid" +
                        "   LEFT JOIN sanscreen.volume_replica_current vrs" +
                        "     ON volume.objid = vrs.sourcevolumeid" +
                        "   LEFT JOIN sanscreen.volume_replica_current vrt" +
                        "     ON volume.objid = vrt.targetvolumeid" +
                        "   JOIN" +
                        "     (SELECT" +
                        "       d.objid AS objid," +
                        "      d.alias AS alias," +
                        "      MAX(IF(a.name = 'Model', a.value, NULL)) AS model," +
                        "      MAX(IF(a.name = 'Manufacturer', a.value, NULL)) AS vendor," +
                        "      MAX(IF(a.name = 'Family', a.value, NULL)) AS family," +
                        "       COALESCE(MAX(IF(a.name='DisplayIP', a.value, NULL)), d.ip) AS ip" +
                        "    FROM" +
                        "      sanscreen.device d" +
                        "       LEFT JOIN sanscreen.attribute a" +
                        "         ON d.objid = a.objid" +
                        "         AND a.originid = - 1" +
                        "         AND a.endtime = 5000000000000" +
                        "     WHERE d.originid = - 1" +
                        "       AND d.endtime = 5000000000000" +
                        "       AND d.isDead = 0" +
                        "     GROUP BY d.objid) AS s" +
                        "     ON s.objid = volume.storageId" +
                        "    WHERE volume.originid = - 1" +
                        "   AND volume.endtime = 5000000000000" +
                        " GROUP BY volume.objid",
                "volume.objid"),
        /**
         * Datastores per volume through hypervisor FC logical rows; DISTINCT removes repeated
         * volume/datastore pairs coming from several such rows, and the join to volume_current
         * keeps only volumes present there. dsId and ds.name feed the dataStores list fields.
         */
        DATASTORES("datastore",
                " SELECT DISTINCT " +
                        "  vfc.volumeid," +
                        "   vfc.dataStoreId AS dsId," +
                        "   ds.name " +
                        " FROM " +
                        " sanscreen.hv_data_store_current ds" +
                        "   JOIN sanscreen.hv_fc_logical_current vfc" +
                        "     ON ds.objid = vfc.dataStoreId" +
                        "   JOIN sanscreen.volume_current v" +
                        "     ON vfc.volumeId = v.objid ",
                "vfc.volumeId"),
        /**
         * The only constant built with the four-argument constructor, so it carries both a full
         * and an incremental query, each produced by the helper from the same table and column.
         * Its result has to supply id, name and priority, which the applications fields read.
         */
        APPLICATIONS("application",
                ApplicationRelationSqlHelper.createApplicationSqlQuery(APPLICATION_TABLE_NAME, APPLICATION_SOURCE_OBJECT_ID),
                ApplicationRelationSqlHelper.createApplicationIncrementalSqlQuery(APPLICATION_TABLE_NAME, APPLICATION_SOURCE_OBJECT_ID),
                APPLICATION_SOURCE_OBJECT_ID),
        /**
         * SELECT * returns every column of both tables; the fields pick ivol.objid, ivol.name and
         * ivol.virtualStorage. The inner join leaves out volumes whose internalVolumeId has no
         * matching internal volume row.
         */
        INTERNAL_VOLUMES("internalvolume",
                "SELECT " +
                        "  * " +
                        " FROM " +
                        " sanscreen.volume_current vol" +
                        "   JOIN sanscreen.internal_volume_current ivol" +
                        "     ON vol.internalVolumeId = ivol.objid ",
                "vol.objid"),
        /**
         * Nodes of each volume through the node-to-volume table. The LEFT JOIN keeps nodes without
         * a partner, with partnerNode.name NULL. Both selected name columns are called name, and
         * the fields refer to them by the qualified s.name and partnerNode.name.
         */
        STORAGE_NODES("storagenode",
                "SELECT " +
                        "  snv.volumeId," +
                        "  s.name," +
                        "  s.objid," +
                        "  partnerNode.name " +
                        " FROM " +
                        " sanscreen.storage_node_current s" +
                        "   JOIN sanscreen.storage_node_to_volume_current snv" +
                        "     ON s.objid = snv.storageNodeId" +
                        "     JOIN sanscreen.volume_current v" +
                        "     ON snv.volumeId = v.objid " +
                        " LEFT JOIN sanscreen.storage_node_current partnerNode" +
                        "     ON partnerNode.objid = s.partnerNodeId ",
                "snv.volumeid"),
        /**
         * The svmName and svmId aliases are the column names the storageVirtualMachine fields
         * read, so they must stay in step with those entries.
         */
        STORAGE_VIRTUAL_MACHINE("storagevirtualmachine",
                "SELECT svm2v.volumeId, svm.name as svmName, svm.objid as svmId " +
                        "FROM sanscreen.storage_virtual_machine_current svm " +
                        "JOIN sanscreen.storage_virtual_machine_to_volume_current svm2v " +
                        " ON svm.objid = svm2v.storageVirtualMachineId",
                "svm2v.volumeId"),
        /**
         * Pools holding each volume, limited to pools with includeInDwhCapacity = 1. A negative
         * minDiskSpeed becomes NULL, and minDiskCapacityGB is multiplied by 1024 to match the MiB
         * unit of the Smallest Disk Size field, e.g. 900 GB gives 921600. The LEFT JOIN keeps
         * pools lacking a storage_pool_current_da row, with those columns NULL.
         */
        STORAGE_POOLS("storagepool",
                "SELECT DISTINCT " +
                "  vm.volumeId," +
                "  sp.objid AS storagePoolId, " +
                "  sp.name," +
                "  sp.vendorTier," +
                "  sp.usesFlashPools," +
                "  sp.redundancy," +
                "  IF(" +
                "    spda.minDiskSpeed >= 0," +
                "    spda.minDiskSpeed," +
                "    NULL" +
                "  ) AS minDiskSpeed," +
                "  spda.minDiskType," +
                "  spda.minDiskCapacityGB * 1024 AS minDiskCapacityMB" +
                "  FROM " +
                " sanscreen.volume_member_current vm" +
                "   JOIN sanscreen.volume_current v" +
                "     ON vm.volumeId = v.objid" +
                "   JOIN sanscreen.storage_pool_current sp" +
                "     ON sp.objid = vm.storagePoolId" +
                "     AND sp.includeInDwhCapacity = 1" +
                "   LEFT JOIN sanscreen.storage_pool_current_da spda" +
                "     ON spda.objid = vm.storagePoolId ",
                "vm.volumeid"),
        /**
         * Inner join, so only volumes with an auto-tier policy produce a row; p.name backs the
         * autoTierPolicy field.
         */
        AUTO_TIER_CONFIG("autotierconfig",
                " SELECT " +
                        "  v.objid," +
                        "  p.name" +
                        "  FROM " +
                        " sanscreen.volume_current v" +
                        "   JOIN sanscreen.auto_tier_policy_current p" +
                        "     ON v.autoTierPolicyId = p.objid ",
                "v.objid"),
        /**
         * Ports reached by each volume through the physical paths of its FC logical paths. A port
         * without a name is shown by its WWN via COALESCE, and DISTINCT keeps one row per volume
         * and port name even when several paths share a port.
         */
        PORTS("port",
                "         SELECT" +
                        "        DISTINCT fc.volumeId AS volumeId," +
                        "                COALESCE(p.name, p.wwn) AS portName" +
                        "        FROM" +
                        "           sanscreen.physical_path_current pp" +
                        "        JOIN" +
                        "           sanscreen.fc_logical_current fc" +
                        "        ON" +
                        "           pp.logicalPathId = fc.objid" +
                        "        JOIN" +
                        "           sanscreen.port_current p" +
                        "        ON" +
                        "           p.objid = pp.storagePortId" +
                        "         JOIN" +
                        "            sanscreen.volume_current v" +
                        "        ON" +
                        "            fc.volumeId = v.objid",
                "fc.volumeid"),
        /**
         * Hosts and VMs using each volume, from three branches: FC logical paths to Host devices,
         * iSCSI logical paths to Host devices, and hypervisor FC paths to VMs that have a VM
         * compute resource. UNION removes rows repeated across branches. The id column is the
         * union's output alias, not a table column, so it is given unqualified as volumeId.
         */
        COMPUTE_RESOURCES("computeresources",
                " SELECT " +
                        "  fc.hostid AS crId," +
                        "  fc.volumeid AS volumeid," +
                        "  d.alias AS alias," +
                        "   'Host' AS resourceType" +
                        "  FROM " +
                        " sanscreen.fc_logical_current fc" +
                        "   JOIN sanscreen.volume_current v" +
                        "     ON fc.volumeId = v.objid" +
                        "   JOIN sanscreen.device d" +
                        "     ON fc.hostId = d.objid" +
                        "     AND d.objecttype = 'Host'" +
                        "     AND d.originid = - 1" +
                        "     AND d.endtime = 5000000000000" +
                        "     AND d.isdead = 0" +
                        "  UNION " +
                        " SELECT " +
                        "  lc.hostid AS crId," +
                        "  lc.volumeid AS volumeid," +
                        "  d.alias AS alias," +
                        "   'Host' AS resourceType" +
                        "  FROM " +
                        " sanscreen.iscsi_logical_current lc" +
                        "   JOIN sanscreen.volume_current v" +
                        "     ON lc.volumeId = v.objid" +
                        "   JOIN sanscreen.device d" +
                        "     ON lc.hostId = d.objid" +
                        "     AND d.objecttype = 'Host'" +
                        "     AND d.originid = - 1" +
                        "     AND d.endtime = 5000000000000" +
                        "     AND d.isdead = 0" +
                        "  UNION " +
                        " SELECT DISTINCT " +
                        "   vm.objid AS crId," +
                        "    vfc.volumeId AS volumeid," +
                        "    cr.name AS alias," +
                        "   'VirtualMachine' AS resourceType" +
                        "  FROM " +
                        "   sanscreen.hv_virtual_machine_current vm" +
                        "  JOIN" +
                        "    sanscreen.compute_resource_current cr" +
                        "  ON" +
                        "    cr.deviceId = vm.objid AND cr.resourceType='VM'" +
                        "  JOIN" +
                        "   sanscreen.hv_fc_logical_current vfc" +
                        "  ON" +
                        "   vfc.vmId = vm.objid",
                "volumeId"),
        /**
         * Keyed by backend volume: walks from each pool on a device with isdead = 0 through its
         * disks to the backend volumes behind those virtual disks. spName is NULL for pools
         * without includeInDwhCapacity = 1, while d.alias is still returned for the virtualizer
         * field.
         */
        VIRTUALIZER("virtualizer",
                " SELECT DISTINCT " +
                        "  vdbv.backendVolumeId," +
                        "  IF(sp.includeInDwhCapacity = 1, sp.name, NULL) AS spName," +
                        "  d.alias" +
                        "  FROM " +
                        " sanscreen.storage_pool_current sp" +
                        "   JOIN sanscreen.device d" +
                        "     ON d.objid = sp.storageId" +
                        "     AND d.isdead = 0" +
                        "     AND d.originid = - 1" +
                        "     AND d.endtime = 5000000000000" +
                        "   JOIN sanscreen.storage_pool_to_disk_current sptd" +
                        "     ON sp.objid = sptd.storagePoolId" +
                        "   JOIN sanscreen.virtual_disk_to_backend_volume_current vdbv" +
                        "     ON sptd.diskId = vdbv.virtualDiskId" +
                        "   JOIN sanscreen.volume_current v" +
                        "     ON vdbv.backendVolumeId = v.objid ",
                "vdbv.backendVolumeId"),
        /**
         * Maps each backend volume to what is built on it: volumes in any pool containing one of
         * its virtual disks, and internal volumes in such pools, tagged by resourceType. Pool id
         * -1 is excluded in both branches. UNION ALL keeps duplicates, so a backend volume reached
         * through two disks of one pool yields each volume of that pool twice.
         */
        VIRTUAL_STORAGE_RESOURCES("virtualstorageresources",
                " SELECT   " +
                        " backendVols.objid AS backendVolId,   " +
                        " virtualVolToPool.volumeId AS virtualStorageResourceId,   " +
                        " 'Volume' AS resourceType " +
                        " FROM    sanscreen.volume_current backendVols " +
                        " JOIN    sanscreen.virtual_disk_to_backend_volume_current virDiskToBackVol " +
                        " ON    backendVols.objid = virDiskToBackVol.backendVolumeId " +
                        " JOIN    sanscreen.storage_pool_to_disk_current poolToDisk " +
                        " ON    virDiskToBackVol.virtualDiskId = poolToDisk.diskId " +
                        " JOIN    sanscreen.volume_member_current virtualVolToPool " +
                        " ON    virtualVolToPool.storagePoolId = poolToDisk.storagePoolId " +
                        " WHERE    virtualVolToPool.storagePoolId <> -1 AND   " +
                        " poolToDisk.storagePoolId <> -1 " +
                        " UNION ALL " +
                        " SELECT   " +
                        " virDiskToBackVol.backendVolumeId AS backendVolId,   " +
                        " intVol.objid AS virtualStorageResourceId,   " +
                        " 'InternalVolume' AS resourceType " +
                        " FROM    sanscreen.virtual_disk_to_backend_volume_current virDiskToBackVol " +
                        " JOIN    sanscreen.storage_pool_to_disk_current poolToDisk " +
                        " ON    virDiskToBackVol.virtualDiskId = poolToDisk.diskId AND   " +
                        " poolToDisk.storagePoolId <> -1 " +
                        " JOIN    sanscreen.internal_volume_current intVol " +
                        " ON    intVol.storagePoolId = poolToDisk.storagePoolId",
                "backendVolId");

        /**
         * Set once by whichever constructor builds the constant and returned as is by
         * getQueryProperties.
         */
        private DbQueryProperties queryProperties;

        /**
         * Used by every constant except APPLICATIONS, so these carry no incremental query.
         */
        Query(String name, String sqlQuery, String idColName) {
            this.queryProperties = new DbQueryProperties(name, sqlQuery, idColName);
        }

        /**
         * Used only by APPLICATIONS, whose third argument is the incremental query.
         */
        Query(String name, String sqlQuery, String incrementalQuery, String idColName) {
            this.queryProperties = new DbQueryProperties(name, sqlQuery, incrementalQuery, idColName);
        }

        /**
         * Lets the base class read the query name, SQL and id column of each constant through
         * QueryPropertiesSupplier.
         */
        @Override
        public DbQueryProperties getQueryProperties() {
            return queryProperties;
        }
    }

    /**
     * Builds a new list on each call; Arrays.asList makes it fixed-size, so add and remove throw.
     * Inventory entries take field name, display label, type, an optional unit, the Query to read
     * and a column or alias of its SQL. setIsList is set on fields whose queries can return
     * several rows per volume, such as pools or applications. Capacity fields are not groupable
     * and sum when grouped, while the used ratio averages, since summing percentages goes past
     * 100, e.g. two volumes at 60% would give 120.
     */
    @Override
    public Collection<SearchMetaData> generateSearchMetaData() {
        // Performance entries name no Query; setMetricIdx numbers them 0 through 25 in list order,
        // skipping the five totalMax entries, which instead point setIndexedFieldName at the
        // matching total field and disallow monitoring. Latencies name the IOPS field of the same
        // direction as weight for WEIGHTED_AVG, so 2 ms at 100 IOPS and 10 ms at 300 IOPS give 8
        // ms, not 6. Capacities end their aggregations with SUM and ratios with AVG, like the
        // inventory fields.
        return Arrays.asList(
                createInventorySearchMetaData("name", "Name", Type.TEXT, Query.CONFIG, "volume.name")
                        .setGlobalSearch().setGroupable(false),
                createInventorySearchMetaData("simpleName", "Simple Name", Type.TEXT, Query.CONFIG, "volume.simpleName")
                        .setGlobalSearch().setGroupable(false),
                createInventorySearchMetaData("label", "Label", Type.TEXT, Query.CONFIG, "volume.label")
                        .setGlobalSearch(),
                createInventorySearchMetaData("uuid", "UUID", Type.KEYWORD, Query.CONFIG, "volume.uuid")
                        .setGlobalSearch().setGroupable(false),
                createInventorySearchMetaData(TYPE_INDEXED_FIELD_ATTR, "Type", Type.KEYWORD, Query.CONFIG, "volume.type"),
                createInventorySearchMetaData(STORAGE_NAME_INDEXED_FIELD_ATTR, "Storage", Type.TEXT, Query.CONFIG, "s.alias"),
                createInventorySearchMetaData("storage.id", "Storage Id", Type.LONG, Query.CONFIG, "s.objid", true),
                createInventorySearchMetaData("storage.model", "Model", Type.KEYWORD, Query.CONFIG, "s.model"),
                createInventorySearchMetaData("storage.vendor", "Vendor", Type.KEYWORD, Query.CONFIG, "s.vendor"),
                createInventorySearchMetaData("storage.family", "Family", Type.KEYWORD, Query.CONFIG, "s.family"),
                createInventorySearchMetaData(STORAGE_IP_INDEXED_FIELD_ATTR, "Storage IP", Type.TEXT, Query.CONFIG, "s.ip"),
                createInventorySearchMetaData("capacity.used", "Used Capacity", Type.DOUBLE, Unit.MIB, Query.CONFIG, "usedCapacityMB")
                        .setGroupable(false).setGroupByAggregateType(AggregateType.SUM).setAdvanced().setTimeSeriesColumnName("capacity.used"),
                createInventorySearchMetaData("capacity.raw", "Raw Capacity", Type.DOUBLE, Unit.MIB, Query.CONFIG, "rawCapacityMB")
                        .setGroupable(false).setGroupByAggregateType(AggregateType.SUM).setAdvanced().setTimeSeriesColumnName("capacity.raw"),
                createInventorySearchMetaData("capacity.written", "Written Capacity", Type.DOUBLE, Unit.MIB, Query.CONFIG, "writtenCapacityMB")
                        .setGroupable(false).setGroupByAggregateType(AggregateType.SUM).setAdvanced().setTimeSeriesColumnName("capacity.written"),
                createInventorySearchMetaData("isAutoTiering", "Auto Tiering", Type.BOOLEAN, Query.CONFIG, "volume.autoTiering"),
                createInventorySearchMetaData("isThinProvisioned", "Thin Provisioned", Type.BOOLEAN, Query.CONFIG, "volume.thinProvisioned"),
                createInventorySearchMetaData("capacity.total", "Total Capacity", Type.DOUBLE, Unit.MIB, Query.CONFIG, "totalCapacityMB")
                        .setGroupable(false).setGroupByAggregateType(AggregateType.SUM).setAdvanced().setTimeSeriesColumnName("capacity.total"),
                createInventorySearchMetaData("virtualizedType", "Virtualized Type", Type.KEYWORD, Query.CONFIG, "da.virtualizedType"),
                createInventorySearchMetaData("diskGroup", "Disk Group", Type.KEYWORD, Query.CONFIG, "volume.diskgroup"),
                createInventorySearchMetaData("isMainframe", "Is Mainframe", Type.BOOLEAN, Query.CONFIG, "volume.mainframe"),
                createInventorySearchMetaData("isMeta", "Is Meta", Type.BOOLEAN, Query.CONFIG, "volume.meta"),
                createInventorySearchMetaData("isReplicaSource", "Is Replica Source", Type.BOOLEAN, Query.CONFIG, "isReplicaSource"),
                createInventorySearchMetaData("isReplicaTarget", "Is Replica Target", Type.BOOLEAN, Query.CONFIG, "isReplicaTarget"),
                createInventorySearchMetaData("isSnapshot", "Is Snapshot", Type.BOOLEAN, Query.CONFIG, "volume.snapshot"),
                createInventorySearchMetaData("isVirtual", "Is Virtual", Type.BOOLEAN, Query.CONFIG, "volume.isVirtual"),

                createInventorySearchMetaData("capacity.usedRatio", "Used Capacity Ratio", Type.DOUBLE, Unit.PERCENTAGE, Query.CONFIG, "usedCapacityRatio")
                        .setGroupable(false).setGroupByAggregateType(AggregateType.AVG).setAdvanced().setTimeSeriesColumnName("capacityRatio.used"),

                createInventorySearchMetaData("applications.id", "Application Id", Type.LONG, Query.APPLICATIONS, "id").setAdvanced().setIsList(),
                createInventorySearchMetaData("applications.name", "Application", Type.TEXT, Query.APPLICATIONS, "name").setIsList(),
                createInventorySearchMetaData("applications.priority", "Application Priority", Type.KEYWORD, Query.APPLICATIONS, "priority").setIsList(),
                createInventorySearchMetaData("dataStores.id", "Datastores Id", Type.LONG, Query.DATASTORES, "dsId").setAdvanced().setMonitoringAllowed(false).setIsList(),
                createInventorySearchMetaData("dataStores.name", "Datastores", Type.TEXT, Query.DATASTORES, "ds.name").setMonitoringAllowed(false).setIsList(),
                createInventorySearchMetaData("computeResources.name", "Compute Resources", Type.TEXT, Query.COMPUTE_RESOURCES, "alias").setIndexUniqueValues(true).setMonitoringAllowed(false).setIsList(),
                createInventorySearchMetaData("computeResources.id", "Compute Resources Id", Type.LONG, Query.COMPUTE_RESOURCES, "crId").setIndexUniqueValues(true).setAdvanced().setMonitoringAllowed(false).setIsList(),
                createInventorySearchMetaData("computeResources.resourceType", "Compute Resource Types", Type.KEYWORD, Query.COMPUTE_RESOURCES, "resourceType").setAdvanced().setMonitoringAllowed(false).setIsList(),
                createInventorySearchMetaData("virtualStorageResources.id", "Virtual Storage Resource Id", Type.LONG, Query.VIRTUAL_STORAGE_RESOURCES, "virtualStorageResourceId").setIndexUniqueValues(true).setAdvanced().setMonitoringAllowed(false).setIsList(),
                createInventorySearchMetaData("virtualStorageResources.resourceType", "Virtual Storage Resource Type", Type.KEYWORD, Query.VIRTUAL_STORAGE_RESOURCES, "resourceType").setIndexUniqueValues(true).setAdvanced().setMonitoringAllowed(false).setIsList(),
                createInventorySearchMetaData("internalVolume.id", "Internal Volume Id", Type.LONG, Query.INTERNAL_VOLUMES, "ivol.objid", true),
                createInventorySearchMetaData("internalVolume.name", "Internal Volume", Type.TEXT, Query.INTERNAL_VOLUMES, "ivol.name"),
                createInventorySearchMetaData("internalVolume.virtualStorage", "vFiler", Type.KEYWORD, Query.INTERNAL_VOLUMES, "ivol.virtualStorage"),
                createInventorySearchMetaData("storageNodes.name", "Nodes", Type.TEXT, Query.STORAGE_NODES, "s.name").setIsList(),
                createInventorySearchMetaData("storageNodes.id", "Nodes Id", Type.LONG, Query.STORAGE_NODES, "s.objid", true).setIsList(),
                createInventorySearchMetaData("storageVirtualMachine.id", "Storage Virtual Machine Id", Type.LONG, Query.STORAGE_VIRTUAL_MACHINE, "svmId", true),
                createInventorySearchMetaData("storageVirtualMachine.name", "Storage Virtual Machine", Type.TEXT, Query.STORAGE_VIRTUAL_MACHINE, "svmName"),
                createInventorySearchMetaData("storageNodes.partner.name", "HA Partners", Type.TEXT, Query.STORAGE_NODES, "partnerNode.name"),
                createInventorySearchMetaData("storagePools.name", "Storage Pools", Type.TEXT, Query.STORAGE_POOLS, "sp.name").setIsList(),
                createInventorySearchMetaData("storagePools.id", "Storage Pools Id", Type.LONG, Query.STORAGE_POOLS, "storagePoolId").setAdvanced().setIsList(),
                createInventorySearchMetaData("storagePools.vendorTier", "Vendor Tier", Type.KEYWORD, Query.STORAGE_POOLS, "sp.vendorTier").setIsList(),
                createInventorySearchMetaData("storagePools.usesFlashPools", "Uses Flash Pools", Type.BOOLEAN, Query.STORAGE_POOLS, "sp.usesFlashPools").setIsList(),
                createInventorySearchMetaData("storagePools.minDiskSpeed", "Lowest Disk Speed", Type.INT, Unit.RPM, Query.STORAGE_POOLS, "minDiskSpeed").setGroupByAggregateType(AggregateType.MIN).setIsList(),
                createInventorySearchMetaData("storagePools.minDiskType", "Least Performing Disk Type", DiskType.class, null, Query.STORAGE_POOLS, "spda.minDiskType").setIsList(),
                createInventorySearchMetaData("storagePools.minDiskSize.total", "Smallest Disk Size", Type.DOUBLE, Unit.MIB, Query.STORAGE_POOLS, "minDiskCapacityMB").setGroupByAggregateType(AggregateType.MIN).setIsList(),
                createInventorySearchMetaData("ports.name", "Mapped Ports", Type.TEXT, Query.PORTS, "portName").setMonitoringAllowed(false).setIsList(),
                createInventorySearchMetaData("storagePools.redundancy", "Redundancy", Type.KEYWORD, Query.STORAGE_POOLS, "sp.redundancy").setIsList(),
                createInventorySearchMetaData("virtualStoragePools.name", "Virtual Storage Pools", Type.TEXT, Query.VIRTUALIZER, "spName").setMonitoringAllowed(false).setIsList(),
                createInventorySearchMetaData("virtualizer.name", "Virtualizer", Type.TEXT, Query.VIRTUALIZER, "d.alias").setMonitoringAllowed(false),
                createInventorySearchMetaData("autoTierPolicy", "Auto Tier Policy Name", Type.KEYWORD, Query.AUTO_TIER_CONFIG, "p.name").setMonitoringAllowed(false),
                // metrics
                createPerformanceSearchMetaData("performance.capacity.used", "Capacity - Used", Type.DOUBLE, Unit.GIB).setAggregations(AggregateType.LAST, AggregateType.LAST, AggregateType.SUM).setMetricIdx(0),
                createPerformanceSearchMetaData("performance.capacity.written", "Capacity - Written", Type.DOUBLE, Unit.GIB).setAggregations(AggregateType.LAST, AggregateType.LAST, AggregateType.SUM).setMetricIdx(1),
                createPerformanceSearchMetaData("performance.capacity.total", "Capacity - Total", Type.DOUBLE, Unit.GIB).setAggregations(AggregateType.LAST, AggregateType.LAST, AggregateType.SUM).setMetricIdx(2),
                createPerformanceSearchMetaData("performance.capacity.raw", "Capacity - Raw", Type.DOUBLE, Unit.GIB).setAggregations(AggregateType.LAST, AggregateType.LAST, AggregateType.SUM).setMetricIdx(3),
                createPerformanceSearchMetaData("performance.capacityRatio.used", "Capacity Ratio - Used", Type.DOUBLE, Unit.PERCENTAGE).setAggregations(AggregateType.LAST, AggregateType.LAST, AggregateType.AVG).setMetricIdx(4),
                createPerformanceSearchMetaData("performance.capacityRatio.written", "Capacity Ratio - Written", Type.DOUBLE, Unit.PERCENTAGE).setAggregations(AggregateType.LAST, AggregateType.LAST, AggregateType.AVG).setMetricIdx(5),
                createPerformanceSearchMetaData("performance.cacheHitRatio.read", "Cache Utilization - Read", Type.DOUBLE, Unit.PERCENTAGE).setMetricIdx(6),
                createPerformanceSearchMetaData("performance.cacheHitRatio.write", "Cache Utilization - Write", Type.DOUBLE, Unit.PERCENTAGE).setMetricIdx(7),
                createPerformanceSearchMetaData("performance.cacheHitRatio.total", "Cache Utilization - Total", Type.DOUBLE, Unit.PERCENTAGE).setMetricIdx(8),
                createPerformanceSearchMetaData("performance.cacheHitRatio.totalMax", "Cache Utilization - Max", Type.DOUBLE, Unit.PERCENTAGE).setIndexedFieldName("performance.cacheHitRatio.total").setMonitoringAllowed(false),
                createPerformanceSearchMetaData("performance.latency.read", "Latency - Read", Type.DOUBLE, Unit.MILLISECONDS).setWeightFieldName("performance.iops.read").setAggregations(AggregateType.WEIGHTED_AVG, AggregateType.WEIGHTED_AVG, AggregateType.AVG).setMetricIdx(9),
                createPerformanceSearchMetaData("performance.latency.write", "Latency - Write", Type.DOUBLE, Unit.MILLISECONDS).setWeightFieldName("performance.iops.write").setAggregations(AggregateType.WEIGHTED_AVG, AggregateType.WEIGHTED_AVG, AggregateType.AVG).setMetricIdx(10),
                createPerformanceSearchMetaData("performance.latency.total", "Latency - Total", Type.DOUBLE, Unit.MILLISECONDS).setWeightFieldName("performance.iops.total").setAggregations(AggregateType.WEIGHTED_AVG, AggregateType.WEIGHTED_AVG, AggregateType.AVG).setMetricIdx(11),
                createPerformanceSearchMetaData("performance.latency.totalMax", "Latency - Max", Type.DOUBLE, Unit.MILLISECONDS).setIndexedFieldName("performance.latency.total").setMonitoringAllowed(false),
                createPerformanceSearchMetaData("performance.iops.read", "IOPS - Read", Type.DOUBLE, Unit.IOS).setMetricIdx(12),
                createPerformanceSearchMetaData("performance.iops.write", "IOPS - Write", Type.DOUBLE, Unit.IOS).setMetricIdx(13),
                createPerformanceSearchMetaData("performance.iops.total", "IOPS - Total", Type.DOUBLE, Unit.IOS).setMetricIdx(14),
                createPerformanceSearchMetaData("performance.iops.totalMax", "IOPS - Max", Type.DOUBLE, Unit.IOS).setIndexedFieldName("performance.iops.total").setMonitoringAllowed(false),
                createPerformanceSearchMetaData("performance.throughput.read", "Throughput - Read", Type.DOUBLE, Unit.MIBS).setMetricIdx(15),
                createPerformanceSearchMetaData("performance.throughput.write", "Throughput - Write", Type.DOUBLE, Unit.MIBS).setMetricIdx(16),
                createPerformanceSearchMetaData("performance.throughput.total", "Throughput - Total", Type.DOUBLE, Unit.MIBS).setMetricIdx(17),
                createPerformanceSearchMetaData("performance.throughput.totalMax", "Throughput - Max", Type.DOUBLE, Unit.MIBS).setIndexedFieldName("performance.throughput.total").setMonitoringAllowed(false),
                createPerformanceSearchMetaData("performance.writePending.total", "Pending Writes - Total", Type.DOUBLE, Unit.NONE).setMetricIdx(18),
                createPerformanceSearchMetaData("performance.partialBlocksRatio.total", "Partial R/W - Total", Type.DOUBLE, Unit.NONE).setMetricIdx(19),
                // IO density metrics
                createPerformanceSearchMetaData("performance.ioDensity.read", "IO Density - Read", Type.DOUBLE, Unit.IOSTIB).setMetricIdx(20),
                createPerformanceSearchMetaData("performance.ioDensity.write", "IO Density - Write", Type.DOUBLE, Unit.IOSTIB).setMetricIdx(21),
                createPerformanceSearchMetaData("performance.ioDensity.total", "IO Density - Total", Type.DOUBLE, Unit.IOSTIB).setMetricIdx(22),
                createPerformanceSearchMetaData("performance.ioDensity.totalMax", "IO Density - Max", Type.DOUBLE, Unit.IOSTIB).setIndexedFieldName("performance.ioDensity.total").setMonitoringAllowed(false),
                createPerformanceSearchMetaData("sampleTime", "Sample Time", Type.LONG, Unit.NONE).setAdvanced().setMetricIdx(23),
                createPerformanceSearchMetaData("performance.timeToFull.total", "Time to Full", Type.INT, Unit.DAYS).setMonitoringAllowed(true).setAggregations(AggregateType.LAST, AggregateType.LAST, AggregateType.MIN).setSynthetic(true).setMetricIdx(24),
                createPerformanceSearchMetaData("performance.timeToFull.confidenceInterval", "Confidence Interval for Time to Full", Type.INT, Unit.DAYS).setMonitoringAllowed(true).setAggregations(AggregateType.LAST, AggregateType.LAST, AggregateType.MIN).setSynthetic(true).setMetricIdx(25)
        );
    }
}
