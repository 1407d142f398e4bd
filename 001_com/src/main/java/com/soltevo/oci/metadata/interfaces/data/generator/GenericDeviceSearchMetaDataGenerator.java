/*
 * Defines the searchable fields for devices whose objecttype is 'Unknown'. All of them come from
 * one grouped query that folds each device's attribute and port rows into a single row keyed by
 * the id column. generateSearchMetaData maps each field to a column of that row.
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

public class GenericDeviceSearchMetaDataGenerator extends SearchObjectMetaDataGenerator {
    private static final String WWN_INDEXED_FIELD_ATTR = "wwn";
    private static final String NAME_INDEXED_FIELD_ATTR = "name";
    private static final String VENDOR_INDEXED_FIELD_ATTR = "vendor";
    private static final String MODEL_INDEXED_FIELD_ATTR = "model";

    /**
     * Both joins repeat the device condition in their ON clause. On the inner port join it acts as
     * a filter, so only matching devices with at least one current port appear. On the left
     * attribute join it only limits which attribute rows attach.
     */
    private static final String DEVICE_TABLE_CONDITION = "d.objecttype = 'Unknown' AND d.originid = -1 AND d.endtime = 5000000000000";
    private static final String ATTRIBUTE_TABLE_CONDITION = "a.originid = -1 AND a.endtime = 5000000000000";

    public GenericDeviceSearchMetaDataGenerator() {
        super(MetaDataObjectType.GENERIC, EnumSet.allOf(Query.class));
    }

    private enum Query implements QueryPropertiesSupplier {
        /**
         * Joining attributes and ports multiplies rows: a device with two attribute rows and three
         * ports yields six rows, so COUNT(DISTINCT p.objid) is needed to report 3 ports.
         * MAX(IF(...)) picks the Manufacturer and Model values and leaves null when they are
         * absent. No isdead filter is applied, so isActive can be 0.
         */
        CONFIG("config",
            " SELECT   d.objid AS id, " +
            " d.wwn AS wwn, " +
            " d.alias AS name, " +
            " MAX(IF(a.name='Manufacturer', a.value, null)) AS vendor, " +
            " MAX(IF(a.name='Model', a.value, null)) AS model, " +
            " IF((d.isdead = 0),1,0) AS isActive, " +
            " count(DISTINCT(p.objid)) AS fcPortCount FROM   sanscreen.device d " +
            " LEFT JOIN   sanscreen.attribute a " +
            " ON   d.objid = a.objid AND " + ATTRIBUTE_TABLE_CONDITION + " AND " + DEVICE_TABLE_CONDITION +
            " INNER JOIN   sanscreen.port_current p " +
            " ON   d.objid = p.deviceid AND " + DEVICE_TABLE_CONDITION +
            " GROUP BY d.objid",
            "id");

        private DbQueryProperties queryProperties;

        Query(String name, String sqlQuery, String idColName) {
            this.queryProperties = new DbQueryProperties(name, sqlQuery, idColName);
        }

        @Override
        public DbQueryProperties getQueryProperties() {
            return queryProperties;
        }
    }

    @Override
    public Collection<SearchMetaData> generateSearchMetaData() {
        // Every field reads the CONFIG query, and fcPortCount is summed when results are grouped.
        return Arrays.asList(
            createInventorySearchMetaData("name", "Name", Type.KEYWORD, Query.CONFIG, "name"),
            createInventorySearchMetaData("wwn", "WWN", Type.KEYWORD, Query.CONFIG, "wwn"),
            createInventorySearchMetaData("vendor", "Vendor", Type.KEYWORD, Query.CONFIG,"vendor"),
            createInventorySearchMetaData("model", "Model", Type.KEYWORD, Query.CONFIG,"model"),
            createInventorySearchMetaData("fcPortCount", "FC Port Count", Type.INT, Query.CONFIG,"fcPortCount")
                .setGroupByAggregateType(AggregateType.SUM),
            createInventorySearchMetaData("isActive", "Is Active", Type.BOOLEAN, Query.CONFIG,"isActive")
        );
    }
}
