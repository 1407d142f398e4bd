/*
 * Describes which zone member fields can be searched and where each field's value comes from. The
 * constructor registers the object type and every query constant with the base generator.
 * generateSearchMetaData then builds one search entry per field, all backed by the single remote
 * query defined in the nested enum. Each entry pairs a dotted search key and display label with a
 * value type and the property name read from that query's results.
 */
package com.soltevo.oci.metadata.interfaces.data.generator;

import com.soltevo.oci.core.interfaces.MetaDataObjectType;
import com.soltevo.oci.metadata.interfaces.data.EJBQueryProperties;
import com.soltevo.oci.metadata.interfaces.data.EJBQueryPropertiesSupplier;
import com.soltevo.oci.metadata.interfaces.data.SearchMetaData;
import com.soltevo.oci.metadata.interfaces.data.SearchObjectMetaDataGenerator;
import com.soltevo.oci.metadata.interfaces.data.Type;
import com.soltevo.oci.metadata.interfaces.data.enums.AggregateType;
import com.soltevo.oci.metadata.interfaces.data.enums.ZoneMemberDeviceType;
import com.soltevo.oci.metadata.interfaces.data.enums.ZoneMemberDeviceTypeConverter;
import com.soltevo.oci.metadata.interfaces.data.enums.ZoneMemberType;
import com.soltevo.oci.metadata.interfaces.data.enums.ZoneMemberTypeConverter;
import com.soltevo.oci.metadata.interfaces.data.enums.ZoneStatusType;
import com.soltevo.oci.metadata.interfaces.data.enums.ZoneStatusTypeConverter;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;

public class ZoneMemberSearchMetaDataGenerator extends SearchObjectMetaDataGenerator {
    public ZoneMemberSearchMetaDataGenerator() {
        // EnumSet.allOf picks up every EJBQuery constant, so a constant added to the enum is
        // registered here without editing this call.
        super(MetaDataObjectType.ZONE_MEMBER, Collections.emptySet(), EnumSet.allOf(EJBQuery.class));
    }

    private enum EJBQuery implements EJBQueryPropertiesSupplier {
        /**
         * The first string is the JNDI lookup name of the remote bean and the second is the method
         * invoked on it.
         */
        GET_ALL_ZONE_MEMBERS("java:global/compose/ZoneDataBean!com.soltevo.oci.inventory.remote.ZoneDataRemote", "getAllZoneMemberObjectsData");

        /**
         * Built once per constant in the constructor and returned to every caller of
         * getEJBQueryProperties.
         */
        private EJBQueryProperties queryProperties;

        EJBQuery(String jndiName, String methodName) {
            queryProperties = new EJBQueryProperties(jndiName, methodName, false);
        }

        @Override
        public EJBQueryProperties getEJBQueryProperties() {
            return queryProperties;
        }
    }

    @Override
    public Collection<SearchMetaData> generateSearchMetaData() {
        // Arrays.asList gives a fixed-size list, so callers cannot add or remove entries. Search
        // keys need not match result property names: "device.name" reads "deviceAlias" and "name"
        // reads "memberDesc". Enum-valued fields pass their enum class and converter instead of a
        // Type. "zone.id", the one LONG field, is flagged advanced by chaining setAdvanced.
        return Arrays.asList(
                createInventorySearchMetaData(
                        "wwn", "WWN", Type.TEXT, EJBQuery.GET_ALL_ZONE_MEMBERS, "wwn", AggregateType.NONE),
                createInventorySearchMetaData(
                        "type", "Type", ZoneMemberType.class, ZoneMemberTypeConverter.INSTANCE,
                        EJBQuery.GET_ALL_ZONE_MEMBERS, "zoneMemberType"),
                createInventorySearchMetaData(
                        "name", "Name", Type.TEXT, EJBQuery.GET_ALL_ZONE_MEMBERS, "memberDesc", AggregateType.NONE),
                createInventorySearchMetaData(
                        "device.type", "Device Type", ZoneMemberDeviceType.class, ZoneMemberDeviceTypeConverter.INSTANCE,
                        EJBQuery.GET_ALL_ZONE_MEMBERS, "deviceType"),
                createInventorySearchMetaData(
                        "device.name", "Device Name", Type.TEXT, EJBQuery.GET_ALL_ZONE_MEMBERS, "deviceAlias", AggregateType.NONE),
                createInventorySearchMetaData(
                        "zone.fabric.name", "Fabric", Type.TEXT, EJBQuery.GET_ALL_ZONE_MEMBERS, "fabricName", AggregateType.NONE),
                createInventorySearchMetaData(
                        "zoneStatus", "Status", ZoneStatusType.class, ZoneStatusTypeConverter.INSTANCE, EJBQuery.GET_ALL_ZONE_MEMBERS, "zoneStatus"),
                createInventorySearchMetaData(
                        "zone.name", "Zone Name", Type.TEXT, EJBQuery.GET_ALL_ZONE_MEMBERS, "zoneName", AggregateType.NONE),
                createInventorySearchMetaData(
                        "zone.id", "Zone ID", Type.LONG, EJBQuery.GET_ALL_ZONE_MEMBERS, "zoneId", AggregateType.NONE).setAdvanced()
        );
    }
}
