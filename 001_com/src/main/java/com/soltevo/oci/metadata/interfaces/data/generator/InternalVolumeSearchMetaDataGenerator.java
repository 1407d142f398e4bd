/*
 * Describes how internal volumes are made searchable. The nested Query enum holds one SQL
 * statement per related dataset: configuration, datastores, applications, storage nodes, storage
 * virtual machines, disks, compute resources and replica sources. Each statement is paired with
 * the result column that carries the internal volume id. generateSearchMetaData then binds each
 * searchable field either to a Query constant and a column of its result, or to a performance
 * metric index. The constructor hands every Query constant to the superclass along with the
 * internal-volume object type, so the SQL aliases and the column names in the field list have to
 * change together.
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
 * Extends SearchObjectMetaDataGenerator and builds its entries through the inherited
 * createInventorySearchMetaData and createPerformanceSearchMetaData factories. Each factory result
 * accepts chained setters, so options such as setGroupable, setAdvanced or setIsList are applied
 * to an entry before it enters the returned list. The class keeps no mutable state of its own; all
 * data lives in constants and enum fields fixed at class initialization.
 */
public class InternalVolumeSearchMetaDataGenerator extends SearchObjectMetaDataGenerator {

    /**
     * Link table read by the APPLICATIONS queries. It and APPLICATION_SOURCE_OBJECT_ID are
     * compile-time String constants, so the enum constant initializers below can use them without
     * depending on the outer class being initialized first.
     */
    private static final String APPLICATION_TABLE_NAME = "sanscreen.application_to_internal_volume_current";
    /**
     * Column of that link table holding the internal volume id. APPLICATIONS passes it both into
     * the generated SQL and as its id column, which keeps the two in step when it changes.
     */
    private static final String APPLICATION_SOURCE_OBJECT_ID = "internalvolumeid";
    /**
     * The indexed field name of the "Name" entry, which reads iv.name from CONFIG and is marked
     * for global search and as not groupable.
     */
    public static final String NAME_INDEXED_FIELD_ATTR = "name";
    /**
     * Not referenced in generateSearchMetaData: the "type" entry there uses its own literal of the
     * same value. Editing this constant alone leaves that entry's field name unchanged.
     */
    public static final String TYPE_INDEXED_FIELD_ATTR = "type";
    /**
     * Field bound to s.ip from CONFIG. That value is the device's DisplayIP attribute when one
     * exists, otherwise the ip column of the device row.
     */
    public static final String STORAGE_IP_INDEXED_FIELD_ATTR = "storage.ip";
    /**
     * Field bound to the storagename alias, which CONFIG takes from the alias column of the
     * storage device row.
     */
    public static final String STORAGE_NAME_INDEXED_FIELD_ATTR = "storage.name";

    /**
     * EnumSet.allOf registers every Query constant with the superclass. A constant added to the
     * enum is therefore included without touching this constructor, whether or not any field below
     * reads from it.
     */
    public InternalVolumeSearchMetaDataGenerator() {
        super(MetaDataObjectType.INTERNAL_VOLUME, EnumSet.allOf(Query.class));
    }

    /**
     * Each constant pairs a dataset name with the SQL that loads it and the result column naming
     * the internal volume each row belongs to. In every query here that column resolves to an
     * internal volume object id, given either as a qualified column such as iv.objid or as a
     * SELECT alias such as id or objid. The fields reading DATASTORES, APPLICATIONS,
     * STORAGE_NODES, DISKS and COMPUTE_RESOURCES are marked with setIsList, since those queries
     * can return several rows for one volume.
     */
    private enum Query implements QueryPropertiesSupplier {

