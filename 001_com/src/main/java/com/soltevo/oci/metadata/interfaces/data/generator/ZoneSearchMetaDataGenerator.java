/*
 * Describes the searchable fields of a zone, all filled from one remote bean call instead of SQL.
 * The constructor passes an empty set of database queries and every EJBQuery constant to the
 * superclass. generateSearchMetaData lists fields that each name GET_ALL_ZONES, a property of its
 * result and an explicit aggregate type.
 */
package com.soltevo.oci.metadata.interfaces.data.generator;

import com.soltevo.oci.core.interfaces.MetaDataObjectType;
import com.soltevo.oci.metadata.interfaces.data.EJBQueryProperties;
import com.soltevo.oci.metadata.interfaces.data.EJBQueryPropertiesSupplier;
import com.soltevo.oci.metadata.interfaces.data.SearchMetaData;
import com.soltevo.oci.metadata.interfaces.data.SearchObjectMetaDataGenerator;
import com.soltevo.oci.metadata.interfaces.data.Type;
import com.soltevo.oci.metadata.interfaces.data.enums.AggregateType;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;

public class ZoneSearchMetaDataGenerator extends SearchObjectMetaDataGenerator {

    public static final String NAME_INDEXED_FIELD_ATTR = "name";
    public static final String FABRIC_NAME_INDEXED_FIELD_ATTR = "fabric.name";
    /**
     * Field name of the Fabric WWN entry; its value is wwn, not fabric.wwn as the fabric name
     * field's pattern would suggest.
     */
    public static final String FABRIC_WWN_INDEXED_FIELD_ATTR = "wwn";

    public ZoneSearchMetaDataGenerator() {
        // The first set is empty: unlike the virtual machine generator, no SQL query backs these
        // fields.
        super(MetaDataObjectType.ZONE, Collections.emptySet(), EnumSet.allOf(EJBQuery.class));
    }

    private enum EJBQuery implements EJBQueryPropertiesSupplier {
        /**
         * Pairs the global JNDI name of ZoneDataBean's remote interface with the method
         * getAllZoneObjectsData; every field below reads from this single constant.
         */
        GET_ALL_ZONES("java:global/compose/ZoneDataBean!com.soltevo.oci.inventory.remote.ZoneDataRemote",
                "getAllZoneObjectsData");

        private EJBQueryProperties queryProperties;

        EJBQuery(String jndiName, String methodName) {
            this.queryProperties = new EJBQueryProperties(jndiName, methodName, false);
        }

        @Override
        public EJBQueryProperties getEJBQueryProperties() {
            return queryProperties;
        }
    }

    @Override
    public Collection<SearchMetaData> generateSearchMetaData() {
        // Initiators and targets are list fields summed in all three aggregation arguments, while
        // every other field uses AggregateType.NONE. vsanId is TEXT and not groupable, whereas
        // isVsanEnabled is BOOLEAN.
        return Arrays.asList(
                // Config
                createInventorySearchMetaData(NAME_INDEXED_FIELD_ATTR, "Name", Type.TEXT, EJBQuery.GET_ALL_ZONES, "name", AggregateType.NONE).setGlobalSearch(),
                createInventorySearchMetaData(FABRIC_WWN_INDEXED_FIELD_ATTR, "Fabric WWN", Type.TEXT, EJBQuery.GET_ALL_ZONES, "wwn", AggregateType.NONE),
                createInventorySearchMetaData("type", "Type", Type.TEXT, EJBQuery.GET_ALL_ZONES, "type", AggregateType.NONE),
                // Fabric
                createInventorySearchMetaData(FABRIC_NAME_INDEXED_FIELD_ATTR, "Fabric", Type.TEXT, EJBQuery.GET_ALL_ZONES, "fabricName", AggregateType.NONE),
                // Relationships
                createInventorySearchMetaData("initiators", "Connected Initiators", Type.INT, EJBQuery.GET_ALL_ZONES, "initiators", AggregateType.SUM).setAggregations(AggregateType.SUM,AggregateType.SUM,AggregateType.SUM).setIsList(),
                createInventorySearchMetaData("targets", "Connected Targets", Type.INT, EJBQuery.GET_ALL_ZONES, "targets", AggregateType.SUM).setAggregations(AggregateType.SUM, AggregateType.SUM, AggregateType.SUM).setIsList(),
                createInventorySearchMetaData("isVsanEnabled", "Fabric VSAN Enabled", Type.BOOLEAN, EJBQuery.GET_ALL_ZONES, "isVsanEnabled", AggregateType.NONE),
                createInventorySearchMetaData("vsanId", "Fabric VSAN Id", Type.TEXT, EJBQuery.GET_ALL_ZONES, "vsanId", AggregateType.NONE).setGroupable(false)
        );
    }
}
