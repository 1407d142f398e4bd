/*
 * Declares the searchable fields for path objects and the SQL that feeds them. The constructor
 * passes the PATH object type and every Query constant to the superclass. Each constant wraps one
 * SQL string, a short query name and the id column "id" in a DbQueryProperties, built once when
 * the enum initializes. generateSearchMetaData then builds one descriptor per field: most name a
 * Query constant and a column alias that query selects, and the indexing-only fields name neither.
 * Every query returns rows keyed by a path id column, and the queries behind list fields can
 * return several rows for one id.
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
 * Declares no instance fields of its own, so each call to generateSearchMetaData builds new
 * descriptor objects from the same fixed definitions.
 */
public class PathSearchMetaDataGenerator
		extends SearchObjectMetaDataGenerator {

	/**
	 * Takes no arguments because the object type and the query set are fixed here. A new SQL
	 * source therefore needs only a new Query constant.
	 */
	public PathSearchMetaDataGenerator() {
		// EnumSet.allOf returns all eight Query constants, iterated in declaration order. A
		// constant added to Query joins this set with no change to this call.
		super(MetaDataObjectType.PATH,
				EnumSet.allOf(PathSearchMetaDataGenerator.Query.class));
	}

	/**
	 * Each constant is one named SQL source. The constructor takes the query name first, then the
	 * SQL text, then the column that holds the path id. All eight constants pass "id", and each
	 * SQL string aliases its path id column to "id", so the alias and the argument must be changed
	 * together.
	 */
	private static enum Query implements QueryPropertiesSupplier {
		/**
		 * CONFIG is the six-branch UNION ALL that supplies every scalar column of a path: names,
		 * types, capacities, counts and the since timestamp. Fields that take one value per path
		 * read from it.
		 */
		CONFIG("config", PathSearchMetaDataGenerator.CONFIG_QUERY, "id"),
		/**
		 * Returns storage pools reached from a path's volume. A volume spread over several pools
		 * produces several rows under one path id, which is why its field is marked as a list.
		 */
		VOLUME_STORAGE_POOL("volumeStoragePool",
				PathSearchMetaDataGenerator.VOLUME_STORAGE_POOL_QUERY, "id"),
		/**
		 * Returns pools reached through an internal volume, either directly from NAS rows or
		 * through a volume's internalVolumeId. Its field, unlike the other pool field, is not
		 * marked as a list.
		 */
		INTERNAL_VOLUME_STORAGE_POOL("internalVolumeStoragePool",
				PathSearchMetaDataGenerator.INTERNAL_VOLUME_STORAGE_POOL_QUERY,
				"id"),
		/**
		 * Covers only rows from hv_fc_logical_current and hv_nas_path_current. Paths from the
		 * other path tables never get a datastore row.
		 */
		DATA_STORE("dataStore", PathSearchMetaDataGenerator.DATA_STORE_QUERY,
				"id"),
		/**
		 * Covers only fc_logical_current paths whose source device is a STORAGE, and returns the
		 * disks on that device that back the path's volume.
		 */
		DISK("disk", PathSearchMetaDataGenerator.DISK_QUERY, "id"),
		/**
		 * Returns the fabrics seen by the path's source device, found through name server entries
		 * on that device's ports.
		 */
		FABRIC("fabric", PathSearchMetaDataGenerator.FABRIC_QUERY, "id"),
		/**
		 * Returns the virtual disks tied to grouped hv_fc_logical_current paths. Only disks whose
		 * lunId is not -1 are kept.
		 */
		RDM("rdm", PathSearchMetaDataGenerator.RDM_QUERY, "id"),
		/**
		 * STORAGE_PORT_QUERY is static but not final, so it is not a compile-time constant. Its
		 * value is read when Query initializes, and that read first runs the outer class's static
		 * initializers. The other seven strings are constants copied in at compile time.
		 */
		STORAGE_PORT("storagePort",
				PathSearchMetaDataGenerator.STORAGE_PORT_QUERY, "id");

		/**
		 * Assigned once in the constructor and never reassigned. getQueryProperties hands out this
		 * same object on every call.
		 */
		private DbQueryProperties queryProperties;

		/**
		 * Passes the three strings to DbQueryProperties in the same order they arrive: name, SQL
		 * text, id column.
		 */
		private Query(String name, String sqlQuery, String idColName) {
			this.queryProperties = new DbQueryProperties(name, sqlQuery,
					idColName);
		}

		/**
		 * Satisfies QueryPropertiesSupplier by returning the instance built in the constructor,
		 * not a new one per call.
		 */
		@Override
		public DbQueryProperties getQueryProperties() {
			return this.queryProperties;
		}
	}

	/**
	 * Builds 29 query-backed descriptors, then 15 indexing-only ones. Each query-backed entry
	 * gives a dotted field key, a display label, a Type, a Query constant and a column alias from
	 * that query. For example, "source.disks.name" reads sourceDiskName from DISK_QUERY. The
	 * volume capacity entry also passes Unit.MIB before the query, because CONFIG reads it from
	 * v.capacityMB. Count and capacity fields are made non-groupable and summed when grouped.
	 * Fields fed by multi-row queries are marked with setIsList. Indexing-only entries take only a
	 * key, a label and a type, and some are flagged advanced.
	 */
	@Override
	public Collection<SearchMetaData> generateSearchMetaData() {
		// Arrays.asList wraps the array literal in a fixed-size list, so callers that try to add
		// or remove entries get UnsupportedOperationException. Entries keep the order written
		// here. Each chained setter returns the descriptor it was called on, which is why a whole
		// chain can sit in the array.
		return Arrays.asList(new SearchMetaData[] {
				createInventorySearchMetaData("name", "Name", Type.TEXT,
						Query.CONFIG, "name"),
				createInventorySearchMetaData("pathType", "Path Type",
						Type.KEYWORD, Query.CONFIG, "pathType"),
				createInventorySearchMetaData("source.host.name", "Host",
						Type.TEXT, Query.CONFIG, "sourceHostName"),
				createInventorySearchMetaData("source.host.clusterName",
						"Host Cluster", Type.TEXT, Query.CONFIG,
						"sourceHostClusterName"),
				createInventorySearchMetaData("source.virtualMachine.name",
						"Virtual Machine", Type.TEXT, Query.CONFIG,
						"sourceVMName"),
				createInventorySearchMetaData("source.storage.name",
						"Source Storage", Type.TEXT, Query.CONFIG,
						"sourceStorageName"),
				createInventorySearchMetaData("source.dataStores.name",
						"Datastore", Type.TEXT, Query.DATA_STORE,
						"sourceDataStoreName").setIsList(),
				createInventorySearchMetaData("source.disks.name", "Disks",
						Type.TEXT, Query.DISK, "sourceDiskName").setIsList(),
				createInventorySearchMetaData("source.rdmDisks.name",
						"RDM Disks", Type.TEXT, Query.RDM,
						"virtualMachineDiskName").setIsList(),
				createInventorySearchMetaData("source.genericDevice.name",
						"Generic Device", Type.TEXT, Query.CONFIG,
						"sourceGenericDeviceName"),
				createInventorySearchMetaData("target.storage.name", "Storage",
						Type.TEXT, Query.CONFIG, "targetStorageName"),
				createInventorySearchMetaData("target.volume.name", "Volume",
						Type.TEXT, Query.CONFIG, "targetVolumeName"),
				createInventorySearchMetaData("target.volume.capacity.total",
						"Volume Total Capacity", Type.DOUBLE, Unit.MIB,
						Query.CONFIG, "targetVolumeCapacityMB")
						.setGroupable(false)
						.setGroupByAggregateType(AggregateType.SUM),
				createInventorySearchMetaData("target.volume.virtualizedType",
						"Volume Virtualized Type", Type.KEYWORD, Query.CONFIG,
						"targetVolumeVirtualizedType"),
				createInventorySearchMetaData(
						"target.volume.storagePools.name",
						"Volume Storage Pools", Type.TEXT,
						Query.VOLUME_STORAGE_POOL,
						"targetVolumeStoragePoolName").setIsList(),
				createInventorySearchMetaData("target.internalVolume.name",
						"Internal Volume", Type.TEXT, Query.CONFIG,
						"targetInternalVolumeName"),
				createInventorySearchMetaData(
						"target.internalVolume.virtualStorage", "SVM/vFiler",
						Type.TEXT, Query.CONFIG,
						"targetInternalVolumeVirtualStorageName"),
				createInventorySearchMetaData(
						"target.internalVolume.storagePool.name",
						"Internal Volume Storage Pool", Type.TEXT,
						Query.INTERNAL_VOLUME_STORAGE_POOL,
						"targetInternalVolumeStoragePoolName"),
				createInventorySearchMetaData("target.share.name", "Share",
						Type.TEXT, Query.CONFIG, "targetShareName"),
				createInventorySearchMetaData("target.tape.name", "Tape",
						Type.TEXT, Query.CONFIG, "targetTapeName"),
				createInventorySearchMetaData("fabrics.name", "Fabrics",
						Type.TEXT, Query.FABRIC, "fabricName").setIsList(),
				createInventorySearchMetaData("storagePorts.name",
						"Active Storage Ports", Type.TEXT, Query.STORAGE_PORT,
						"storagePortName").setIsList(),
				createInventorySearchMetaData("hopCount", "Hops", Type.TEXT,
						Query.CONFIG, "hopCount").setIsList(),
				createInventorySearchMetaData("hostPortCount",
						"Host FC Port Count", Type.INT, Query.CONFIG,
						"hostPortCount").setGroupable(false)
						.setGroupByAggregateType(AggregateType.SUM),
				createInventorySearchMetaData("storagePortCount",
						"Storage FC Port Count", Type.INT, Query.CONFIG,
						"storagePortCount").setGroupable(false)
						.setGroupByAggregateType(AggregateType.SUM),
				createInventorySearchMetaData("isBackendPath",
						"Is Backend Path", Type.BOOLEAN, Query.CONFIG,
						"isBackendPath"),
				createInventorySearchMetaData("sessionCount", "Session Count",
						Type.INT, Query.CONFIG, "sessionCount")
						.setGroupable(false)
						.setGroupByAggregateType(AggregateType.SUM),
				createInventorySearchMetaData("connectionCount",
						"Connection Count", Type.INT, Query.CONFIG,
						"connectionCount").setGroupable(false)
						.setGroupByAggregateType(AggregateType.SUM),
				createInventorySearchMetaData("since", "Since", Type.LONG,
						Query.CONFIG, "since").setGroupable(false),
				createInventorySearchMetaDataForIndexingServiceOnly("id", "id",
						Type.KEYWORD).setAdvanced(),
				createInventorySearchMetaDataForIndexingServiceOnly(
						"source.k8sCluster.name", "K8s Cluster", Type.TEXT),
				createInventorySearchMetaDataForIndexingServiceOnly(
						"source.k8sNamespace.kubernetes_cluster",
						"K8s Namespace Cluster", Type.TEXT).setAdvanced(),
				createInventorySearchMetaDataForIndexingServiceOnly(
						"source.k8sNamespace.name", "K8s Namespace",
						Type.TEXT),
				createInventorySearchMetaDataForIndexingServiceOnly(
						"source.k8sPv.kubernetes_cluster", "K8s PV Cluster",
						Type.TEXT).setAdvanced(),
				createInventorySearchMetaDataForIndexingServiceOnly(
						"source.k8sPv.name", "K8s PV", Type.TEXT),
				createInventorySearchMetaDataForIndexingServiceOnly(
						"source.k8sPv.phase", "K8s PV Phase", Type.TEXT),
				createInventorySearchMetaDataForIndexingServiceOnly(
						"source.k8sPv.storageclass", "K8s PV StorageClass",
						Type.TEXT),
				createInventorySearchMetaDataForIndexingServiceOnly(
						"source.k8sPv.capacity_bytes", "K8s PV Capacity",
						Type.DOUBLE).setUnit(Unit.BYTE).setAggregations(
								AggregateType.SUM, AggregateType.SUM,
								AggregateType.SUM),
				createInventorySearchMetaDataForIndexingServiceOnly(
						"source.k8sPvc.kubernetes_cluster", "K8s PVC Cluster",
						Type.TEXT).setAdvanced(),
				createInventorySearchMetaDataForIndexingServiceOnly(
						"source.k8sPvc.namespace", "K8s PVC Namespace",
						Type.TEXT).setAdvanced(),
				createInventorySearchMetaDataForIndexingServiceOnly(
						"source.k8sPvc.name", "K8s PVC", Type.TEXT),
				createInventorySearchMetaDataForIndexingServiceOnly(
						"target.storage.id", "Target storage id", Type.LONG)
						.setAdvanced(),
				createInventorySearchMetaDataForIndexingServiceOnly(
						"target.volume.id", "Target volume id", Type.LONG)
						.setAdvanced(),
				createInventorySearchMetaDataForIndexingServiceOnly(
						"target.internalVolume.id",
						"Target internal volume id", Type.LONG)
						.setAdvanced() });
	}

	/**
	 * Six SELECTs are joined by UNION ALL, one each for fc_logical_current, grouped
	 * hv_fc_logical_current, iscsi_logical_current, nas_path_current, grouped hv_nas_path_current
	 * and generic_logical_current. Every branch must list the same 23 columns in the same order,
	 * because a UNION takes column names from the first branch and matches the others by position;
	 * a branch with no value selects NULL. NAME joins source and target with ':', so host h1 and
	 * volume v7 with no internal volume give "h1:v7". The '#' notes are MySQL-style line comments
	 * and depend on the newline that follows them.
	 */
	private static final String CONFIG_QUERY = "SELECT \n"
			+ "    fc.objid AS id,\n" + "  CONCAT(\n" + "    IF(\n"
			+ "      src.objecttype = 'HOST',\n" + "      cr.name,\n"
			+ "      src.alias\n" + "    ),\n" + "    ':',\n"
			+ "    IFNULL(\n" + "      IFNULL(inv.name, v.name),\n"
			+ "      tgt.alias # target must be a tape\n" + "    )\n"
			+ "  ) AS NAME,\n" + "  'FC' AS pathType,\n" + "  IF(\n"
			+ "    src.objectType = 'HOST',\n" + "    cr.name,\n"
			+ "    NULL\n" + "  ) AS sourceHostName,\n"
			+ "  hvs.clusterName AS sourceHostClusterName,\n"
			+ "  NULL AS sourceVMName,\n" + "    IF(\n"
			+ "      src.objectType = 'STORAGE',\n" + "      src.alias,\n"
			+ "      NULL\n" + "    ) AS sourceStorageName,\n" + "  IF(\n"
			+ "    src.objectType = 'UNKNOWN',\n" + "    src.alias,\n"
			+ "    NULL\n" + "  ) AS sourceGenericDeviceName,\n" + "  IF(\n"
			+ "    tgt.objectType = 'STORAGE',\n" + "    tgt.alias,\n"
			+ "    NULL\n" + "  ) AS targetStorageName,\n"
			+ "  v.name AS targetVolumeName,\n"
			+ "  v.capacityMB AS targetVolumeCapacityMB,\n"
			+ "  vda.virtualizedType AS targetVolumeVirtualizedType,\n"
			+ "  inv.name AS targetInternalVolumeName,\n"
			+ "  inv.virtualStorage AS targetInternalVolumeVirtualStorageName,\n"
			+ "  NULL AS targetShareName,\n" + "  IF(\n"
			+ "    tgt.objectType = 'TAPE',\n" + "    tgt.alias,\n"
			+ "    NULL\n" + "  ) AS targetTapeName,\n"
			+ "  fc.hopstodisplay AS hopCount,\n"
			+ "  fc.numberofhostports AS hostPortCount,\n"
			+ "  fc.numberofstorageports AS storagePortCount,\n"
			+ "  fc.backendpath AS isBackendPath,\n"
			+ "  NULL AS sessionCount,\n" + "  NULL AS connectionCount,\n"
			+ "  fc.createtime AS since \n" + "FROM\n"
			+ "  sanscreen.fc_logical_current fc \n"
			+ "  INNER JOIN sanscreen.device src \n"
			+ "    ON fc.hostId = src.objid  \n"
			+ "    AND src.originid = - 1 \n"
			+ "    AND src.endtime = 5000000000000 \n"
			+ "    AND src.objecttype IN ('HOST', 'STORAGE', 'UNKNOWN') \n"
			+ "  LEFT OUTER JOIN sanscreen.compute_resource_current cr \n"
			+ "    ON fc.hostId = cr.deviceId\n"
			+ "    AND cr.endtime = 5000000000000\n"
			+ "    AND src.objecttype = 'HOST' \n"
			+ "    AND cr.resourceType = 'HOST'  \n"
			+ "  LEFT OUTER JOIN sanscreen.hv_server_current hvs \n"
			+ "    ON hvs.hostId = fc.hostId \n"
			+ "    AND hvs.originId = - 1 \n"
			+ "    AND hvs.endtime = 5000000000000 \n"
			+ "  INNER JOIN sanscreen.device tgt\n"
			+ "    ON fc.storageId = tgt.objid  \n"
			+ "    AND tgt.originid = - 1 \n"
			+ "    AND tgt.endtime = 5000000000000\n"
			+ "    AND(\n" + "      tgt.objecttype = 'STORAGE'\n"
			+ "      OR tgt.objecttype = 'TAPE')\n"
			+ "  LEFT OUTER JOIN sanscreen.volume_current v \n"
			+ "    ON fc.volumeId = v.objid \n" + "    AND v.originid = - 1 \n"
			+ "    AND v.endtime = 5000000000000\n"
			+ "    AND tgt.objecttype = 'STORAGE'\n"
			+ "  LEFT OUTER JOIN sanscreen.volume_current_da vda\n"
			+ "    ON vda.objId = v.objId\n"
			+ "  LEFT OUTER JOIN sanscreen.internal_volume_current inv \n"
			+ "    ON v.internalVolumeId = inv.objId \n"
			+ "    AND inv.originid = - 1 \n"
			+ "    AND inv.endtime = 5000000000000\n"
			+ "    AND tgt.objecttype = 'STORAGE'\n" + "WHERE\n"
			+ "  fc.hostId <> -1\n" + "  AND fc.storageId <> -1\n"
			+ "  AND NOT (\n" + "    tgt.objecttype = 'STORAGE' \n"
			+ "    AND fc.volumeId = - 1\n" + "  ) \n"
			+ "  AND fc.endtime = 5000000000000\n" + "UNION\n" + "ALL\n"
			+ "SELECT \n" + "  hvfc.objid AS id,\n" + "  CONCAT(\n"
			+ "    vm.name,\n" + "    ':',\n"
			+ "    IFNULL(inv.name, v.name)\n" + "  ) AS NAME,\n"
			+ "  IF(hvfc.type = 'FC' OR hvfc.type = 'ISCSI', \n"
			+ "    hvfc.type,\n"
			+ "    IFNULL(genlog.type, 'UNKNOWN') # if null hvfc.type is generic, no joined record in generic_logical\n"
			+ "  )AS pathType,\n" + "  cr.name AS sourceHostName,\n"
			+ "  hvs.clusterName AS sourceHostClusterName,\n"
			+ "  vm.name AS sourceVMName,\n"
			+ "  NULL AS sourceStorageName,\n"
			+ "  NULL AS sourceGenericDeviceName,\n"
			+ "  tgt.alias AS targetStorageName,\n"
			+ "  v.name AS targetVolumeName,\n"
			+ "  v.capacityMB AS targetVolumeCapacityMB,\n"
			+ "  vda.virtualizedType AS targetVolumeVirtualizedType,\n"
			+ "  inv.name AS targetInternalVolumeName,\n"
			+ "  inv.virtualStorage AS targetInternalVolumeVirtualStorageName,\n"
			+ "  NULL AS targetShareName,\n"
			+ "  NULL AS targetTapeName,\n"
			+ "  fc.hopstodisplay AS hopCount, # may be null, along w/ next 7 columns\n"
			+ "  fc.numberofhostports AS hostPortCount,\n"
			+ "  fc.numberofstorageports AS storagePortCount,\n"
			+ "  fc.backendpath AS isBackendPath,\n"
			+ "  iscsi.numberofsessions AS sessionCount,\n"
			+ "  iscsi.numberofconnections AS connectionCount, \n"
			+ "  hvfc.createtime AS since \n" + "FROM\n"
			+ "  (SELECT     \n" + "    MIN(objId) AS objId,\n"
			+ "    TYPE,\n" + "    hostId,\n" + "    vmId,\n"
			+ "    storageId,\n" + "    volumeId,\n"
			+ "    MIN(createtime) AS createtime \n" + "  FROM\n"
			+ "    sanscreen.hv_fc_logical_current \n" + "  WHERE vmId <> - 1 \n"
			+ "    AND hostId <> - 1 \n" + "    AND storageId <> - 1 \n"
			+ "    AND volumeId <> - 1 \n" + "    AND endtime = 5000000000000 \n"
			+ "  GROUP BY TYPE,\n" + "    hostId,\n" + "    vmId,\n"
			+ "    storageId,\n" + "    volumeId) hvfc \n"
			+ "  INNER JOIN sanscreen.compute_resource_current cr \n"
			+ "    ON hvfc.hostId = cr.deviceId \n"
			+ "    AND cr.endtime = 5000000000000\n"
			+ "    AND cr.resourceType = 'HOST'  \n"
			+ "  INNER JOIN sanscreen.hv_server_current hvs \n"
			+ "    ON hvs.hostId = hvfc.hostId \n"
			+ "    AND hvs.originId = - 1 \n"
			+ "    AND hvs.endtime = 5000000000000 \n"
			+ "  INNER JOIN sanscreen.hv_virtual_machine_current vm \n"
			+ "    ON vm.objid  = hvfc.vmId \n"
			+ "    AND vm.originId = - 1 \n"
			+ "    AND vm.endtime = 5000000000000 \n"
			+ "  INNER JOIN sanscreen.device tgt \n"
			+ "    ON hvfc.storageId = tgt.objid \n"
			+ "    AND tgt.originid = - 1 \n"
			+ "    AND tgt.endtime = 5000000000000\n"
			+ "    AND tgt.objecttype = 'STORAGE'  \n"
			+ "  INNER JOIN sanscreen.volume_current v \n"
			+ "    ON hvfc.volumeId = v.objid \n"
			+ "    AND v.originid = - 1 \n"
			+ "    AND v.endtime = 5000000000000 \n"
			+ "  INNER JOIN sanscreen.volume_current_da vda\n"
			+ "    ON vda.objId = v.objId\n"
			+ "  LEFT OUTER JOIN sanscreen.internal_volume_current inv \n"
			+ "    ON v.internalVolumeId = inv.objId \n"
			+ "    AND inv.originid = - 1 \n"
			+ "    AND inv.endtime = 5000000000000\n"
			+ "  LEFT OUTER JOIN sanscreen.generic_logical_current genlog\n"
			+ "    ON hvfc.hostId = genlog.hostId\n"
			+ "    AND hvfc.storageId = genlog.storageId\n"
			+ "    AND hvfc.volumeId = genlog.volumeId\n"
			+ "    AND genlog.endtime = 5000000000000\n"
			+ "    AND hvfc.type = 'GENERIC'  \n"
			+ "  LEFT OUTER JOIN sanscreen.fc_logical_current fc \n"
			+ "    ON hvfc.hostId = fc.hostId\n"
			+ "    AND hvfc.storageId = fc.storageId\n"
			+ "    AND hvfc.volumeId = fc.volumeId\n"
			+ "    AND fc.endtime = 5000000000000\n"
			+ "    AND hvfc.type = 'FC'\n"
			+ "  LEFT OUTER JOIN sanscreen.iscsi_logical_current iscsi \n"
			+ "    ON hvfc.hostId = iscsi.hostId \n"
			+ "    AND hvfc.storageId = iscsi.storageId \n"
			+ "    AND hvfc.volumeId = iscsi.volumeId \n"
			+ "    AND iscsi.endtime = 5000000000000\n"
			+ "    AND hvfc.type = 'ISCSI'\n" + "UNION\n" + "ALL\n"
			+ "SELECT\n" + "  iscsi.objid AS id,\n" + "  CONCAT(\n"
			+ "    cr.name,\n" + "    ':',\n"
			+ "    IFNULL(inv.name, v.name) \n" + "  ) AS NAME,\n"
			+ "  'ISCSI' AS pathType,\n" + "  cr.name AS sourceHostName,\n"
			+ "  hvs.clusterName AS sourceHostClusterName,\n"
			+ "  NULL AS sourceVMName,\n"
			+ "  NULL AS sourceStorageName,\n"
			+ "  NULL AS sourceGenericDeviceName,\n"
			+ "  tgt.alias AS targetStorageName,\n"
			+ "  v.name AS targetVolumeName,\n"
			+ "  v.capacityMB AS targetVolumeCapacityMB,  vda.virtualizedType AS targetVolumeVirtualizedType,\n"
			+ "  inv.name AS targetInternalVolumeName,\n"
			+ "  inv.virtualStorage AS targetInternalVolumeVirtualStorageName,\n"
			+ "  NULL AS targetShareName,\n"
			+ "  NULL AS targetTapeName,\n"
			+ "  NULL AS hopCount,\n"
			+ "  NULL AS hostPortCount,\n"
			+ "  NULL AS storagePortCount,\n"
			+ "  NULL AS isBackendPath,\n"
			+ "  iscsi.numberofsessions AS sessionCount,\n"
			+ "  iscsi.numberofconnections AS connectionCount,\n"
			+ "  iscsi.createtime AS since\n" + "FROM\n"
			+ "  sanscreen.iscsi_logical_current iscsi\n"
			+ "  INNER JOIN sanscreen.compute_resource_current cr\n"
			+ "    ON iscsi.hostId = cr.deviceId\n"
			+ "    AND cr.endtime = 5000000000000\n"
			+ "    AND cr.resourceType = 'HOST' \n"
			+ "  LEFT OUTER JOIN sanscreen.hv_server_current hvs \n"
			+ "    ON hvs.hostId = iscsi.hostId \n"
			+ "    AND hvs.originId = - 1 \n"
			+ "    AND hvs.endtime = 5000000000000 \n"
			+ "  INNER JOIN sanscreen.device tgt\n"
			+ "    ON iscsi.storageId = tgt.objid\n"
			+ "    AND tgt.objecttype = 'STORAGE' \n"
			+ "    AND tgt.originid = -1\n"
			+ "    AND tgt.endtime = 5000000000000\n"
			+ "  INNER JOIN sanscreen.volume_current v\n"
			+ "    ON iscsi.volumeId = v.objid\n"
			+ "    AND v.originid = -1\n"
			+ "    AND v.endtime = 5000000000000\n"
			+ "    AND tgt.objecttype = 'STORAGE' \n"
			+ "  INNER JOIN sanscreen.volume_current_da vda\n"
			+ "    ON vda.objId = v.objId\n"
			+ "  LEFT OUTER JOIN sanscreen.internal_volume_current inv\n"
			+ "    ON v.internalVolumeId = inv.objId\n"
			+ "    AND v.internalVolumeId <> -1\n"
			+ "    AND inv.originid = - 1 \n"
			+ "    AND inv.endtime = 5000000000000\n" + "WHERE \n"
			+ "  iscsi.hostId <> -1\n" + "  AND iscsi.storageId <> -1\n"
			+ "  AND iscsi.volumeId <> -1\n"
			+ "  AND iscsi.endtime=5000000000000\n" + "UNION\n" + "ALL\n"
			+ "SELECT\n" + "  nas.objid AS id,\n" + "  CONCAT(\n"
			+ "    IF(cr.resourceType = 'VM', vm.name, cr.name),\n"
			+ "    ':',\n" + "    s.name \n" + "  ) AS NAME,\n"
			+ "  'NAS' AS pathType,\n"
			+ "  IF(cr.resourceType = 'VM', vmHost.name, cr.name) AS sourceHostName,\n"
			+ "  IF(cr.resourceType = 'VM', vmHvs.clusterName, hvs.clusterName) AS sourceHostClusterName,\n"
			+ "  IF(cr.resourceType = 'VM', vm.name, NULL) AS sourceVMName,\n"
			+ "  NULL AS sourceStorageName,\n"
			+ "  NULL AS sourceGenericDeviceName,\n"
			+ "  tgt.alias AS targetStorageName,\n"
			+ "  NULL AS targetVolumeName,\n"
			+ "  NULL AS targetVolumeCapacityMB,\n"
			+ "  NULL AS targetVolumeVirtualizedType,\n"
			+ "  inv.name AS targetInternalVolumeName,\n"
			+ "  inv.virtualStorage AS targetInternalVolumeVirtualStorageName,\n"
			+ "  s.name AS targetShareName,\n"
			+ "  NULL AS targetTapeName,\n"
			+ "  NULL AS hopCount,\n"
			+ "  NULL AS hostPortCount,\n"
			+ "  NULL AS storagePortCount,\n"
			+ "  NULL AS isBackendPath,\n"
			+ "  NULL AS sessionCount,\n"
			+ "  NULL AS connectionCount,\n"
			+ "  nas.createtime AS since\n" + "FROM\n"
			+ "  sanscreen.nas_path_current nas\n"
			+ "  INNER JOIN sanscreen.compute_resource_current cr\n"
			+ "    ON nas.computeResourceId = cr.objid\n"
			+ "    AND cr.endtime = 5000000000000  \n"
			+ "    AND cr.resourceType IN ( 'VM', 'HOST' )\n"
			+ "  LEFT OUTER JOIN sanscreen.hv_server_current hvs \n"
			+ "    ON hvs.hostId = cr.deviceId \n"
			+ "    AND hvs.originId = - 1 \n"
			+ "    AND hvs.endtime = 5000000000000 \n"
			+ "  LEFT OUTER JOIN sanscreen.hv_virtual_machine_current vm \n"
			+ "    ON vm.objid  = cr.deviceId \n"
			+ "    AND vm.originId = - 1 \n"
			+ "    AND vm.endtime = 5000000000000 \n"
			+ "  LEFT OUTER JOIN sanscreen.compute_resource_current vmHost \n"
			+ "    ON vmHost.deviceId = vm.hostId \n"
			+ "    AND vmHost.endtime = 5000000000000  \n"
			+ "    AND vmHost.resourceType = 'HOST' \n"
			+ "  LEFT OUTER JOIN sanscreen.hv_server_current vmHvs \n"
			+ "    ON vmHvs.hostId = vm.hostId \n"
			+ "    AND vmHvs.originId = - 1 \n"
			+ "    AND vmHvs.endtime = 5000000000000 \n"
			+ "  INNER JOIN sanscreen.device tgt\n"
			+ "    ON nas.storageId = tgt.objid\n"
			+ "    AND tgt.originid = -1\n"
			+ "    AND tgt.endtime = 5000000000000\n"
			+ "    AND tgt.objecttype = 'STORAGE' \n"
			+ "  INNER JOIN sanscreen.internal_volume_current inv\n"
			+ "    ON nas.internalVolumeId = inv.objid\n"
			+ "    AND inv.originid = -1\n"
			+ "    AND inv.endtime = 5000000000000\n"
			+ "  INNER JOIN sanscreen.share_current s \n"
			+ "    ON nas.shareId = s.objid \n" + "    AND s.originid = - 1 \n"
			+ "    AND s.endtime = 5000000000000 \n" + "WHERE\n"
			+ "  nas.computeResourceId <> -1\n"
			+ "  AND nas.storageId <> -1\n"
			+ "  AND nas.internalVolumeId <> -1\n"
			+ "  AND nas.endtime = 5000000000000\n" + "UNION\n" + "ALL\n"
			+ "SELECT\n" + "  hvnas.objid AS id,\n" + "  CONCAT(\n"
			+ "    vm.name,\n" + "    ':',\n" + "    s.name\n" + "  ) AS NAME,\n"
			+ "  'NAS' AS pathType,\n" + "  cr.name AS sourceHostName,\n"
			+ "  hvs.clusterName AS sourceHostClusterName,"
			+ "  vm.name AS sourceVMName,\n"
			+ "  NULL AS sourceStorageName,\n"
			+ "  NULL AS sourceGenericDeviceName,\n"
			+ "  tgt.alias AS targetStorageName,\n"
			+ "  NULL AS targetVolumeName,\n"
			+ "  NULL AS targetVolumeCapacityMB, \n"
			+ "  NULL AS targetVolumeVirtualizedType,\n"
			+ "  inv.name AS targetInternalVolumeName,\n"
			+ "  inv.virtualStorage AS targetInternalVolumeVirtualStorageName,\n"
			+ "  s.name AS targetShareName,\n"
			+ "  NULL AS targetTapeName,\n" + "  NULL AS hopCount,\n"
			+ "  NULL AS hostPortCount,\n"
			+ "  NULL AS storagePortCount,\n"
			+ "  NULL AS isBackendPath,\n" + "  NULL AS sessionCount,\n"
			+ "  NULL AS connectionCount,\n"
			+ "  hvnas.createtime AS since\n" + "FROM\n"
			+ "  (SELECT \n" + "    MIN(objId) AS objId,\n" + "    hostId,\n"
			+ "    vmId,\n" + "    storageId,\n"
			+ "    internalVolumeId,\n" + "    shareId,\n"
			+ "    MIN(createtime) AS createtime \n" + "  FROM\n"
			+ "    sanscreen.hv_nas_path_current \n" + "  WHERE vmId <> - 1 \n"
			+ "    AND hostId <> - 1 \n" + "    AND storageId <> - 1 \n"
			+ "    AND internalVolumeId <> - 1 \n"
			+ "    AND shareId <> - 1 \n" + "    AND endtime = 5000000000000 \n"
			+ "  GROUP BY hostId,\n" + "    vmId,\n" + "    storageId,\n"
			+ "    internalVolumeId,\n" + "    shareId) AS hvnas\n"
			+ "  INNER JOIN sanscreen.hv_virtual_machine_current vm\n"
			+ "    ON hvnas.vmId = vm.objid\n"
			+ "    AND vm.originId = - 1 \n"
			+ "    AND vm.endtime = 5000000000000 \n"
			+ "  INNER JOIN sanscreen.compute_resource_current cr\n"
			+ "    ON hvnas.hostId = cr.deviceId\n"
			+ "    AND cr.resourceType = 'HOST'\n"
			+ "    AND cr.endtime = 5000000000000  \n"
			+ "  INNER JOIN sanscreen.hv_server_current hvs \n"
			+ "    ON hvs.hostId = hvnas.hostId \n"
			+ "    AND hvs.originId = - 1 \n"
			+ "    AND hvs.endtime = 5000000000000 \n"
			+ "  INNER JOIN sanscreen.device tgt\n"
			+ "    ON hvnas.storageId = tgt.objid\n"
			+ "    AND tgt.objecttype = 'STORAGE' \n"
			+ "    AND tgt.originid = -1\n"
			+ "    AND tgt.endtime = 5000000000000\n"
			+ "  INNER JOIN sanscreen.internal_volume_current inv\n"
			+ "    ON hvnas.internalVolumeId = inv.objid\n"
			+ "    AND inv.originid = -1\n"
			+ "    AND inv.endtime = 5000000000000\n"
			+ "  INNER JOIN sanscreen.share_current s\n"
			+ "    ON hvnas.shareId = s.objid\n"
			+ "    AND s.originid = - 1\n"
			+ "    AND s.endtime = 5000000000000   \n" + "UNION\n"
			+ "ALL\n" + "SELECT\n" + "  genlog.objid AS id,\n"
			+ "  CONCAT(\n" + "    cr.name,\n" + "    ':',\n"
			+ "    IFNULL(inv.name, v.name)\n" + "  ) AS NAME,\n"
			+ "  genlog.type AS pathType,\n"
			+ "  cr.name AS sourceHostName,\n"
			+ "  hvs.clusterName AS sourceHostClusterName,\n"
			+ "  NULL AS sourceVMName,\n"
			+ "  NULL AS sourceStorageName,\n"
			+ "  NULL AS sourceGenericDeviceName,\n"
			+ "  tgt.alias AS targetStorageName,\n"
			+ "  v.name AS targetVolumeName,\n"
			+ "  v.capacityMB AS targetVolumeCapacityMB,\n"
			+ "  vda.virtualizedType AS targetVolumeVirtualizedType,\n"
			+ "  inv.name AS targetInternalVolumeName,\n"
			+ "  inv.virtualStorage AS targetInternalVolumeVirtualStorageName,\n"
			+ "  NULL AS targetShareName,\n"
			+ "  NULL AS targetTapeName,\n"
			+ "  NULL AS hopCount,\n"
			+ "  NULL AS hostPortCount,\n"
			+ "  NULL AS storagePortCount,\n"
			+ "  NULL AS isBackendPath,\n"
			+ "  NULL AS sessionCount,\n"
			+ "  NULL AS connectionCount,\n"
			+ "  genlog.createtime AS since\n" + "FROM\n"
			+ "  sanscreen.generic_logical_current genlog\n"
			+ "  INNER JOIN sanscreen.compute_resource_current cr\n"
			+ "    ON genlog.hostId = cr.deviceId\n"
			+ "    AND cr.resourceType = 'HOST'\n"
			+ "    AND cr.endtime = 5000000000000  \n"
			+ "  LEFT OUTER JOIN sanscreen.hv_server_current hvs \n"
			+ "    ON hvs.hostId = genlog.hostId \n"
			+ "    AND hvs.originId = - 1 \n"
			+ "    AND hvs.endtime = 5000000000000\n"
			+ "  INNER JOIN sanscreen.device tgt\n"
			+ "    ON genlog.storageId = tgt.objid\n"
			+ "    AND tgt.objecttype = 'STORAGE' \n"
			+ "    AND tgt.originid = -1\n"
			+ "    AND tgt.endtime = 5000000000000\n"
			+ "  INNER JOIN sanscreen.volume_current v\n"
			+ "    ON genlog.volumeId = v.objid\n"
			+ "    AND v.originid = -1\n"
			+ "    AND v.endtime = 5000000000000\n"
			+ "  INNER JOIN sanscreen.volume_current_da vda\n"
			+ "    ON vda.objId = v.objId\n"
			+ "  LEFT OUTER JOIN sanscreen.internal_volume_current inv\n"
			+ "    ON v.internalVolumeId = inv.objId \n"
			+ "    AND v.internalVolumeId <> -1\n"
			+ "    AND inv.originid = - 1 \n"
			+ "    AND inv.endtime = 5000000000000\n" + "WHERE genlog.hostId <> -1\n"
			+ "  AND genlog.storageId <> -1\n"
			+ "  AND genlog.volumeId <> -1\t\n"
			+ "  AND genlog.endtime = 5000000000000";
	/**
	 * Collects path ids and volumeIds from four sources: fc_logical_current,
	 * iscsi_logical_current, grouped hv_fc_logical_current and generic_logical_current. It then
	 * follows each volume to its storage pools. The inner GROUP BY on volume_member_current keeps
	 * one row per volume and pool pair, so many members in one pool still yield one row. A volume
	 * spread over pools P1 and P2 gives two rows with the same id. Only pools with
	 * includeInDwhCapacity = 1 are kept. The hv_fc_logical_current branch groups by the same five
	 * columns as CONFIG and takes MIN(objId), so its ids equal CONFIG's.
	 */
	private static final String VOLUME_STORAGE_POOL_QUERY = "SELECT \n"
			+ "  path.id AS id,\n" + "  sp.objid AS targetVolumeStoragePoolId,\n"
			+ "  sp.name AS targetVolumeStoragePoolName \n" + "FROM\n"
			+ "  (SELECT \n" + "    objId AS id,\n" + "    volumeId \n"
			+ "  FROM\n" + "    sanscreen.fc_logical_current fc \n"
			+ "  WHERE fc.storageId <> - 1 \n" + "    AND fc.volumeId <> - 1 \n"
			+ "    AND fc.endtime = 5000000000000 \n" + "  UNION\n"
			+ "  ALL \n" + "  SELECT \n" + "    objId AS id,\n"
			+ "    volumeId \n" + "  FROM\n"
			+ "    sanscreen.iscsi_logical_current iscsi \n"
			+ "  WHERE iscsi.storageId <> - 1 \n"
			+ "    AND iscsi.volumeId <> - 1 \n"
			+ "    AND iscsi.endtime = 5000000000000 \n" + "  UNION\n"
			+ "  ALL \n" + "  SELECT \n" + "    MIN(objId) AS id,\n"
			+ "    volumeId \n" + "  FROM\n"
			+ "    sanscreen.hv_fc_logical_current hvfc \n"
			+ "  WHERE hvfc.hostId <> - 1 \n" + "    AND hvfc.vmId <> - 1 \n"
			+ "    AND hvfc.storageId <> - 1 \n"
			+ "    AND hvfc.volumeId <> - 1 \n"
			+ "    AND hvfc.endtime = 5000000000000 \n" + "  GROUP BY hvfc.type,\n"
			+ "    hvfc.hostId,\n" + "    hvfc.vmId,\n"
			+ "    hvfc.storageId,\n" + "    hvfc.volumeId \n" + "  UNION\n"
			+ "  ALL \n" + "  SELECT \n" + "    objId AS id,\n"
			+ "    volumeId \n" + "  FROM\n"
			+ "    sanscreen.generic_logical_current gl \n"
			+ "  WHERE gl.storageId <> - 1 \n" + "    AND gl.volumeId <> - 1 \n"
			+ "    AND gl.endtime = 5000000000000) AS path \n"
			+ "  INNER JOIN sanscreen.volume_current v \n"
			+ "    ON v.objid = path.volumeId \n"
			+ "    AND v.originid = - 1 \n"
			+ "    AND v.endtime = 5000000000000 \n"
			+ "  INNER JOIN \n" + "    (SELECT \n" + "      volumeId,\n"
			+ "      storagePoolId \n" + "    FROM\n"
			+ "      sanscreen.volume_member_current \n" + "    WHERE originid = - 1 \n"
			+ "      AND endtime = 5000000000000 \n" + "    GROUP BY volumeId,\n"
			+ "      storagePoolId) AS vm \n"
			+ "    ON vm.volumeId = v.objid \n"
			+ "  INNER JOIN sanscreen.storage_pool_current sp \n"
			+ "    ON sp.objid = vm.storagePoolId \n"
			+ "    AND sp.includeInDwhCapacity = 1 \n"
			+ "    AND sp.originid = - 1 \n"
			+ "    AND sp.endtime = 5000000000000";
	/**
	 * Two top-level SELECTs are joined by UNION ALL. The first starts from nas_path_current rows
	 * whose compute resource is a VM or HOST, plus hv_nas_path_current grouped exactly as in
	 * CONFIG, and reads the pool straight from the internal volume. The second reuses the four
	 * block-path sources of VOLUME_STORAGE_POOL_QUERY and reaches the pool through the volume,
	 * then its internal volume. A path with no matching internal volume, or whose pool lacks
	 * includeInDwhCapacity = 1, falls out of the inner joins and gets no row. Fragments without a
	 * trailing newline rely on the next fragment's leading spaces to separate tokens.
	 */
	private static final String INTERNAL_VOLUME_STORAGE_POOL_QUERY = "SELECT \n"
			+ "  path.id AS id,\n"
			+ "  sp.objid AS targetInternalVolumeStoragePoolId,\n"
			+ "  sp.name AS targetInternalVolumeStoragePoolName \n" + "FROM\n"
			+ "  (SELECT \n" + "    nas.objid id,\n"
			+ "    nas.internalVolumeId AS internalVolumeId \n" + "  FROM\n"
			+ "    sanscreen.nas_path_current nas \n"
			+ "  INNER JOIN sanscreen.compute_resource_current cr\n"
			+ "    ON cr.objid = nas.computeResourceId \n"
			+ "    AND cr.endtime = 5000000000000  \n"
			+ "    AND cr.resourceType IN ( 'VM', 'HOST' )\n"
			+ "  WHERE nas.storageId <> - 1 \n"
			+ "    AND nas.internalVolumeId <> - 1 \n"
			+ "    AND nas.endtime = 5000000000000 \n" + "  UNION\n"
			+ "  ALL \n" + "  SELECT \n" + "    MIN(hvnas.objid) id,\n"
			+ "    hvnas.internalVolumeId AS internalVolumeId \n" + "  FROM\n"
			+ "    sanscreen.hv_nas_path_current hvnas \n"
			+ "  WHERE hvnas.vmId <> - 1 \n" + "    AND hvnas.hostId <> - 1 \n"
			+ "    AND hvnas.storageId <> - 1 \n"
			+ "    AND hvnas.internalVolumeId <> - 1 \n"
			+ "    AND hvnas.shareId <> - 1 \n" + "    AND hvnas.endtime = 5000000000000 \n"
			+ "  GROUP BY hvnas.hostId,\n" + "    hvnas.vmId,\n"
			+ "    hvnas.storageId,\n" + "    hvnas.internalVolumeId,"
			+ "    hvnas.shareId ) AS path \n"
			+ "  INNER JOIN sanscreen.internal_volume_current iv \n"
			+ "    ON iv.objId = path.internalVolumeId \n"
			+ "    AND iv.originid = - 1 \n"
			+ "    AND iv.endtime = 5000000000000 \n"
			+ "  INNER JOIN sanscreen.storage_pool_current sp \n"
			+ "    ON sp.objid = iv.storagePoolId \n"
			+ "    AND sp.includeInDwhCapacity = 1 \n"
			+ "    AND sp.originid = - 1 \n"
			+ "    AND sp.endtime = 5000000000000 \n" + "UNION\n" + "ALL \n"
			+ "SELECT \n" + "  path.id AS id,\n"
			+ "  sp.objid AS targetInternalVolumeStoragePoolId,\n"
			+ "  sp.name AS targetInternalVolumeStoragePoolName \n" + "FROM\n"
			+ "  (SELECT \n" + "    objId AS id,\n" + "    volumeId \n"
			+ "  FROM\n" + "    sanscreen.fc_logical_current fc \n"
			+ "  WHERE fc.storageId <> - 1 \n" + "    AND fc.volumeId <> - 1 \n"
			+ "    AND fc.endtime = 5000000000000 \n" + "  UNION\n"
			+ "  ALL \n" + "  SELECT \n" + "    objId AS id,\n"
			+ "    volumeId \n" + "  FROM\n"
			+ "    sanscreen.iscsi_logical_current iscsi \n"
			+ "  WHERE iscsi.storageId <> - 1 \n"
			+ "    AND iscsi.volumeId <> - 1 \n"
			+ "    AND iscsi.endtime = 5000000000000 \n" + "  UNION\n"
			+ "  ALL \n" + "  SELECT \n" + "    MIN(objId) AS id,\n"
			+ "    volumeId \n" + "  FROM\n"
			+ "    sanscreen.hv_fc_logical_current hvfc \n"
			+ "  WHERE hvfc.hostId <> - 1 \n" + "    AND hvfc.vmId <> - 1 \n"
			+ "    AND hvfc.storageId <> - 1 \n"
			+ "    AND hvfc.volumeId <> - 1 \n"
			+ "    AND hvfc.endtime = 5000000000000 \n" + "  GROUP BY hvfc.type,\n"
			+ "    hvfc.hostId,\n" + "    hvfc.vmId,\n"
			+ "    hvfc.storageId,\n" + "    hvfc.volumeId \n" + "  UNION\n"
			+ "  ALL \n" + "  SELECT \n" + "    objId AS id,\n"
			+ "    volumeId \n" + "  FROM\n"
			+ "    sanscreen.generic_logical_current gl \n"
			+ "  WHERE gl.storageId <> - 1 \n" + "    AND gl.volumeId <> - 1 \n"
			+ "    AND gl.endtime = 5000000000000) AS path \n"
			+ "  INNER JOIN sanscreen.volume_current v \n"
			+ "    ON v.objid = path.volumeId \n"
			+ "    AND v.originid = - 1 \n"
			+ "    AND v.endtime = 5000000000000 \n"
			+ "  INNER JOIN sanscreen.internal_volume_current iv \n"
			+ "    ON v.internalVolumeId = iv.objId \n"
			+ "    AND iv.originid = - 1 \n"
			+ "    AND iv.endtime = 5000000000000 \n"
			+ "  INNER JOIN sanscreen.storage_pool_current sp \n"
			+ "    ON sp.objid = iv.storagePoolId \n"
			+ "    AND sp.includeInDwhCapacity = 1 \n"
			+ "    AND sp.originid = - 1 \n"
			+ "    AND sp.endtime = 5000000000000 ";
	/**
	 * Each half first groups hv rows into one path per key and keeps MIN(objId). It then joins
	 * back with USING on the same key columns to reach every underlying row and its dataStoreId,
	 * and groups again by the key plus dataStoreId. The outer MIN(path.objId) equals the grouped
	 * id, so each path and datastore pair appears once under the path's CONFIG id. For example,
	 * rows 11 and 14 share a key, with 11 on datastore A and 14 on B; the output is id 11 with A
	 * and id 11 with B.
	 */
	private static final String DATA_STORE_QUERY = "SELECT \n"
			+ "  paths.objId AS id,\n"
			+ "  paths.dataStoreId AS sourceDataStoreId,\n"
			+ "  ds.name sourceDataStoreName\n" + "FROM\n" + "  (SELECT \n"
			+ "    MIN(path.objId) objId,\n" + "    dataStoreId \n"
			+ "  FROM\n" + "    (SELECT \n"
			+ "      MIN(objId) AS objId,\n" + "      TYPE,\n"
			+ "      hostId,\n" + "      vmId,\n" + "      storageId,\n"
			+ "      volumeId \n" + "    FROM\n"
			+ "      sanscreen.hv_fc_logical_current \n"
			+ "    WHERE vmId <> - 1 \n" + "      AND hostId <> - 1 \n"
			+ "      AND storageId <> - 1 \n" + "      AND volumeId <> - 1 \n"
			+ "      AND endtime = 5000000000000 \n"
			+ "    GROUP BY TYPE,\n" + "      hostId,\n" + "      vmId,\n"
			+ "      storageId,\n" + "      volumeId) path \n"
			+ "    INNER JOIN sanscreen.hv_fc_logical_current fc USING (\n"
			+ "        TYPE,\n" + "        hostId,\n" + "        vmId,\n"
			+ "        storageId,\n" + "        volumeId\n" + "      ) \n"
			+ "  GROUP BY TYPE,\n" + "    hostId,\n" + "    vmId,\n"
			+ "    storageId,\n" + "    volumeId,\n" + "    dataStoreId \n"
			+ "  UNION\n" + "  ALL \n" + "  SELECT \n"
			+ "    MIN(path.objId) objId,\n" + "    dataStoreId \n"
			+ "  FROM\n" + "    (SELECT \n"
			+ "      MIN(objId) AS objId,\n" + "      hostId,\n"
			+ "      vmId,\n" + "      storageId,\n"
			+ "      internalVolumeId, \n" + "      shareId \n"
			+ "    FROM\n" + "      sanscreen.hv_nas_path_current \n"
			+ "    WHERE vmId <> - 1 \n" + "      AND hostId <> - 1 \n"
			+ "      AND storageId <> - 1 \n"
			+ "      AND internalVolumeId <> - 1 \n"
			+ "      AND shareId <> - 1 \n" + "      AND endtime = 5000000000000 \n"
			+ "    GROUP BY hostId,\n" + "      vmId,\n"
			+ "      storageId,\n" + "      internalVolumeId,"
			+ "      shareId) path \n"
			+ "    INNER JOIN sanscreen.hv_nas_path_current nas USING (\n"
			+ "        hostId,\n" + "        vmId,\n" + "        storageId,\n"
			+ "        internalVolumeId,\n" + "        shareId\n"
			+ "      ) \n" + "  GROUP BY hostId,\n" + "    vmId,\n"
			+ "    storageId,\n" + "    internalVolumeId,\n"
			+ "    shareId,\n" + "    dataStoreId) AS paths \n"
			+ "  INNER JOIN sanscreen.hv_data_store_current ds \n"
			+ "    ON ds.objid = dataStoreId \n"
			+ "    AND ds.originId = - 1 \n"
			+ "    AND ds.endtime = 5000000000000";
	/**
	 * Starts from fc_logical_current rows whose hostId points at a device of object type STORAGE.
	 * The path's volumeId is looked up as a backend volume to find virtual disks. The disk must
	 * also belong to that same source device (d.storageId = fc.hostId), so disks on other storages
	 * mapped to the volume are excluded. Display names come from disk_current_da. Several disks
	 * backing one volume give several rows with the same path id.
	 */
	private static final String DISK_QUERY = "SELECT \n"
			+ "  fc.objId AS id,\n" + "  d.objid AS sourceDiskId,\n"
			+ "  da.name AS sourceDiskName \n" + "FROM\n"
			+ "  sanscreen.fc_logical_current fc \n"
			+ "  INNER JOIN sanscreen.device src \n"
			+ "    ON src.objid = fc.hostId \n" + "    AND src.originid = - 1 \n"
			+ "    AND src.endtime = 5000000000000 \n"
			+ "    AND src.objecttype IN ('STORAGE') \n"
			+ "  INNER JOIN sanscreen.virtual_disk_to_backend_volume_current vd \n"
			+ "    ON vd.backendVolumeId = fc.volumeId \n"
			+ "    AND vd.endtime = 5000000000000 \n"
			+ "  INNER JOIN sanscreen.disk_current d \n"
			+ "    ON d.objid = vd.virtualDiskId \n"
			+ "    AND d.storageId = fc.hostId \n" + "    AND d.originid = - 1 \n"
			+ "    AND d.endtime = 5000000000000 \n"
			+ "  INNER JOIN sanscreen.disk_current_da da \n"
			+ "    ON da.objid = d.objid \n"
			+ "WHERE fc.endtime = 5000000000000";
	/**
	 * The path set repeats CONFIG's fc_logical_current filters: the target is STORAGE or TAPE, and
	 * a STORAGE target must not have volumeId -1. It adds the grouped hv_fc_logical_current ids
	 * and keeps each path's hostId. On the fabric side, STORAGE and HOST devices reach fabrics
	 * through ports on child devices whose rootid is the device. UNKNOWN devices reach them
	 * through their own ports. Name server entries then link each port to a fabric device whose
	 * alias is the fabric name. A source device seen in two fabrics yields rows for both under one
	 * path id.
	 */
	private static final String FABRIC_QUERY = "SELECT \n"
			+ "  fc.objid AS id,\n" + "  f.fabricId,\n"
			+ "  f.fabricName \n" + "FROM\n" + "  (SELECT \n"
			+ "    fc.objId,\n" + "    fc.hostId \n" + "   FROM\n"
			+ "        sanscreen.fc_logical_current fc \n"
			+ "        INNER JOIN sanscreen.device tgt\n"
			+ "          ON fc.storageId = tgt.objid  \n"
			+ "          AND tgt.originid = - 1 \n"
			+ "          AND tgt.endtime = 5000000000000\n" + "          AND(\n"
			+ "            tgt.objecttype = 'STORAGE'\n"
			+ "            OR tgt.objecttype = 'TAPE')\n"
			+ "      WHERE fc.endtime = 5000000000000 \n"
			+ "        AND fc.storageId <> - 1 \n"
			+ "        AND fc.hostId <> -1 \n" + "        AND NOT (\n"
			+ "          tgt.objecttype = 'STORAGE' \n"
			+ "          AND fc.volumeId = - 1\n" + "        ) \n"
			+ "  UNION\n" + "  ALL \n" + "  SELECT \n"
			+ "    MIN(objId) AS objId,\n" + "    hostId \n" + "  FROM\n"
			+ "    sanscreen.hv_fc_logical_current \n"
			+ "  WHERE vmId <> - 1 \n" + "    AND hostId <> - 1 \n"
			+ "    AND storageId <> - 1 \n" + "    AND volumeId <> - 1 \n"
			+ "    AND endtime = 5000000000000 \n" + "  GROUP BY TYPE,\n"
			+ "    hostId,\n" + "    vmId,\n" + "    storageId,\n"
			+ "    volumeId) AS fc \n"
			+ "  INNER JOIN \n" + "    (SELECT DISTINCT \n"
			+ "      parent.objid deviceId,\n" + "      f.objid fabricId,\n"
			+ "      f.alias fabricName \n" + "    FROM\n"
			+ "      sanscreen.device parent \n"
			+ "      INNER JOIN sanscreen.device child \n"
			+ "        ON child.rootid = parent.objid \n"
			+ "        AND child.originid = - 1 \n"
			+ "        AND child.endtime = 5000000000000 \n"
			+ "      INNER JOIN sanscreen.port_current p \n"
			+ "        ON p.originid = - 1 \n"
			+ "        AND p.endtime = 5000000000000 \n"
			+ "        AND p.deviceid = child.objid \n"
			+ "      INNER JOIN sanscreen.fc_name_server_entry_current fcns \n"
			+ "        ON fcns.nxPortId = p.objid \n"
			+ "        AND fcns.originid = - 1 \n"
			+ "        AND fcns.endtime = 5000000000000 \n"
			+ "      INNER JOIN sanscreen.device f \n"
			+ "        ON f.objid = fcns.fabricId \n"
			+ "        AND f.originid = - 1 \n"
			+ "        AND f.endtime = 5000000000000 \n"
			+ "    WHERE parent.originid = - 1 \n"
			+ "      AND parent.endtime = 5000000000000 \n"
			+ "      AND parent.objectType IN ('STORAGE', 'HOST') \n"
			+ "      UNION\n" + "      ALL \n" + "      SELECT \n"
			+ "        parent.objid deviceId,\n"
			+ "        f.objid fabricId,\n"
			+ "        f.alias fabricName \n" + "      FROM\n"
			+ "        sanscreen.device parent \n"
			+ "        INNER JOIN sanscreen.port_current p \n"
			+ "          ON p.originid = - 1 \n"
			+ "          AND p.endtime = 5000000000000 \n"
			+ "          AND p.deviceid = parent.objid \n"
			+ "        INNER JOIN sanscreen.fc_name_server_entry_current fcns \n"
			+ "          ON fcns.nxPortId = p.objid \n"
			+ "          AND fcns.originid = - 1 \n"
			+ "          AND fcns.endtime = 5000000000000 \n"
			+ "        INNER JOIN sanscreen.device f \n"
			+ "          ON f.objid = fcns.fabricId \n"
			+ "          AND f.originid = - 1 \n"
			+ "          AND f.endtime = 5000000000000 \n"
			+ "      WHERE parent.originid = - 1 \n"
			+ "        AND parent.endtime = 5000000000000 \n"
			+ "        AND parent.objectType = 'UNKNOWN') AS f \n"
			+ "      ON f.deviceId = fc.hostId ";
	/**
	 * Follows the DATA_STORE group-then-join-back pattern, over hv_fc_logical_current only and
	 * with virtualDiskId in place of dataStoreId. Each virtual disk linked to a grouped path
	 * appears once under that path's MIN(objId). The disk name is vmdk.name, selected as
	 * virtualMachineDiskName to match the column named by the source.rdmDisks.name field.
	 */
	private static final String RDM_QUERY = "SELECT \n"
			+ "  paths.objId AS id,\n"
			+ "  paths.virtualDiskId AS virtualMachineDiskId,\n"
			+ "  vmdk.name virtualMachineDiskName \n" + "FROM\n"
			+ "  (SELECT \n" + "    MIN(path.objId) objId,\n"
			+ "    virtualDiskId \n" + "  FROM\n" + "    (SELECT \n"
			+ "      MIN(objId) AS objId,\n" + "      TYPE,\n"
			+ "      hostId,\n" + "      vmId,\n" + "      storageId,\n"
			+ "      volumeId \n" + "    FROM\n"
			+ "      sanscreen.hv_fc_logical_current \n"
			+ "    WHERE vmId <> - 1 \n" + "      AND hostId <> - 1 \n"
			+ "      AND storageId <> - 1 \n" + "      AND volumeId <> - 1 \n"
			+ "      AND endtime = 5000000000000 \n"
			+ "    GROUP BY TYPE,\n" + "      hostId,\n" + "      vmId,\n"
			+ "      storageId,\n" + "      volumeId) path \n"
			+ "    INNER JOIN sanscreen.hv_fc_logical_current fc USING (\n"
			+ "        TYPE,\n" + "        hostId,\n" + "        vmId,\n"
			+ "        storageId,\n" + "        volumeId\n" + "      ) \n"
			+ "  GROUP BY TYPE,\n" + "    hostId,\n" + "    vmId,\n"
			+ "    storageId,\n" + "    volumeId,\n" + "    virtualDiskId) AS paths \n"
			+ "  INNER JOIN sanscreen.hv_virtual_disk_current vmdk \n"
			+ "    ON vmdk.objid = virtualDiskId \n"
			+ "    AND vmdk.originId = - 1 \n"
			+ "    AND vmdk.endtime = 5000000000000 \n"
			+ "    AND vmdk.lunId <> - 1 ";
	/**
	 * Builds path id, hostId and volumeId rows from four sources: fc_logical_current (only when
	 * the source device is a HOST), grouped hv_fc_logical_current, iscsi_logical_current and
	 * generic_logical_current. Each volume is mapped to LUNs through hv_lun_to_volume_current, and
	 * a LUN counts only if it sits on the path's own host. Only hv_path_current rows with active =
	 * 1 are followed, and ports are matched by WWN against storagePortWwpn. SELECT DISTINCT
	 * collapses repeats, so two active paths through port P give one row. IFNULL shows the WWN
	 * when the port has no name.
	 */
	private static String STORAGE_PORT_QUERY = "SELECT DISTINCT \n"
			+ "  paths.id AS id,\n" + "  p.objid AS storagePortId,\n"
			+ "  IFNULL(p.name, p.wwn) AS storagePortName \n" + "FROM\n"
			+ "  (SELECT \n" + "    fc.objId AS id,\n"
			+ "    fc.hostId AS hostId,\n" + "    fc.volumeId AS volumeId \n"
			+ "  FROM\n" + "    sanscreen.fc_logical_current fc \n"
			+ "    INNER JOIN sanscreen.device src \n"
			+ "      ON src.objid = fc.hostId \n"
			+ "      AND src.originid = - 1 \n"
			+ "      AND src.endtime = 5000000000000 \n"
			+ "      AND src.objecttype IN ('HOST') \n"
			+ "  WHERE fc.hostId <> - 1 \n" + "    AND fc.volumeId <> - 1 \n"
			+ "    AND fc.endtime = 5000000000000 \n" + "  UNION\n"
			+ "  ALL \n" + "  SELECT \n" + "    MIN(objId) AS id,\n"
			+ "    hostId,\n" + "    volumeId \n" + "  FROM\n"
			+ "    sanscreen.hv_fc_logical_current \n"
			+ "  WHERE vmId <> - 1 \n" + "    AND hostId <> - 1 \n"
			+ "    AND storageId <> - 1 \n" + "    AND volumeId <> - 1 \n"
			+ "    AND endtime = 5000000000000 \n" + "  GROUP BY TYPE,\n"
			+ "    hostId,\n" + "    vmId,\n" + "    storageId,\n"
			+ "    volumeId \n" + "  UNION\n" + "  ALL \n" + "  SELECT \n"
			+ "    iscsi.objId AS id,\n" + "    iscsi.hostId AS hostId,\n"
			+ "    iscsi.volumeId AS volumeId \n" + "  FROM\n"
			+ "    sanscreen.iscsi_logical_current iscsi \n"
			+ "  WHERE iscsi.hostId <> - 1 \n" + "    AND iscsi.volumeId <> - 1 \n"
			+ "    AND iscsi.endtime = 5000000000000 \n" + "  UNION\n"
			+ "  ALL \n" + "  SELECT \n" + "    gen.objId AS id,\n"
			+ "    gen.hostId AS hostId,\n" + "    gen.volumeId AS volumeId \n"
			+ "  FROM\n" + "    sanscreen.generic_logical_current gen \n"
			+ "  WHERE gen.hostId <> - 1 \n" + "    AND gen.volumeId <> - 1 \n"
			+ "    AND gen.endtime = 5000000000000) AS paths \n"
			+ "  INNER JOIN sanscreen.hv_lun_to_volume_current lv \n"
			+ "    ON lv.volumeId = paths.volumeId \n"
			+ "    AND lv.endtime = 5000000000000 \n"
			+ "  INNER JOIN sanscreen.hv_lun_current l \n"
			+ "    ON l.objid = lv.hvLunId \n"
			+ "    AND l.hostId = paths.hostId \n" + "    AND l.originId = - 1 \n"
			+ "    AND l.endtime = 5000000000000 \n"
			+ "  INNER JOIN sanscreen.hv_path_current hvp \n"
			+ "    ON hvp.lunId = l.objid \n" + "    AND hvp.originId = - 1 \n"
			+ "    AND hvp.endtime = 5000000000000 \n" + "    AND hvp.active = 1 \n"
			+ "  INNER JOIN sanscreen.port_current p \n"
			+ "    ON p.wwn = hvp.storagePortWwpn \n"
			+ "    AND p.originid = - 1 \n" + "    AND p.endtime = 5000000000000 ";
}