        /**
         * The inner joins to the s subquery and to storage_pool_current drop volumes lacking a
         * matching device or pool, while the capacity tables are left-joined and give NULL columns
         * when absent. The s subquery turns attribute rows into columns with MAX(IF(name = ...,
         * value, NULL)) grouped per device. Pool columns are NULL unless includeInDwhCapacity is
         * 1, and a negative minDiskSpeed also becomes NULL. minDiskCapacityMB multiplies GB by
         * 1024, so 2 GB gives 2048. Savings fractions are scaled by 100, so 0.35 gives 35.
         */
        CONFIG("config", " SELECT "
                + "  iv.objid, "
                + " iv.name, "
                + " iv.simpleName, "
                + " s.alias AS storagename, "
                + " s.model, "
                + " s.vendor, "
                + " s.family, "
                + " s.ip, "
                + " s.objid AS storageid, "
                + " IF(sp.includeInDwhCapacity = 1, sp.objid, NULL) AS storagePoolId, "
                + " IF(sp.includeInDwhCapacity = 1, sp.name, NULL) AS storagepool, "
                + " IF(sp.includeInDwhCapacity = 1, sp.redundancy, NULL) AS redundancy, "
                + " IF(sp.includeInDwhCapacity = 1, sp.usesFlashPools, NULL) AS usesFlashPools, "
                + " IF(sp.includeInDwhCapacity = 1 AND spda.minDiskSpeed >= 0, spda.minDiskSpeed, NULL) AS minDiskSpeed, "
                + " IF(sp.includeInDwhCapacity = 1, spda.minDiskType, NULL) AS minDiskType, "
                + " IF(sp.includeInDwhCapacity = 1, spda.minDiskCapacityGB * 1024 , NULL) AS minDiskCapacityMB, "
                + " iv.spaceguarantee, "
                + " iv.thinprovisioned, "
                + " iv.STATUS, "
                + " iv.TYPE, "
                + " iv.virtualstorage, "
                + " iv.flashpooleligibility, "
                + " iv.uuid, "
                + " ivc.dedupesavings * 100 AS dedupesavings, "
                + " ivc.compressionsavings * 100 AS compressionsavings, "
                + " ivc.totalAllocatedMB AS totalCapacityMB,  "
                + " ivc.totalusedcapacity2mb AS usedCapacityMB,  "
                + " IF(IFNULL(ivc.totalusedcapacity2mb, -1) >= 0 AND ivc.totalAllocatedMB > 0, ROUND(ivc.totalusedcapacity2mb/ivc.totalAllocatedMB * 100, 2), NULL) AS usedCapacityRatio,  "
                + " IF(iv.snapshotallocatedcapacitymb >= 0, iv.snapshotallocatedcapacitymb, NULL) AS snapshotAllocatedCapacityMB,  "
                + " IF(iv.dataAllocatedCapacityMB >= 0, iv.dataAllocatedCapacityMB, NULL) AS dataAllocatedCapacityMB,  "
                + " IF(iv.otherAllocatedCapacityMB >= 0, iv.otherAllocatedCapacityMB, NULL) AS otherAllocatedCapacityMB,  "
                + " IF(ivc.snapshotusedcapacitymb >= 0, ivc.snapshotusedcapacitymb, NULL) AS snapshotUsedCapacityMB,  "
                + " IF(ivc.otherUsedCapacityMB >= 0, ivc.otherUsedCapacityMB, NULL) AS otherUsedCapacityMB,  "
                + " IF(ivc.dataUsedCapacityMB >= 0, ivc.dataUsedCapacityMB, NULL) AS dataUsedCapacityMB,  "
                + " IF(ivc.totalCloneSavedCapacityMB >= 0, ivc.totalCloneSavedCapacityMB, NULL) AS totalCloneSavedCapacityMB,  "
                + " inv.snapshotcount, "
                + " IF (inv.lastsnapshottime > 0, inv.lastsnapshottime, NULL) AS lastsnapshottime " // non-positive snapshot times are reported as NULL
                + " FROM "
                + " sanscreen.internal_volume_current iv  "
                + " LEFT JOIN sanscreen.internal_volume_capacity_current_da ivc "
                + "    ON iv.objid = ivc.objid  "
                + " LEFT JOIN sanscreen.internal_volume_current_da inv "
                + "    ON iv.objid = inv.objid "
                + "  JOIN "
                + "    (SELECT "
                + "      d.objid AS objid, "
                + "     d.alias AS alias, "
                + "     MAX(IF(a.name = 'Model', a.value, NULL)) AS model, "
                + "     MAX(IF(a.name = 'Manufacturer', a.value, NULL)) AS vendor, "
                + "         MAX(IF(a.name = 'Family', a.value, NULL)) AS family, "
                + "      COALESCE(MAX(IF(a.name='DisplayIP', a.value, NULL)), d.ip) AS ip "
                + "   FROM "
                + "     sanscreen.device d  "
                + "     LEFT JOIN sanscreen.attribute a "
                + "        ON d.objid = a.objid "
                + "        AND a.originid = - 1 "
                + "        AND a.endtime = 5000000000000 "
                + "    WHERE d.originid = - 1 "
                + "      AND d.endtime = 5000000000000 "
                + "      AND d.isDead = 0 "
                + "    GROUP BY d.objid) AS s "
                + "    ON iv.storageId = s.objid "
                + "  JOIN sanscreen.storage_pool_current sp "
                + "    ON sp.objid = iv.storagePoolId "
                + "  LEFT JOIN sanscreen.storage_pool_current_da spda "
                + "    ON spda.objid = iv.storagePoolId ", "iv.objid"),
        /**
         * Links volumes to hypervisor datastores through hv_nas_path_current. DISTINCT keeps a
         * single row per volume and datastore pair when several NAS paths connect the same two. A
         * volume with no such path produces no row here.
         */
        DATASTORES("datastore", "SELECT DISTINCT iv.objid, dc.objid AS dsId, dc.name as datastore "
                + "FROM sanscreen.hv_data_store_current dc "
                + "JOIN sanscreen.hv_nas_path_current vnas ON dc.objid = vnas.dataStoreId "
                + "JOIN sanscreen.internal_volume_current iv ON vnas.internalVolumeId = iv.objid", "iv.objid"),
        /**
         * The only constant built with the four-argument constructor, supplying a full and an
         * incremental query. ApplicationRelationSqlHelper produces both from the link table and id
         * column above. The fields reading this constant expect result columns named id, NAME and
         * priority from those generated queries.
         */
        APPLICATIONS("application", ApplicationRelationSqlHelper.createApplicationSqlQuery(APPLICATION_TABLE_NAME, APPLICATION_SOURCE_OBJECT_ID),
                ApplicationRelationSqlHelper.createApplicationIncrementalSqlQuery(APPLICATION_TABLE_NAME, APPLICATION_SOURCE_OBJECT_ID),
                APPLICATION_SOURCE_OBJECT_ID),
        /**
         * Returns a row for each storage node linked to a volume through
         * storage_node_to_internal_volume_current, so a volume spread over several nodes yields
         * several rows. The self-join on partnerNodeId is a LEFT JOIN, so a node without a partner
         * still appears, with partner NULL.
         */
        STORAGE_NODES("storagenode", "SELECT sniv.internalVolumeId,s.NAME as node, s.objid as nodeid, p.name AS partner "
                + "FROM  "
                + "sanscreen.storage_node_current s "
                + "LEFT JOIN sanscreen.storage_node_current p ON s.partnerNodeId =p.objid "
                + "JOIN sanscreen.storage_node_to_internal_volume_current sniv  "
                + "ON s.objid = sniv.storageNodeId", "sniv.internalVolumeId"),
        /**
         * Maps volumes to storage virtual machines through the svm-to-volume link table. A volume
         * without a link row produces no row here, and one with several link rows produces one row
         * per machine.
         */
        STORAGE_VIRTUAL_MACHINE("storagevirtualmachine", "SELECT svm2iv.internalVolumeId, svm.name as svmName, svm.objid as svmId "
                + "FROM sanscreen.storage_virtual_machine_current svm "
                + "JOIN sanscreen.storage_virtual_machine_to_internal_volume_current svm2iv "
                + " ON svm.objid = svm2iv.storageVirtualMachineId", "svm2iv.internalVolumeId"),
        /**
         * Gives each volume every disk of its storage pool through storage_pool_to_disk_current,
         * as type, speed (NULL when not positive) and capacity converted from GB to MB, so 1.5 GB
         * gives 1536. DISTINCT applies to the whole (id, type, speed, capacityMB) row. Two disks
         * in one pool with equal type, speed and size therefore produce a single row for that
         * volume.
         */
        DISKS("disk", "SELECT DISTINCT iv.objId AS id,"
                + "d.typeEnum as type,"
                + "IF(d.speed > 0, d.speed, NULL) AS speed,"
                + "d.capacityGB * 1024 as capacityMB "
                + "FROM sanscreen.internal_volume_current iv "
                + "JOIN sanscreen.storage_pool_to_disk_current s ON  iv.storagePoolId = s.storagePoolId "
                + " JOIN  sanscreen.disk_current d "
                + " ON  s.diskId = d.objid", "id"),
        /**
         * Unions five routes from a volume to a compute resource. Hosts are reached through FC
         * logical paths and through iSCSI logical paths, both via volume_current.internalVolumeId,
         * and through NAS paths whose internalvolumeId is not -1. Virtual machines are reached
         * through hypervisor NAS paths or through NAS paths of a VM compute resource. The host
         * branches keep only devices of objecttype Host with originid -1, isdead 0 and the fixed
         * endtime used throughout; the VM branches apply no device filter. UNION drops rows
         * repeated across branches, so a host reached by both FC and iSCSI appears once per
         * volume.
         */
        COMPUTE_RESOURCES("computeresources",
                "SELECT  DISTINCT iv.objid AS objid, d.objid AS crId, d.alias AS crName, 'Host' AS resourceType "
                + "FROM sanscreen.fc_logical_current fc "
                + " JOIN sanscreen.device d ON fc.hostId = d.objid AND d.objecttype= 'Host' AND d.originid = -1 AND d.endtime = 5000000000000 AND d.isdead = 0 "
                + " JOIN  sanscreen.volume_current v ON fc.volumeId = v.objId"
                + " JOIN  sanscreen.internal_volume_current   iv  ON  iv.objId = v.internalVolumeId "
                + " UNION "
                + " SELECT DISTINCT iv.objid AS objid, d.objid AS crId, d.alias AS crName, 'Host' AS resourceType "
                + "FROM sanscreen.iscsi_logical_current lc "
                + " JOIN sanscreen.device d ON lc.hostId = d.objid AND d.objecttype= 'Host' AND d.originid = -1 AND d.endtime = 5000000000000 AND d.isdead = 0"
                + " JOIN  sanscreen.volume_current v ON lc.volumeId = v.objId"
                + " JOIN  sanscreen.internal_volume_current  iv  ON  iv.objId = v.internalVolumeId "
                + " UNION "
                + " SELECT DISTINCT p.internalvolumeId AS objid, d.objid AS crId, d.alias AS crName, 'Host' AS resourceType "
                + " FROM sanscreen.nas_path_current p "
                + "  JOIN sanscreen.compute_resource_current cr ON p.computeResourceId = cr.objid AND cr.resourceType = 'Host' AND p.internalvolumeId != -1 "
                + " JOIN sanscreen.device d ON cr.deviceId = d.objid AND d.objecttype= 'Host' AND "
                + "    d.originid = -1 AND d.endtime = 5000000000000 AND d.isdead = 0 "
                + " UNION "
                + " SELECT    ivc.objid AS objid,    vm.objid AS crId,    cr.name AS crName,   'VirtualMachine' AS resourceType "
                + " FROM    sanscreen.hv_virtual_machine_current vm "
                + " JOIN    sanscreen.compute_resource_current cr "
                + " ON    cr.deviceId = vm.objid AND cr.resourceType='VM' "
                + " JOIN    sanscreen.hv_nas_path_current vnas "
                + " ON    vnas.vmId = vm.objid "
                + " JOIN    sanscreen.internal_volume_current ivc "
                + " ON    ivc.objid = vnas.internalVolumeId "
                + " UNION "
                + " SELECT     ivc.objid AS objid,"
                + "    vm.objid AS crId,"
                + "    cr.name AS crName,   "
                + " 'VirtualMachine' AS resourceType "
                + " FROM    sanscreen.hv_virtual_machine_current vm "
                + " JOIN    sanscreen.compute_resource_current cr "
                + " ON    cr.deviceId = vm.objid AND cr.resourceType='VM' "
                + " JOIN    sanscreen.nas_path_current nl "
                + " ON    nl.computeResourceId = cr.objid "
                + " JOIN    sanscreen.internal_volume_current ivc "
                + " ON    ivc.objid = nl.internalVolumeId ", "objid"
        ),
        /**
         * Joins internal_volume_current twice around the replica table: iv is matched on
         * targetInternalVolumeId and cl on sourceInternalVolumeId. Each row gives a target
         * volume's id with the name of its source volume. A volume that is no replica target
         * returns nothing.
         */
        REPLICA("replica",
                " SELECT iv.objid,cl.name AS clonename "
                + "FROM sanscreen.internal_volume_current iv "
                + "INNER JOIN sanscreen.internal_volume_replica_current r ON iv.objid = r.targetInternalVolumeId  "
                + "INNER JOIN sanscreen.internal_volume_current cl ON r.sourceInternalVolumeId = cl.objid",
                "iv.objid");

