/*
 * Declares the searchable fields of iSCSI sessions. CONFIG returns session rows with their node,
 * portal group and device names, and TARGET_VOLUMES returns the volumes a session can reach.
 * generateSearchMetaData maps each field to a column of one of these two queries. The constructor
 * passes both Query constants to the superclass. Both queries start from iscsi_session_current and
 * expose the session objid under the id column they declare.
 */
package com.soltevo.oci.metadata.interfaces.data.generator;

import com.soltevo.oci.core.interfaces.MetaDataObjectType;
import com.soltevo.oci.metadata.interfaces.data.DbQueryProperties;
import com.soltevo.oci.metadata.interfaces.data.QueryPropertiesSupplier;
import com.soltevo.oci.metadata.interfaces.data.SearchMetaData;
import com.soltevo.oci.metadata.interfaces.data.SearchObjectMetaDataGenerator;
import com.soltevo.oci.metadata.interfaces.data.Type;
import com.soltevo.oci.metadata.interfaces.data.enums.AggregateType;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;

public class IscsiSessionSearchMetaDataGenerator extends SearchObjectMetaDataGenerator {

    public IscsiSessionSearchMetaDataGenerator() {
        // EnumSet.allOf hands over CONFIG and TARGET_VOLUMES in declaration order.
        super(MetaDataObjectType.ISCSI_SESSION, EnumSet.allOf(IscsiSessionSearchMetaDataGenerator.Query.class));
    }

    /**
     * Every constant uses the three-argument constructor, so no constant here supplies an
     * incremental query.
     */
    private enum Query implements QueryPropertiesSupplier {
        /**
         * Every join is a LEFT JOIN, so a session keeps its row when its target node, initiator
         * node, portal group, extra session row or devices are missing; those columns come out
         * NULL. The node table is joined twice, as nt for the target and ni for the initiator.
         * Each node then leads to a device whose objid equals the node's networkentityid and whose
         * objecttype equals its networkentitytype, limited to endtime 5000000000000 and originid
         * -1. The session oid is exposed as name and objId as id, the id column.
         */
        CONFIG("config",
                "SELECT " +
                        " ss.oid AS name, " +
                        " ss.objId AS id, " +
                        " dt.alias AS storageName, " +
                        " nt.alias AS targetNodeAlias, " +
                        " nt.name AS targetNodeName, " +
                        " di.alias AS initiatorDeviceName, " +
                        " ni.alias AS initiatorNodeAlias, " +
                        " ni.name AS initiatorNodeName, " +
                        " npg.name AS portalGroup, " +
                        " npg.tag AS portalGroupTag, " +
                        " ss.security AS authentication, " +
                        " ss.maxconnections AS maxConnections, " +
                        " ss.numofconnections AS connectionCount, " +
                        " ssd.targetsessionid AS targetSessionId, " +
                        " ssd.initiatorsessionid AS initiatorSessionId, " +
                        " ss.initiatorips AS initiatorIps " +
                        " FROM " +
                        "   sanscreen.iscsi_session_current ss " +
                        " LEFT JOIN " +
                        "   sanscreen.iscsi_node_current nt " +
                        " ON " +
                        "   ss.targetnodeid = nt.objid " +
                        " LEFT JOIN " +
                        "   sanscreen.iscsi_node_current ni " +
                        " ON " +
                        "   ss.initiatornodeid = ni.objid " +
                        " LEFT JOIN " +
                        "   sanscreen.iscsi_network_portal_group_current npg " +
                        " ON " +
                        "   ss.portalgroupid = npg.objid " +
                        " LEFT JOIN " +
                        "   sanscreen.iscsi_session_current_da ssd " +
                        " ON " +
                        "   ssd.objid = ss.objid " +
                        " LEFT JOIN " +
                        "   sanscreen.device di " +
                        " ON " +
                        "   di.objid = ni.networkentityid " +
                        " AND ni.networkentitytype = di.objecttype " +
                        " AND di.endtime = 5000000000000 AND di.originid = -1 "  +
                        " LEFT JOIN " +
                        "   sanscreen.device dt " +
                        " ON " +
                        "   dt.objid = nt.networkentityid " +
                        "   AND nt.networkentitytype = dt.objecttype " +
                        "   AND dt.endtime = 5000000000000 " +
                        "  AND dt.originid = -1 ", "id"),
        /**
         * Two SELECTs joined by UNION, which drops duplicate session and volume rows. Both take
         * volumes whose storageId equals the target node's networkentityid and that have an iscsi
         * map whose storageport equals the target node name or is NULL or empty. The first keeps
         * maps with maskingrequired 0. The second keeps maps with maskingrequired 1 only when an
         * iscsi mask names the session's initiator node, has the same protocolcontroller (NULL and
         * empty count as equal) and passes the same storageport rule. So a map with
         * maskingrequired 1 and no mask for the initiator yields no row.
         */
        TARGET_VOLUMES("volume",
                "-- map only masking not required\n" +
                "SELECT \n" +
                "  ss.objid AS iscsiSessionId,\n" +
                "  volume.objId AS volumeId, \n" +
                "  volume.name AS volumeName \n" +
                "FROM\n" +
                "  sanscreen.iscsi_session_current ss \n" +
                "  INNER JOIN sanscreen.iscsi_node_current target \n" +
                "    ON ss.targetnodeid = target.objid \n" +
                "  INNER JOIN sanscreen.volume_current volume \n" +
                "    ON volume.storageId = target.networkentityid \n" +
                "  INNER JOIN sanscreen.volume_map_current map \n" +
                "    ON map.volumeId = volume.objid \n" +
                "    AND map.type = 'iscsi' \n" +
                "    AND map.maskingrequired = 0 \n" +
                "    AND (\n" +
                "      map.storageport = target.name -- volume is mapped to a port, then the mapped port must match the port associated with the iscsi session \n" +
                "      OR IFNULL(map.storageport, '') = '' -- if the volume is mapped to all ports then include volumes.      \t      \n" +
                "    ) \n" +
                "UNION\n" +
                "-- map and masking \n" +
                "SELECT \n" +
                "  ss.objid AS iscsiSessionId,\n" +
                "  volume.objId AS volumeId, \n" +
                "  volume.name AS volumeName \n" +
                "FROM\n" +
                "  sanscreen.iscsi_session_current ss \n" +
                "  INNER JOIN sanscreen.iscsi_node_current initiator \n" +
                "    ON ss.initiatornodeid = initiator.objid \n" +
                "  INNER JOIN sanscreen.iscsi_node_current target \n" +
                "    ON ss.targetnodeid = target.objid \n" +
                "  INNER JOIN sanscreen.volume_current volume \n" +
                "    ON volume.storageId = target.networkentityid \n" +
                "  INNER JOIN sanscreen.volume_map_current map \n" +
                "    ON map.volumeId = volume.objid \n" +
                "    AND map.type = 'iscsi' \n" +
                "    AND map.maskingrequired = 1 \n" +
                "    AND (\n" +
                "      map.storageport = target.name -- volume is mapped to a port, then the mapped port must match the port associated with the iscsi session \n" +
                "      OR IFNULL(map.storageport, '') = '' -- if the volume is mapped to all ports then include the volume.\n" +
                "    ) \n" +
                "  INNER JOIN sanscreen.volume_mask_current mask \n" +
                "    ON mask.volumeid = map.volumeid \n" +
                "    AND mask.type = 'iscsi' \n" +
                "    AND IFNULL(mask.protocolcontroller, '') = IFNULL(map.protocolcontroller, '') \n" +
                "    AND mask.initiator = initiator.name \n" +
                "    AND (\n" +
                "      mask.storageport = target.name -- volume is mapped to a port, then the mapped port must match the port associated with the iscsi session \n" +
                "      OR IFNULL(mask.storageport, '') = '' -- if the volume is mapped to all ports then include the volume.\n" +
                "    ) ", "iscsiSessionId");


