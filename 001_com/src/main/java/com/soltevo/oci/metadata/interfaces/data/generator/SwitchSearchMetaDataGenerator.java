/*
 * Defines the search fields for switches: four SQL queries read switch configuration, fabric
 * membership, and data collector and acquisition unit names, and generateSearchMetaData maps
 * columns of CONFIG, DATASOURCE and ACQUNIT to typed, searchable fields. The constructor passes
 * the switch object type and all Query constants to the base class. CONFIG yields one row per
 * switch, while the other queries can yield several rows keyed by the same switch id, which is why
 * the collector fields are marked as lists.
 */
package com.soltevo.oci.metadata.interfaces.data.generator;

import com.soltevo.oci.common.CommonConstant;
import com.soltevo.oci.core.interfaces.MetaDataObjectType;
import com.soltevo.oci.metadata.interfaces.data.DbQueryProperties;
import com.soltevo.oci.metadata.interfaces.data.QueryPropertiesSupplier;
import com.soltevo.oci.metadata.interfaces.data.SearchMetaData;
import com.soltevo.oci.metadata.interfaces.data.SearchObjectMetaDataGenerator;
import com.soltevo.oci.metadata.interfaces.data.Type;
import com.soltevo.oci.metadata.interfaces.data.enums.SwitchStatus;
import com.soltevo.oci.metadata.interfaces.data.enums.SwitchStatusConverter;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;

public class SwitchSearchMetaDataGenerator extends SearchObjectMetaDataGenerator {

    /**
     * These values serve both as field names and as column names in the CONFIG entries below, each
     * equal to a column alias of the CONFIG select, such as IFNULL(d.alias, d.wwn) AS name.
     */
    public static final String NAME_INDEXED_FIELD_ATTR = "name";
    public static final String WWN_INDEXED_FIELD_ATTR = "wwn";
    public static final String MODEL_INDEXED_FIELD_ATTR = "model";
    public static final String IP_INDEXED_FIELD_ATTR = "ip";

    /**
     * Each constant holds one DbQueryProperties built in its constructor from a query name, the
     * SQL text and the id column.
     */
    private enum Query implements QueryPropertiesSupplier {

        /**
         * Pivots attribute rows into columns: the left join gives one row per attribute of a
         * switch, and GROUP BY id with MAX(IF(a.name = ..., a.value, NULL)) keeps, per column, the
         * non-null value, or the largest if a name repeats. For a switch with only Manufacturer
         * and Model rows, vendor and model are filled and the other columns stay null; a switch
         * with no attributes still appears with all of them null. Name falls back to the WWN when
         * the alias is null, and isActive is 1 when isdead = 0, else 0.
         */
        CONFIG("config", " SELECT "
                + "   d.objid AS id, "
                + "   d.ip AS ip, "
                + "   d.wwn AS wwn, "
                + "   IFNULL(d.alias, d.wwn) AS name, "
                + "   MAX(IF((a.name = 'Manufacturer'), a.value, NULL)) AS vendor, "
                + "   MAX(IF((a.name = 'Model'), a.value, NULL)) AS model, "
                + "   MAX(IF((a.name = 'Firmware'), a.value, NULL)) AS firmware, "
                + "   MAX(IF((a.name = 'SerialNumber'), a.value, NULL)) AS serialNumber, "
                + "   MAX(IF((a.name = 'Type'), a.value, NULL)) AS switchType, "
                + "   MAX(IF((a.name = 'SwitchStatus'), a.value, NULL)) AS switchStatus, "
                + "   IF((d.isdead = 0), 1, 0) AS isActive "
                + " FROM sanscreen.device d "
                + " LEFT JOIN sanscreen.attribute a "
                + " ON "
                + "   d.objid = a.objid AND "
                + "   a.originid = " + CommonConstant.MERGE_ORIGINATOR + " AND "
                + "   a.endtime = " + CommonConstant.END_DATE_STRING
                + " WHERE "
                + "  d.objecttype = 'Switch' AND "
                + "   d.originid = " + CommonConstant.MERGE_ORIGINATOR + " AND "
                + "   d.endtime = " + CommonConstant.END_DATE_STRING
                + " GROUP BY id", "id"),
        /**
         * Joins switches to fabrics two ways, through name server entries and through staging
         * port-to-fabric rows for non-generated ports only; UNION drops pairs found by both, so
         * each switch and fabric pair appears once, though a switch in several fabrics still gives
         * several rows under the same switchId.
         */
        FABRICS("fabric", " SELECT DISTINCT s.objid AS switchId, f.alias AS fabricName "
                + " FROM sanscreen.device s "
                + " JOIN sanscreen.port_current p "
                + " ON "
                + "   s.objid = p.deviceid AND "
                + "   s.objecttype = 'Switch' AND "
                + "   s.originid = " + CommonConstant.MERGE_ORIGINATOR + " AND "
                + "   s.endtime = " + CommonConstant.END_DATE_STRING
                + " JOIN sanscreen.fc_name_server_entry_current ns "
                + " ON "
                + "   ns.switchPortId = p.objid "
                + " JOIN sanscreen.device f "
                + " ON "
                + "   f.objid = ns.fabricId AND "
                + "   f.originid = " + CommonConstant.MERGE_ORIGINATOR + " AND "
                + "   f.endtime = " + CommonConstant.END_DATE_STRING
                + " UNION "
                + " SELECT DISTINCT s.objid AS switchId, f.alias AS fabricName "
                + " FROM sanscreen.device s "
                + " JOIN sanscreen.port_current p "
                + " ON "
                + "   p.deviceid = s.objid AND "
                + "   p.isGenerated = 0 AND "
                + "   s.objecttype = 'Switch' AND "
                + "   s.originid = " + CommonConstant.MERGE_ORIGINATOR + " AND "
                + "   s.endtime = " + CommonConstant.END_DATE_STRING
                + " JOIN sanscreen.staging_port_to_fabric p2f "
                + " ON p2f.portId = p.objid "
                + " JOIN sanscreen.device f "
                + " ON "
                + "   f.objid = p2f.fabricId AND "
                + "   f.originid = " + CommonConstant.MERGE_ORIGINATOR + " AND "
                + "   f.endtime = " + CommonConstant.END_DATE_STRING, "switchId"),
        /**
         * Reads the device rows whose originid is other than -1 and follows originator to ds to
         * get the collector name, so a switch reported through several originators yields one row
         * for each.
         */
        DATASOURCE("datasource",
                "SELECT d.objid, ds.name "
                + "FROM sanscreen.device AS d "
                + "INNER JOIN acquisition.originator AS o "
                + "ON d.originid = o.id "
                + "INNER JOIN acquisition.ds AS ds "
                + "ON ds.id = o.ds_id "
                + "WHERE d.objecttype = 'Switch' AND "
                + "d.endtime = 5000000000000 AND "
                + "d.originid <> -1 ",
                "d.objid"),
        /**
         * Same device selection as DATASOURCE, followed one hop further from ds to au to name the
         * acquisition unit.
         */
        ACQUNIT("acqunit",
                "SELECT d.objid, au.name "
                + "FROM sanscreen.device AS d "
                + "INNER JOIN acquisition.originator AS o "
                + "ON d.originid = o.id "
                + "INNER JOIN acquisition.ds AS ds "
                + "ON ds.id = o.ds_id "
                + "INNER JOIN acquisition.au AS au "
                + "ON ds.au_id = au.id "
                + "WHERE d.objecttype = 'Switch' AND "
                + "d.endtime = 5000000000000 AND "
                + "d.originid <> -1 ",
                "d.objid");

