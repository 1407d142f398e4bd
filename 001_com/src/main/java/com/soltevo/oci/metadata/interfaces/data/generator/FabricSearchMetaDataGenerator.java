/*
 * Defines the searchable fields for fabric objects and the SQL that supplies their values. Three
 * queries, each a Query constant paired with the column that identifies the fabric in its result,
 * are handed to the superclass by the constructor. generateSearchMetaData then binds each field to
 * one of those queries and to one of its result columns. CONFIG and PORT keep only fabric rows
 * with originid -1, endtime 5000000000000 and isdead 0, while ZONE groups zone rows by fabric id
 * without those filters.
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

public class FabricSearchMetaDataGenerator extends SearchObjectMetaDataGenerator {
    public static final String NAME_INDEXED_FIELD_ATTR = "name";
    public static final String WWN_INDEXED_FIELD_ATTR = "wwn";

    public FabricSearchMetaDataGenerator() {
        // EnumSet.allOf passes CONFIG, PORT and ZONE, so a constant added to Query is registered
        // here with no other change.
        super(MetaDataObjectType.FABRIC, EnumSet.allOf(Query.class));
    }

    /**
     * Each constant builds its DbQueryProperties once in its constructor and returns that same
     * object from getQueryProperties. The last constructor argument names the column that
     * identifies the fabric in the result rows.
     */
    private enum Query implements QueryPropertiesSupplier {
        /**
         * Attribute rows are folded into one row per fabric with MAX(IF(...)). vsanEnabled falls
         * back to 0 when no VSANEnabled attribute exists. vsanId takes the VSANId
         * value. Zoning counts as disabled only when defaultzoningbehavior is present
         * and equal to 0. A missing or NULL value reports 1.
         */
        CONFIG("config",
            " SELECT   d.objid, " +
            " d.alias AS NAME, " +
            " d.wwn, " +
            " MAX(IF(a.name = 'VSANEnabled', a.value, 0)) AS vsanEnabled, " +
            " MAX(IF((a.name = 'VSANId'),a.value,NULL)) AS vsanId, " +
            " IF(((zc.defaultzoningbehavior is not null) and (zc.defaultzoningbehavior = 0)),0,1) AS isZoningEnabled, " +
            " IF((d.isdead = 0),1,0) AS isActive, " +
            " IF((zc.active = 0),NULL,zc.configurationname) AS activeZoneSet FROM   sanscreen.device d " +
            "  LEFT JOIN sanscreen.attribute a " +
            "    ON d.objid = a.objid " +
            "    AND a.originid = - 1 " +
            "    AND a.endtime = 5000000000000 " +
            "  LEFT JOIN sanscreen.zone_capabilities_current zc " +
            "   ON zc.active is true " +
            "    AND zc.fabricid = d.objid " +
            " WHERE d.objecttype = 'Fabric' " +
            "  AND d.originid = - 1 " +
            "  AND d.isdead = 0 " +
            " AND d.endtime = 5000000000000 " +
            "GROUP BY d.objid",
            "d.objid"),

        /**
         * Counts switches per fabric. Switch and LogicalSwitch devices whose rootid is the fabric
         * are joined to the current ports they own as logical devices. COUNT(DISTINCT pc.deviceid)
         * counts each deviceid once, so two devices with 48 ports each give 2, not 96. Both joins
         * are inner, so a fabric with no such ports yields no row.
         */
        PORT("port",
            "SELECT d.objid, " +
            "COUNT(DISTINCT(pc.deviceid)) AS switchesCount " +
            "FROM sanscreen.device AS d " +
            "JOIN sanscreen.device AS gd " +
            " ON d.objid = gd.rootid AND " +
            "    gd.originid = - 1 AND " +
            "    gd.endtime = 5000000000000 AND " +
            "    gd.objecttype IN ('Switch', 'LogicalSwitch') " +
            "JOIN sanscreen.port_current AS pc " +
            " ON pc.logicaldeviceid = gd.objid " +
            "WHERE d.objecttype = 'Fabric' AND " +
            "      d.originid = - 1 AND " +
            "     d.isdead = 0 AND " +
            "     d.endtime = 5000000000000 " +
            "GROUP BY d.objid ",
            "d.objid"),

        /**
         * Counts zones per fabric by linking each current zone to its zone capabilities row and
         * grouping on that row's fabricid, which is also the id column. A fabric without zones has
         * no row.
         */
        ZONE("zone",
            "SELECT   COUNT(z.objid) AS zonesCount, " +
            "  zc.fabricid " +
            "FROM   sanscreen.zone_current z " +
            "  JOIN sanscreen.zone_capabilities_current zc " +
            "    ON z.zonecapabilitiesid = zc.objid " +
            "GROUP BY zc.fabricid ",
            "zc.fabricid");

        private DbQueryProperties queryProperties;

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

    @Override
    public Collection<SearchMetaData> generateSearchMetaData() {
        // The last argument of each call is the result column the field reads, so isVsanEnabled
        // reads CONFIG's vsanEnabled. Name and WWN join global search. WWN and VSAN Id cannot be
        // grouped on, and both counts are summed when results are grouped.
        return Arrays.asList(
            createInventorySearchMetaData("name", "Name", Type.TEXT, Query.CONFIG, "name")
                .setGlobalSearch(),
            createInventorySearchMetaData("wwn", "WWN", Type.KEYWORD, Query.CONFIG, "wwn")
                .setGlobalSearch()
                .setGroupable(false),
            createInventorySearchMetaData("isVsanEnabled", "Is VSAN Enabled", Type.BOOLEAN, Query.CONFIG,"vsanEnabled"),
            createInventorySearchMetaData("vsanId", "VSAN Id", Type.KEYWORD, Query.CONFIG,"vsanId")
                .setGroupable(false),
            createInventorySearchMetaData("isZoningEnabled", "Is Zoning Enabled", Type.BOOLEAN, Query.CONFIG,"isZoningEnabled"),
            createInventorySearchMetaData("isActive", "Is Active", Type.BOOLEAN, Query.CONFIG,"isActive"),
            createInventorySearchMetaData("activeZoneSet", "Active Zone Set", Type.TEXT, Query.CONFIG,"activeZoneSet"),
            createInventorySearchMetaData("switchesCount", "Switches Count", Type.INT, Query.PORT,"switchesCount")
                .setGroupByAggregateType(AggregateType.SUM),
            createInventorySearchMetaData("zonesCount", "Zones Count", Type.INT, Query.ZONE,"zonesCount")
                .setGroupByAggregateType(AggregateType.SUM)
        );
    }
}
