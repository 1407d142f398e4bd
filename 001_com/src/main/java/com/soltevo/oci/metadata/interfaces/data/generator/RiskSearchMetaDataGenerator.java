/*
 * Defines the search fields of a risk. Most values come from a REST endpoint, while the storage
 * node and storage names come from SQL. The constructor passes the object type, all ResourceQuery
 * constants, an empty set and all RESTQuery constants to SearchObjectMetaDataGenerator. Both
 * sources identify rows by the name sourceId, and generateSearchMetaData maps each field onto
 * either a REST field or a SQL column.
 */
package com.soltevo.oci.metadata.interfaces.data.generator;

import com.soltevo.oci.core.interfaces.MetaDataObjectType;
import com.soltevo.oci.metadata.interfaces.data.DbQueryProperties;
import com.soltevo.oci.metadata.interfaces.data.QueryPropertiesSupplier;
import com.soltevo.oci.metadata.interfaces.data.RESTQueryProperties;
import com.soltevo.oci.metadata.interfaces.data.RESTQueryPropertiesSupplier;
import com.soltevo.oci.metadata.interfaces.data.SearchMetaData;
import com.soltevo.oci.metadata.interfaces.data.SearchObjectMetaDataGenerator;
import com.soltevo.oci.metadata.interfaces.data.Type;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;

/**
 * @see SearchObjectMetaDataGenerator
 */
public class RiskSearchMetaDataGenerator extends SearchObjectMetaDataGenerator {

    public RiskSearchMetaDataGenerator() {
        // The empty set fills the base constructor's third position, between the SQL query set and
        // the REST query set.
        super(MetaDataObjectType.RISK, EnumSet.allOf(ResourceQuery.class), Collections.emptySet(), EnumSet.allOf(RESTQuery.class));
    }

    /**
     * Each constant bundles a service key, a URL path and a time-range flag into a
     * RESTQueryProperties.
     */
    private enum RESTQuery implements RESTQueryPropertiesSupplier
    {
        /**
         * Service key and path for the risks endpoint, passed with isTimeRange set to false.
         */
        CONFIG("service.object.risks.url", "/rest/v1/object-risks/client/risks", false);

        private RESTQueryProperties queryProperties;

        /**
         * Every REST constant gets sourceId as its id name, the same name ResourceQuery uses for
         * its id column.
         */
        RESTQuery(String service, String url, boolean isTimeRange){
            queryProperties = new RESTQueryProperties(service, url, isTimeRange, "sourceId");
        }

        @Override
        public RESTQueryProperties getRESTQueryProperties() {
            return queryProperties;
        }
    }

    /**
     * Query for resource information that risk objects do not have.
     */
    private enum ResourceQuery implements QueryPropertiesSupplier
    {
        /**
         * Keeps only storage nodes whose version text matches the LIKE pattern and whose device
         * row has originid -1, the fixed endtime and isDead 0. sn.objid is aliased to sourceId so
         * these rows carry the same id name as the REST query.
         */
        RESOURCE_CONFIG("resourceConfig", "SELECT "+
                "     sn.objid AS sourceId, "+
                "    sn.name AS storageNodeName, "+
                "    device.alias AS storageName, "+
                "    sn.storageId AS storageId "+
                "    FROM sanscreen.storage_node_current sn "+
                "    JOIN sanscreen.device device"+
                "    ON "+
                "         device.objid = sn.storageId "+
                "     AND sn.version like '%clustered Data ONTAP%'"+
                "    AND device.originid = -1 "+
                "    AND device.endtime = 5000000000000 "+
                "    AND device.isDead = 0", "sourceId");
        /**
         * Set once by the constructor and returned by getQueryProperties.
         */
        private DbQueryProperties queryProperties;

        ResourceQuery(String name, String sqlQuery, String idColName) {
            queryProperties = new DbQueryProperties(name, sqlQuery, idColName);
        }

        @Override
        public DbQueryProperties getQueryProperties() {
            return queryProperties;
        }
    }

    /**
     * Each field reads a REST response field, except resource.name and parent.name, which read SQL
     * columns. The sourceId field takes the REST value objectId. The free-text fields details,
     * impact and link are not groupable.
     */
    @Override
    public Collection<SearchMetaData> generateSearchMetaData() {
        return Arrays.asList(
                createInventorySearchMetaData("details", "Risk Detail", Type.TEXT, RESTQuery.CONFIG, "details")
                    .setGroupable(false),
                createInventorySearchMetaData("sourceType", "Object Type", Type.KEYWORD, RESTQuery.CONFIG, "objectType")
                        .setGroupable(false).setAdvanced(),
                createInventorySearchMetaData("severity", "Severity", Type.KEYWORD, RESTQuery.CONFIG, "severity"),
                createInventorySearchMetaData("riskSource", "Risk Source", Type.KEYWORD, RESTQuery.CONFIG, "riskSource")
                        .setAdvanced(),
                createInventorySearchMetaData("impact", "Potential Impact", Type.TEXT, RESTQuery.CONFIG, "impact")
                    .setGroupable(false),
                createInventorySearchMetaData("category", "Category", Type.KEYWORD, RESTQuery.CONFIG, "category"),
                createInventorySearchMetaData("mitigationCategory", "Mitigation Category", Type.KEYWORD, RESTQuery.CONFIG, "mitigationCategory"),
                createInventorySearchMetaData("link", "Source", Type.TEXT, RESTQuery.CONFIG, "link")
                    .setGroupable(false),
                createInventorySearchMetaData("sourceId", "Storage Node ID", Type.LONG, RESTQuery.CONFIG, "objectId")
                        .setGroupable(false).setAdvanced(),
                createInventorySearchMetaData("resource.name", "Storage Node", Type.TEXT, ResourceQuery.RESOURCE_CONFIG,
                        "storageNodeName"),
                createInventorySearchMetaData("parent.name", "Storage", Type.TEXT, ResourceQuery.RESOURCE_CONFIG,
                        "storageName")
        );
    }
}