        /**
         * Built once when the enum initializes and returned unchanged by getQueryProperties, so
         * every caller receives the same instance for a given constant.
         */
        private final DbQueryProperties queryProperties;

        /**
         * Used by every constant except APPLICATIONS; no incremental query is supplied to
         * DbQueryProperties.
         */
        Query(String name, String query, String idColName) {
            queryProperties = new DbQueryProperties(name, query, idColName);
        }

        /**
         * Used only by APPLICATIONS, passing an incremental query alongside the full one.
         */
        Query(String name, String query, String incrementalQuery, String idColName) {
            queryProperties = new DbQueryProperties(name, query, incrementalQuery, idColName);
        }

        /**
         * Implements QueryPropertiesSupplier, so each constant handed to the superclass in the
         * constructor exposes its dataset name, SQL and id column through this one method.
         */
        @Override
        public DbQueryProperties getQueryProperties() {
            return queryProperties;
        }

    }

    /**
     * Returns a new fixed-size list from Arrays.asList on each call, so callers cannot add or
     * remove entries. Inventory entries come first and bind a field name, label and type, with an
     * optional unit or the DiskType enum, to a Query constant and a result column. Performance
     * entries follow with no query, each tied by setMetricIdx to a position from 0 to 29, with no
     * gaps and in list order. The four totalMax entries carry no index and point
     * setIndexedFieldName at the matching total field. The three latency entries are weighted by
     * the matching IOPS fields.
     */
    @Override
    public Collection<SearchMetaData> generateSearchMetaData() {
        // Column arguments are the aliases or qualified names the chosen query produces, such as
        // totalCapacityMB, usedCapacityRatio, iv.name or s.model, so an alias renamed in the SQL
        // has to be renamed here as well. For example, capacity.usedRatio reads usedCapacityRatio,
        // which CONFIG computes as ROUND(used / total * 100, 2): 250 MB used of 1000 MB gives
        // 25.00. A NULL used value, turned into -1 by IFNULL, or a zero total gives NULL. The
        // snapshot, data, other and clone-saved breakdown columns likewise become NULL when
        // negative.
        return Arrays.asList(
                createInventorySearchMetaData(NAME_INDEXED_FIELD_ATTR, "Name",
                        Type.TEXT, Query.CONFIG, "iv.name")
                        .setGlobalSearch()
                        .setGroupable(false),
                createInventorySearchMetaData("simpleName", "Simple Name",
                        Type.TEXT, Query.CONFIG, "iv.simpleName")
                        .setGlobalSearch()
                        .setGroupable(false),
                createInventorySearchMetaData(STORAGE_NAME_INDEXED_FIELD_ATTR,
                        "Storage", Type.TEXT, Query.CONFIG, "storagename"),
                createInventorySearchMetaData("storage.model",
                        "Model", Type.KEYWORD, Query.CONFIG, "s.model"),
                createInventorySearchMetaData("storage.id", "Storage Id",
                        Type.LONG, Query.CONFIG, "storageid", true),
                createInventorySearchMetaData("storage.vendor", "Vendor",
                        Type.TEXT, Query.CONFIG, "s.vendor"),
                createInventorySearchMetaData("storage.family",
                        "Family", Type.KEYWORD, Query.CONFIG, "s.family"),
                createInventorySearchMetaData(STORAGE_IP_INDEXED_FIELD_ATTR,
                        "Storage IP", Type.TEXT, Query.CONFIG, "s.ip"),
                createInventorySearchMetaData("virtualStorage", "vFiler",
                        Type.TEXT, Query.CONFIG, "virtualstorage"),
                createInventorySearchMetaData("capacity.total", "Total Capacity",
                        Type.DOUBLE, Unit.MIB, Query.CONFIG, "totalCapacityMB")
                        .setIndexedFieldName("capacity.total.value")
                        .setGroupable(false)
                        .setGroupByAggregateType(AggregateType.SUM)
                        .setAdvanced()
                        .setTimeSeriesColumnName("capacity.total"),
                createInventorySearchMetaData("capacity.used", "Used Capacity",
                        Type.DOUBLE, Unit.MIB, Query.CONFIG, "usedCapacityMB")
                        .setIndexedFieldName("capacity.used.value")
                        .setGroupable(false)
                        .setGroupByAggregateType(AggregateType.SUM)
                        .setAdvanced()
                        .setTimeSeriesColumnName("capacity.used"),
                createInventorySearchMetaData("capacity.usedRatio", "Used Capacity Ratio",
                        Type.DOUBLE, Unit.PERCENTAGE, Query.CONFIG, "usedCapacityRatio")
                        .setGroupable(false)
                        .setGroupByAggregateType(AggregateType.AVG)
                        .setAdvanced()
                        .setTimeSeriesColumnName("capacityRatio.used"),
                createInventorySearchMetaData("capacity.total.breakdowns.cloneSavedCapacity",
                        "Clone Saved Capacity - Total",
                        Type.DOUBLE, Unit.MIB, Query.CONFIG, "totalCloneSavedCapacityMB")
                        .setGroupable(false)
                        .setGroupByAggregateType(AggregateType.AVG)
                        .setAdvanced()
                        .setTimeSeriesColumnName("cloneSavedCapacity.total"),
                createInventorySearchMetaData("storagePool.id",
                        "Storage Pool Id", Type.LONG, Query.CONFIG,
                        "storagePoolId").setAdvanced(),
                createInventorySearchMetaData("storagePool.name",
                        "Storage Pool", Type.TEXT, Query.CONFIG, "storagepool"),
                createInventorySearchMetaData("storagePool.redundancy",
                        "Redundancy", Type.KEYWORD, Query.CONFIG, "redundancy"),
                createInventorySearchMetaData("storagePool.usesFlashPools",
                        "Uses Flash Pools", Type.BOOLEAN, Query.CONFIG,
                        "usesFlashPools"),
                createInventorySearchMetaData("storagePool.minDiskSpeed",
                        "Lowest Disk Speed", Type.INT, Unit.RPM, Query.CONFIG,
                        "minDiskSpeed")
                        .setGroupable(false)
                        .setGroupByAggregateType(AggregateType.MIN),
                createInventorySearchMetaData("storagePool.minDiskType",
                        "Least Performing Disk Type",DiskType.class,null,Query.CONFIG,
                        "minDiskType"),
                createInventorySearchMetaData("storagePool.minDiskSize.total",
                        "Smallest Disk Size", Type.DOUBLE, Unit.MIB,
                        Query.CONFIG, "minDiskCapacityMB")
                        .setGroupable(false)
                        .setGroupByAggregateType(AggregateType.MIN),
                createInventorySearchMetaData("type", "Type", Type.KEYWORD,
                        Query.CONFIG, "TYPE"),
                createInventorySearchMetaData("flashPoolEligibility",
                        "Flash Pool Eligibility", Type.KEYWORD, Query.CONFIG,
                        "flashpooleligibility"),
                createInventorySearchMetaData("uuid", "UUID", Type.KEYWORD,
                        Query.CONFIG, "iv.uuid").setGlobalSearch()
                        .setGroupable(false),
                createInventorySearchMetaData("capacity.isThinProvisioned",
                        "Thin Provisioned", Type.BOOLEAN, Query.CONFIG,
                        "thinprovisioned"),
                createInventorySearchMetaData("spaceGuarantee",
                        "Space Guarantee", Type.KEYWORD, Query.CONFIG,
                        "spaceguarantee"),
                createInventorySearchMetaData("capacity.dedupeSavings",
                        "DeDuplication Savings", Type.DOUBLE,
                        Unit.PERCENTAGE,
                        Query.CONFIG, "dedupesavings")
                        .setGroupable(false)
                        .setGroupByAggregateType(AggregateType.AVG),
                createInventorySearchMetaData("capacity.compressionSavings",
                        "Compression Savings", Type.DOUBLE,
                        Unit.PERCENTAGE,
                        Query.CONFIG, "compressionsavings")
                        .setGroupable(false)
                        .setGroupByAggregateType(AggregateType.AVG),
                createInventorySearchMetaData("status",
                        "Status", Type.KEYWORD, Query.CONFIG,
                        "STATUS"),
                createInventorySearchMetaData("capacity.total.breakdowns.snapshot",
                        "Snapshot Reserve", Type.DOUBLE,
                        CustomType.CAPACITY, Unit.MIB,
                        Query.CONFIG, "snapshotAllocatedCapacityMB")
                        .setGroupable(false)
                        .setGroupByAggregateType(AggregateType.SUM)
                        .setAdvanced()
                        .setTimeSeriesColumnName("snapshotCapacity.reserved"),
                createInventorySearchMetaData("capacity.used.breakdowns.snapshot",
                        "Snapshot Used", Type.DOUBLE,
                        CustomType.CAPACITY, Unit.MIB,
                        Query.CONFIG, "snapshotUsedCapacityMB")
                        .setGroupable(false)
                        .setGroupByAggregateType(AggregateType.SUM)
                        .setAdvanced()
                        .setTimeSeriesColumnName("snapshotCapacity.used"),
                createInventorySearchMetaData("capacity.total.breakdowns.data",
                        "Data Capacity Total", Type.DOUBLE,
                        CustomType.CAPACITY, Unit.MIB,
                        Query.CONFIG, "dataAllocatedCapacityMB")
                        .setGroupable(false)
                        .setGroupByAggregateType(AggregateType.SUM)
                        .setAdvanced()
                        .setTimeSeriesColumnName("dataCapacity.total"),
                createInventorySearchMetaData("capacity.used.breakdowns.data",
                        "Data Capacity Used", Type.DOUBLE,
                        CustomType.CAPACITY, Unit.MIB,
                        Query.CONFIG, "dataUsedCapacityMB")
                        .setGroupable(false)
                        .setGroupByAggregateType(AggregateType.SUM)
                        .setAdvanced()
                        .setTimeSeriesColumnName("dataCapacity.used"),
                createInventorySearchMetaData("capacity.total.breakdowns.other",
                        "Other Capacity Total", Type.DOUBLE,
                        CustomType.CAPACITY, Unit.MIB,
                        Query.CONFIG, "otherAllocatedCapacityMB")
                        .setGroupable(false)
                        .setGroupByAggregateType(AggregateType.SUM)
                        .setAdvanced()
                        .setTimeSeriesColumnName("otherCapacity.total"),
                createInventorySearchMetaData("capacity.used.breakdowns.other",
                        "Other Capacity Used", Type.DOUBLE,
                        CustomType.CAPACITY, Unit.MIB,
                        Query.CONFIG, "otherUsedCapacityMB")
                        .setGroupable(false)
                        .setGroupByAggregateType(AggregateType.SUM)
                        .setAdvanced()
                        .setTimeSeriesColumnName("otherCapacity.used"),
                createInventorySearchMetaData("replicaSources.name",
                        "Clone Source", Type.TEXT,
                        Query.REPLICA, "clonename"),
                createInventorySearchMetaData("applications.id", "Application Id", Type.LONG, Query.APPLICATIONS, "id").setAdvanced().setIsList(),
                createInventorySearchMetaData("applications.name", "Application", Type.TEXT, Query.APPLICATIONS, "NAME").setIsList(),
                createInventorySearchMetaData("applications.priority", "Application Priority", Type.KEYWORD, Query.APPLICATIONS, "priority").setIsList(),
                createInventorySearchMetaData("dataStores.id", "Datastore Id", Type.LONG,
                        Query.DATASTORES, "dsId").setAdvanced().setMonitoringAllowed(false).setIsList(),
                createInventorySearchMetaData("dataStores.name", "Datastore",
                        Type.KEYWORD, Query.DATASTORES, "datastore").setMonitoringAllowed(false).setIsList(),
                createInventorySearchMetaData("storageNodes.name", "Nodes",
                        Type.TEXT, Query.STORAGE_NODES, "node").setIsList(),
                createInventorySearchMetaData("storageNodes.id", "Nodes Id",
                        Type.LONG, Query.STORAGE_NODES, "nodeid", true).setIsList(),
                createInventorySearchMetaData("storageNodes.partner.name",
                        "HA Partner", Type.TEXT,
                        Query.STORAGE_NODES, "partner").setIsList(),
                createInventorySearchMetaData("storageVirtualMachine.id", "Storage Virtual Machine Id", Type.LONG,
                        Query.STORAGE_VIRTUAL_MACHINE, "svmId", true),
                createInventorySearchMetaData("storageVirtualMachine.name", "Storage Virtual Machine", Type.TEXT, Query.STORAGE_VIRTUAL_MACHINE, "svmName"),
                createInventorySearchMetaData("storagePool.disks.type", "Disk Types",
                        Type.KEYWORD, Query.DISKS, "type").setIsList(),
                createInventorySearchMetaData("storagePool.disks.diskSize.total", "Disk Size",
                        Type.DOUBLE, Unit.MIB, Query.DISKS, "capacityMB")
                        .setGroupable(false).setGroupByAggregateType(AggregateType.SUM)
                        .setIsList(),
                createInventorySearchMetaData("storagePool.disks.speed", "Disk Speed",
                        Type.LONG, Unit.RPM, Query.DISKS, "speed")
                        .setGroupable(false).setGroupByAggregateType(AggregateType.AVG)
                        .setIsList(),
                createInventorySearchMetaData("computeResources.id",
                        "Compute Resources Id", Type.LONG,
                        Query.COMPUTE_RESOURCES, "crId")
                        .setIndexUniqueValues(true).setAdvanced().setMonitoringAllowed(false).setIsList(),
                createInventorySearchMetaData("computeResources.name",
                        "Compute Resources", Type.TEXT, Query.COMPUTE_RESOURCES,
                        "crName").setIndexUniqueValues(true).setMonitoringAllowed(false).setIsList(),
                createInventorySearchMetaData("computeResources.resourceType", "Compute Resources Type",
                        Type.KEYWORD, Query.COMPUTE_RESOURCES,
                        "resourceType").setIndexUniqueValues(true).setAdvanced().setMonitoringAllowed(false).setIsList(),
                createInventorySearchMetaData("snapshotCount", "Snapshot Count",
                        Type.INT, Query.CONFIG, "snapshotcount")
                        .setGroupable(false)
                        .setGroupByAggregateType(AggregateType.SUM),
                createInventorySearchMetaData("lastSnapshotTime", "Last Snapshot",
                        Type.LONG, Query.CONFIG, "lastsnapshottime")
                        .setGroupable(false),
            //Performance Fields
        createPerformanceSearchMetaData(
                        "performance.capacity.used", "Capacity - Used",
                        Type.DOUBLE, Unit.GIB)
                        .setAggregations(AggregateType.LAST, AggregateType.LAST, AggregateType.SUM)
                        .setMetricIdx(0),
                createPerformanceSearchMetaData(
                        "performance.capacity.total", "Capacity - Total",
                        Type.DOUBLE, Unit.GIB)
                        .setAggregations(AggregateType.LAST, AggregateType.LAST, AggregateType.SUM)
                        .setMetricIdx(1),
                createPerformanceSearchMetaData(
                        "performance.snapshotCapacity.reserved", "Snapshot Capacity - Reserved",
                        Type.DOUBLE, Unit.GIB)
                        .setAggregations(AggregateType.LAST, AggregateType.LAST, AggregateType.SUM)
                        .setMetricIdx(2),
                createPerformanceSearchMetaData(
                        "performance.snapshotCapacity.used", "Snapshot Capacity - Used",
                        Type.DOUBLE, Unit.GIB)
                        .setAggregations(AggregateType.LAST, AggregateType.LAST, AggregateType.SUM)
                        .setMetricIdx(3),
                createPerformanceSearchMetaData(
                        "performance.snapshotCapacityRatio.used", "Snapshot Capacity Ratio - Used",
                        Type.DOUBLE, Unit.PERCENTAGE)
                        .setAggregations(AggregateType.LAST, AggregateType.LAST, AggregateType.AVG)
                        .setMetricIdx(4),
                createPerformanceSearchMetaData(
                        "performance.capacityRatio.used", "Capacity Ratio - Used",
                        Type.DOUBLE, Unit.PERCENTAGE)
                        .setAggregations(AggregateType.LAST, AggregateType.LAST, AggregateType.AVG)
                        .setMetricIdx(5),
                createPerformanceSearchMetaData(
                        "performance.cloneSavedCapacity.total", "Clone Saved Capacity - Total",
                        Type.DOUBLE, Unit.GIB)
                        .setAggregations(AggregateType.LAST, AggregateType.LAST, AggregateType.AVG)
                        .setMetricIdx(6),
                 createPerformanceSearchMetaData(
                        "performance.dataCapacity.used","Data Capacity - Used",
                        Type.DOUBLE,Unit.GIB)
                        .setAggregations(AggregateType.LAST, AggregateType.LAST, AggregateType.SUM)
                        .setMetricIdx(7),
                 createPerformanceSearchMetaData(
                        "performance.dataCapacity.total","Data Capacity - Total",
                        Type.DOUBLE,Unit.GIB)
                        .setAggregations(AggregateType.LAST, AggregateType.LAST, AggregateType.SUM)
                        .setMetricIdx(8),
                 createPerformanceSearchMetaData(
                        "performance.otherCapacity.used","Other Capacity - Used",
                        Type.DOUBLE,Unit.GIB)
                        .setAggregations(AggregateType.LAST, AggregateType.LAST, AggregateType.SUM)
                        .setMetricIdx(9),
                 createPerformanceSearchMetaData(
                        "performance.otherCapacity.total","Other Capacity - Total",
                        Type.DOUBLE,Unit.GIB)
                        .setAggregations(AggregateType.LAST, AggregateType.LAST, AggregateType.SUM)
                        .setMetricIdx(10),
                createPerformanceSearchMetaData(
                        "performance.latency.read", "Latency - Read",
                        Type.DOUBLE, Unit.MILLISECONDS)
                        .setWeightFieldName("performance.iops.read")
                        .setAggregations(AggregateType.WEIGHTED_AVG, AggregateType.WEIGHTED_AVG, AggregateType.AVG)
                        .setMetricIdx(11),
                createPerformanceSearchMetaData(
                        "performance.latency.write", "Latency - Write",
                        Type.DOUBLE, Unit.MILLISECONDS)
                        .setWeightFieldName("performance.iops.write")
                        .setAggregations(AggregateType.WEIGHTED_AVG, AggregateType.WEIGHTED_AVG, AggregateType.AVG)
                        .setMetricIdx(12),
                createPerformanceSearchMetaData(
                        "performance.latency.total", "Latency - Total",
                        Type.DOUBLE, Unit.MILLISECONDS)
                        .setWeightFieldName("performance.iops.total")
                        .setAggregations(AggregateType.WEIGHTED_AVG, AggregateType.WEIGHTED_AVG, AggregateType.AVG)
                        .setMetricIdx(13),
                createPerformanceSearchMetaData(
                        "performance.latency.totalMax", "Latency - Max",
                        Type.DOUBLE, Unit.MILLISECONDS)
                        .setIndexedFieldName("performance.latency.total")
                        .setMonitoringAllowed(false),
                createPerformanceSearchMetaData(
                        "performance.iops.read", "IOPS - Read",
                        Type.DOUBLE, Unit.IOS)
                        .setMetricIdx(14),
                createPerformanceSearchMetaData(
                        "performance.iops.write", "IOPS - Write",
                        Type.DOUBLE, Unit.IOS)
                        .setMetricIdx(15),
                createPerformanceSearchMetaData(
                        "performance.iops.total", "IOPS - Total",
                        Type.DOUBLE, Unit.IOS)
                        .setMetricIdx(16),
                createPerformanceSearchMetaData(
                        "performance.iops.totalMax", "IOPS - Max",
                        Type.DOUBLE, Unit.IOS)
                        .setIndexedFieldName("performance.iops.total")
                        .setMonitoringAllowed(false),
                createPerformanceSearchMetaData(
                        "performance.throughput.read", "Throughput - Read",
                        Type.DOUBLE, Unit.MIBS)
                        .setMetricIdx(17),
                createPerformanceSearchMetaData(
                        "performance.throughput.write", "Throughput - Write",
                        Type.DOUBLE, Unit.MIBS)
                        .setMetricIdx(18),
                createPerformanceSearchMetaData(
                        "performance.throughput.total", "Throughput - Total",
                        Type.DOUBLE, Unit.MIBS)
                        .setMetricIdx(19),
                createPerformanceSearchMetaData(
                        "performance.throughput.totalMax", "Throughput - Max",
                        Type.DOUBLE, Unit.MIBS)
                        .setIndexedFieldName("performance.throughput.total")
                        .setMonitoringAllowed(false),
                createPerformanceSearchMetaData(
                        "performance.ioDensity.read", "IO Density - Read",
                        Type.DOUBLE, Unit.IOSTIB)
                        .setMetricIdx(20),
                createPerformanceSearchMetaData(
                        "performance.ioDensity.write", "IO Density - Write",
                        Type.DOUBLE, Unit.IOSTIB)
                        .setMetricIdx(21),
                createPerformanceSearchMetaData(
                        "performance.ioDensity.total", "IO Density - Total",
                        Type.DOUBLE, Unit.IOSTIB)
                        .setMetricIdx(22),
                createPerformanceSearchMetaData(
                        "performance.ioDensity.totalMax", "IO Density - Max",
                        Type.DOUBLE, Unit.IOSTIB)
                        .setIndexedFieldName("performance.ioDensity.total")
                        .setMonitoringAllowed(false),
                createPerformanceSearchMetaData(
                        "performance.writePending.total", "Pending Writes - Total",
                        Type.DOUBLE, Unit.NONE)
                        .setMetricIdx(23),
                createPerformanceSearchMetaData(
                        "performance.snapshotCapacityTimeToFull.total", "Snapshot Capacity Time To Full",
                        Type.INT, Unit.DAYS)
                        .setMonitoringAllowed(true)
                        .setAggregations(AggregateType.LAST, AggregateType.LAST, AggregateType.MIN)
                        .setSynthetic(true)
                        .setMetricIdx(24),
                createPerformanceSearchMetaData(
                        "performance.snapshotCapacityTimeToFull.confidenceInterval", "Confidence Interval for Snapshot Capacity Time To Full",
                        Type.INT, Unit.DAYS)
                        .setMonitoringAllowed(true)
                        .setAggregations(AggregateType.LAST, AggregateType.LAST, AggregateType.MIN)
                        .setSynthetic(true)
                        .setMetricIdx(25),
                createPerformanceSearchMetaData(
                        "performance.timeToFull.total", "Time to Full",
                        Type.INT, Unit.DAYS)
                        .setMonitoringAllowed(true)
                        .setAggregations(AggregateType.LAST, AggregateType.LAST, AggregateType.MIN)
                        .setSynthetic(true)
                        .setMetricIdx(26),
                createPerformanceSearchMetaData(
                        "performance.timeToFull.confidenceInterval", "Confidence Interval for Time to Full",
                        Type.INT, Unit.DAYS)
                        .setMonitoringAllowed(true)
                        .setAggregations(AggregateType.LAST, AggregateType.LAST, AggregateType.MIN)
                        .setSynthetic(true)
                        .setMetricIdx(27),
                createPerformanceSearchMetaData(
                        "performance.capacity.cold", "Cold data capacity",
                        Type.DOUBLE, Unit.BYTE)
                        .setMonitoringAllowed(true)
                        .setAggregations(AggregateType.LAST, AggregateType.LAST, AggregateType.SUM)
                        .setSynthetic(true)
                        .setMetricIdx(28),
                createPerformanceSearchMetaData(
                        "performance.capacity.knownNumberOfDaysCold", "Known number of days the data has been cold",
                        Type.INT, Unit.DAYS)
                        .setMonitoringAllowed(true)
                        .setAggregations(AggregateType.LAST, AggregateType.LAST, AggregateType.MAX)
                        .setSynthetic(true)
                        .setMetricIdx(29)

        );
    }
}