        private DbQueryProperties queryProperties;

        Query(String name, String sqlQuery, String idColName) {
            this.queryProperties = new DbQueryProperties(name, sqlQuery, idColName);
        }

        /**
         * Returns the instance built in the constructor; nothing else assigns it.
         */
        @Override
        public DbQueryProperties getQueryProperties() {
            return queryProperties;
        }
    }

    @Override
    public Collection<SearchMetaData> generateSearchMetaData() {
        // Returns a fixed-size list. Only targetVolumes.name reads TARGET_VOLUMES; every other
        // field reads CONFIG. maxConnections groups with MAX and connectionCount with SUM.
        // initiatorIps is the only list field, and it reads the single column ss.initiatorips.
        return Arrays.asList(
                createInventorySearchMetaData("name", "Name", Type.TEXT, Query.CONFIG, "name"),
                createInventorySearchMetaData("targetStorage.name", "Target Storage", Type.TEXT, Query.CONFIG, "storageName"),
                createInventorySearchMetaData("targetVolumes.name", "Target volumes", Type.TEXT, Query.TARGET_VOLUMES, "volumeName"),
                createInventorySearchMetaData("targetNodeAlias", "Target Node Alias", Type.TEXT, Query.CONFIG, "targetNodeAlias"),
                createInventorySearchMetaData("targetNodeName", "Target Node Name", Type.TEXT, Query.CONFIG, "targetNodeName"),
                createInventorySearchMetaData("initiatorDevice.name", "Initiator Device", Type.TEXT, Query.CONFIG, "initiatorDeviceName"),
                createInventorySearchMetaData("initiatorNodeAlias", "Initiator Node Alias", Type.TEXT, Query.CONFIG, "initiatorNodeAlias"),
                createInventorySearchMetaData("initiatorNodeName", "Initiator Node Name", Type.TEXT, Query.CONFIG, "initiatorNodeName"),
                createInventorySearchMetaData("portalGroup", "Network Portal Group", Type.KEYWORD, Query.CONFIG, "portalGroup"),
                createInventorySearchMetaData("portalGroupTag", "Network Portal Group Tag", Type.KEYWORD, Query.CONFIG, "portalGroupTag"),
                createInventorySearchMetaData("authentication", "Authentication", Type.KEYWORD, Query.CONFIG, "authentication"),
                createInventorySearchMetaData("maxConnections", "Max Connections", Type.INT, Query.CONFIG, "maxConnections")
                	.setGroupByAggregateType(AggregateType.MAX),
                createInventorySearchMetaData("connectionCount", "Connection Count", Type.INT, Query.CONFIG, "connectionCount")
                	.setGroupByAggregateType(AggregateType.SUM),
                createInventorySearchMetaData("targetSessionId", "Target Session ID", Type.KEYWORD, Query.CONFIG, "targetSessionId"),
                createInventorySearchMetaData("initiatorSessionId", "Initiator Session ID", Type.KEYWORD, Query.CONFIG, "initiatorSessionId"),
                createInventorySearchMetaData("initiatorIps", "Initiator IPs", Type.KEYWORD, Query.CONFIG, "initiatorIps")
                        .setIsList()
        );
    }
}