        private DbQueryProperties queryProperties;

        Query(String name, String sqlQuery, String idColName) {
            this.queryProperties = new DbQueryProperties(name, sqlQuery, idColName);
        }

        @Override
        public DbQueryProperties getQueryProperties() {
            return queryProperties;
        }
    }

    public SwitchSearchMetaDataGenerator() {
        // EnumSet.allOf hands every Query constant, FABRICS included, to the base class.
        super(MetaDataObjectType.SWITCH, EnumSet.allOf(Query.class));

    }

    @Override
    public Collection<SearchMetaData> generateSearchMetaData() {
        // The IP entry passes setGlobalSearch a pattern for runs of spaces and commas, the
        // separators that would split a value such as 'a, b' into two parts. switchStatus takes
        // the enum SwitchStatus and SwitchStatusConverter.INSTANCE in place of a Type. The
        // collector fields are marked as lists because DATASOURCE and ACQUNIT can return several
        // rows per switch.
        return Arrays.asList(
                // SWITCH GROUP
                createInventorySearchMetaData("name", "Name", Type.TEXT, Query.CONFIG, NAME_INDEXED_FIELD_ATTR)
                        .setGlobalSearch().setGroupable(false),
                createInventorySearchMetaData("ip", "IP", Type.TEXT, Query.CONFIG, IP_INDEXED_FIELD_ATTR)
                        .setGlobalSearch("[ ,]+").setGroupable(false),
                createInventorySearchMetaData("wwn", "WWN", Type.KEYWORD, Query.CONFIG, WWN_INDEXED_FIELD_ATTR)
                        .setGlobalSearch().setGroupable(false),
                createInventorySearchMetaData("vendor", "Vendor", Type.TEXT, Query.CONFIG, "vendor")
                        .setGlobalSearch(),
                createInventorySearchMetaData("model", "Model", Type.KEYWORD, Query.CONFIG, "model")
                        .setGlobalSearch(),
                createInventorySearchMetaData("firmware", "Firmware", Type.KEYWORD, Query.CONFIG, "firmware"),
                createInventorySearchMetaData("serialNumber", "Serial Number", Type.KEYWORD, Query.CONFIG, "serialNumber")
                        .setGlobalSearch().setGroupable(false),
                createInventorySearchMetaData("switchStatus", "Status", SwitchStatus.class, SwitchStatusConverter.INSTANCE,
                        Query.CONFIG, "switchStatus"),

                createInventorySearchMetaData("isActive", "Is Active", Type.BOOLEAN, Query.CONFIG, "isActive"),

                createInventorySearchMetaData("switchType", "Type", Type.KEYWORD, Query.CONFIG, "switchType")
                        .setGlobalSearch(),

                // DataSource group
                createInventorySearchMetaData("datasources.name", "Data Collector", Type.TEXT, Query.DATASOURCE, "ds.name")
                        .setIsList(),
                createInventorySearchMetaData("datasources.acquisitionUnit.name", "Acquisition Unit", Type.TEXT, Query.ACQUNIT, "au.name")
                        .setIsList()
        );
    }
}
