/*
 * Builds search metadata for iSCSI network portals from a single SQL query. The query joins each
 * current portal row to its portal group and to the device tied to that group. The constructor
 * registers every Query constant with the superclass, and generateSearchMetaData maps seven search
 * fields onto columns of that query's result.
 */
package com.soltevo.oci.metadata.interfaces.data.generator;

import com.soltevo.oci.core.interfaces.MetaDataObjectType;
import com.soltevo.oci.metadata.interfaces.data.DbQueryProperties;
import com.soltevo.oci.metadata.interfaces.data.QueryPropertiesSupplier;
import com.soltevo.oci.metadata.interfaces.data.SearchMetaData;
import com.soltevo.oci.metadata.interfaces.data.SearchObjectMetaDataGenerator;
import com.soltevo.oci.metadata.interfaces.data.Type;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;

public class IscsiNetworkPortalSearchMetaDataGenerator extends SearchObjectMetaDataGenerator {

    public static final String NAME_INDEXED_FIELD_ATTR = "name";

    /**
     * The last argument of each call in generateSearchMetaData names one of these column aliases.
     * The device filters sit in the ON clause of a LEFT JOIN, so a portal with no matching group
     * or device is still returned, with null device and group columns, rather than dropped.
     */
    private static final String BASE_SQL = " SELECT  "
            + "  np.objid AS id,  "
            + "  np.oid AS name,  "
            + "  npg.objid AS portalGroupId,  "
            + "  d.objid AS deviceId,  "
            + "  np.nicname AS nicName,  "
            + "  np.ip AS ip,  "
            + "  np.tcpport AS port,  "
            + "  npg.name AS portalGroup,  "
            + "  npg.tag AS portalGroupTag,  "
            + "  d.alias AS deviceAlias  "
            + "FROM  "
            + "  sanscreen.iscsi_network_portal_current np"
            + "  LEFT JOIN  "
            + "  sanscreen.iscsi_network_portal_group_current npg  "
            + "ON  "
            + "  np.portalgroupid = npg.objid  "
            + "LEFT JOIN  "
            + "  sanscreen.device d  "
            + "ON  "
            + "  d.objid = npg.networkentityid AND d.endtime = 5000000000000 AND  d.originid = -1";

    public IscsiNetworkPortalSearchMetaDataGenerator() {
        // EnumSet.allOf passes every Query constant, so any constant added to Query is registered
        // automatically.
        super(MetaDataObjectType.ISCSI_NETWORK_PORTAL, EnumSet.allOf(Query.class));
    }
    
    private enum Query implements QueryPropertiesSupplier{

        /**
         * The rows of BASE_SQL are ordered by the id alias, the portal's objid.
         */
        CONFIG("config", BASE_SQL, "id");
        
        private DbQueryProperties queryProperties;
        
        private Query(String beanName, String sqlQuery, String orderById) {
            this.queryProperties = new DbQueryProperties(beanName, sqlQuery, orderById);
        }

        @Override
        public DbQueryProperties getQueryProperties() {
            return queryProperties;
        }
        
    }

    @Override
    public Collection<SearchMetaData> generateSearchMetaData() {
        // Each search field reads one column from the CONFIG result. The "device.name" field is
        // filled from the deviceAlias column. IP, port and the portal group fields are KEYWORD
        // types, while device, name and interface are TEXT.
        return Arrays.asList(createInventorySearchMetaData("device.name", "Device", Type.TEXT, Query.CONFIG, "deviceAlias"),
                createInventorySearchMetaData("name", "Name", Type.TEXT, Query.CONFIG, "name"),
                createInventorySearchMetaData("nicName", "Interface", Type.TEXT, Query.CONFIG, "nicName"),
                createInventorySearchMetaData("ip", "IP", Type.KEYWORD, Query.CONFIG, "ip"),
                createInventorySearchMetaData("port", "Port", Type.KEYWORD, Query.CONFIG, "port"),
                createInventorySearchMetaData("portalGroup", "Network Portal Group", Type.KEYWORD, Query.CONFIG, "portalGroup"),
                createInventorySearchMetaData("portalGroupTag", "Network Portal Group Tag", Type.KEYWORD, Query.CONFIG, "portalGroupTag"));
    }
    
}
