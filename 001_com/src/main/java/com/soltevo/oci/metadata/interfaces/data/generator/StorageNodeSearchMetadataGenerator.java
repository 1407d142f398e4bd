/*
 * Declares the search fields for storage nodes, drawing values from three places. Inventory fields
 * name a column of the CONFIG SQL query. The object-risk count comes from the one REST query.
 * Performance fields are created without any query of this file. The constructor registers all
 * Query constants, an empty set and all RESTQuery constants with the base class. Performance
 * fields carry consecutive metric indexes from 0 to 14, while each Max field has no index and
 * instead points at its Total field through setIndexedFieldName.
 */
package com.soltevo.oci.metadata.interfaces.data.generator;

import com.soltevo.oci.core.interfaces.MetaDataObjectType;
import com.soltevo.oci.metadata.interfaces.Unit;
import com.soltevo.oci.metadata.interfaces.data.DbQueryProperties;
import com.soltevo.oci.metadata.interfaces.data.QueryPropertiesSupplier;
import com.soltevo.oci.metadata.interfaces.data.RESTQueryProperties;
import com.soltevo.oci.metadata.interfaces.data.RESTQueryPropertiesSupplier;
import com.soltevo.oci.metadata.interfaces.data.SearchMetaData;
import com.soltevo.oci.metadata.interfaces.data.SearchObjectMetaDataGenerator;
import com.soltevo.oci.metadata.interfaces.data.Type;
import com.soltevo.oci.metadata.interfaces.data.enums.AggregateType;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;

public class StorageNodeSearchMetadataGenerator extends SearchObjectMetaDataGenerator {

	/**
	 * Public constants whose values equal the "name" and "storage.name" field keys used below.
	 */
	public static final String NAME_INDEXED_FIELD_ATTR = "name";
	public static final String STORAGE_NAME_INDEXED_FIELD_ATTR = "storage.name";
	
    /**
     * Every Query and RESTQuery constant is registered here, so new constants take effect without
     * changing this call.
     */
    public StorageNodeSearchMetadataGenerator() {
        super(MetaDataObjectType.STORAGE_NODE, EnumSet.allOf(Query.class), Collections.emptySet(), EnumSet.allOf(RESTQuery.class)
        	);
    }

    private enum Query implements QueryPropertiesSupplier {
        /**
         * Selects every storage_node column, the device alias and the partner node name. Negative
         * memory, cache and processor values become NULL, which keeps them out of the SUM
         * aggregations. For example, memorySizeMB = -1 yields memory NULL. The inner device join
         * keeps only nodes whose device has originid -1, the fixed endtime value and isDead 0. The
         * LEFT JOIN keeps nodes without a partner, with partner.name NULL. The id column is
         * qualified as sn.objid because the partner row also has an objid.
         */
        CONFIG(
                "config", " SELECT " +
                " sn.*, device.alias, partner.name, " +
                " IF(sn.memorySizeMB <0, NULL, sn.memorySizeMB) AS memory, " +
                " IF(sn.cacheSizeMB <0, NULL, sn.cacheSizeMB) AS cacheSize, " +
                " IF(sn.numberOfProcessors <0, NULL, sn.numberOfProcessors) AS processors " +
                " FROM sanscreen.storage_node_current sn " +
                " JOIN sanscreen.device device ON device.objid = sn.storageId AND device.originid = -1 AND device.endtime = 5000000000000 AND device.isDead = 0" +
                " LEFT JOIN sanscreen.storage_node_current partner ON partner.objid = sn.partnerNodeId ", "sn.objid");

        private DbQueryProperties queryProperties;

        /**
         * Wraps name, SQL and id column in a DbQueryProperties built once per constant.
         */
        Query(String name, String sqlQuery, String idColName) {
            this.queryProperties = new DbQueryProperties(name, sqlQuery, idColName);
        }

        @Override
        public DbQueryProperties getQueryProperties() {
            return queryProperties;
        }
    }

    private enum RESTQuery implements RESTQueryPropertiesSupplier {
        /**
         * The first argument is a service property key and the second an endpoint path on that
         * service. The false is passed as isTimeRange.
         */
        ACTIVE_IQ_MONITORING_INFO("service.object.risks.url", "/rest/v1/object-risks/client/storageNodes/risk-status", false);

        private RESTQueryProperties queryProperties;

        /**
         * Builds the RESTQueryProperties once per constant, when the enum initializes.
         */
        RESTQuery (String service, String url, boolean isTimeRange) {
            this.queryProperties = new RESTQueryProperties (service, url, isTimeRange);
        }

        @Override
        public RESTQueryProperties getRESTQueryProperties () {
            return queryProperties;
        }

    }

    /**
     * Column arguments are either table-qualified names as CONFIG returns them, such as "sn.name"
     * and "device.alias", or the aliases CONFIG defines, such as "processors", "memory" and
     * "cacheSize". Processors, memory and cache sum when grouped, because they are counts and
     * sizes per node.
     */
    @Override
    public Collection<SearchMetaData> generateSearchMetaData() {
        // Each latency field is weighted by its matching IOPS field. For example, latency.read
        // uses performance.iops.read as its weight, so grouped values average by I/O volume. The
        // synthetic fields (indexes 12 to 14) aggregate with LAST, LAST and MIN, and allow
        // monitoring. The Max fields reuse their Total field's indexed data and disallow
        // monitoring. Adding a metric means continuing the index sequence after 14.
        return Arrays.asList(
                // Inventory Meta data
                createInventorySearchMetaData("name", "Name", Type.TEXT, Query.CONFIG, "sn.name")
                        .setGlobalSearch()
                        .setGroupable(false),
                createInventorySearchMetaData("uuid", "UUID", Type.KEYWORD, Query.CONFIG, "sn.uuid")
                        .setGlobalSearch()
                        .setGroupable(false),
                createInventorySearchMetaData("storage.id", "Storage Id", Type.LONG, Query.CONFIG, "sn.storageId", true),
                createInventorySearchMetaData("storage.name", "Storage", Type.TEXT, Query.CONFIG, "device.alias"),
                createInventorySearchMetaData("nodeVersion", "Version", Type.KEYWORD, Query.CONFIG, "sn.version"),
                createInventorySearchMetaData("model", "Model", Type.KEYWORD, Query.CONFIG, "sn.model"),
                createInventorySearchMetaData("serialNumber", "Serial Number", Type.KEYWORD, Query.CONFIG, "sn.serialNumber").setGlobalSearch().setGroupable(false),
                createInventorySearchMetaData("numberOfProcessors", "Processors", Type.INT, Query.CONFIG, "processors")
                		.setGroupByAggregateType(AggregateType.SUM),
                createInventorySearchMetaData("memory", "Memory", Type.DOUBLE, Unit.MIB, Query.CONFIG, "memory").setGroupable(false)
		                .setGroupByAggregateType(AggregateType.SUM),
                createInventorySearchMetaData("cache", "Cache Size", Type.DOUBLE, Unit.MIB, Query.CONFIG, "cacheSize")
                		.setGroupByAggregateType(AggregateType.SUM),
                createInventorySearchMetaData("state", "State", Type.KEYWORD, Query.CONFIG, "sn.state"),
                createInventorySearchMetaData("partner.name", "HA Partner", Type.TEXT, Query.CONFIG, "partner.name"),

                // Active IQ Monitoring Info
                createInventorySearchMetaData("monitoring.count", "Object Risks", Type.INT, RESTQuery.ACTIVE_IQ_MONITORING_INFO, "count", AggregateType.SUM)
                    .setAggregations(AggregateType.SUM, AggregateType.SUM, AggregateType.SUM)
                    .setMonitoringAllowed(false),
                // Performance Meta Data
                createPerformanceSearchMetaData("performance.iops.total", "IOPS - Total", Type.DOUBLE, Unit.IOS).setMetricIdx (0),
                createPerformanceSearchMetaData("performance.iops.read", "IOPS - Read", Type.DOUBLE, Unit.IOS).setMetricIdx (1),
                createPerformanceSearchMetaData("performance.iops.write", "IOPS - Write", Type.DOUBLE, Unit.IOS).setMetricIdx (2),
                createPerformanceSearchMetaData("performance.iops.totalMax", "IOPS - Max", Type.DOUBLE, Unit.IOS)
                        .setIndexedFieldName("performance.iops.total")
                        .setMonitoringAllowed(false),

                createPerformanceSearchMetaData("performance.latency.total", "Latency - Total", Type.DOUBLE, Unit.MILLISECONDS)
                        .setWeightFieldName("performance.iops.total")
                        .setAggregations(AggregateType.WEIGHTED_AVG, AggregateType.WEIGHTED_AVG, AggregateType.AVG).setMetricIdx (3),
                createPerformanceSearchMetaData("performance.latency.read", "Latency - Read", Type.DOUBLE, Unit.MILLISECONDS)
                        .setWeightFieldName("performance.iops.read")
                        .setAggregations(AggregateType.WEIGHTED_AVG, AggregateType.WEIGHTED_AVG, AggregateType.AVG).setMetricIdx (4),
                createPerformanceSearchMetaData("performance.latency.write", "Latency - Write", Type.DOUBLE, Unit.MILLISECONDS)
                        .setWeightFieldName("performance.iops.write")
                        .setAggregations(AggregateType.WEIGHTED_AVG, AggregateType.WEIGHTED_AVG, AggregateType.AVG).setMetricIdx (5),
                createPerformanceSearchMetaData("performance.latency.totalMax", "Latency - Max", Type.DOUBLE, Unit.MILLISECONDS)
                        .setIndexedFieldName("performance.latency.total")
                        .setMonitoringAllowed(false),
                createPerformanceSearchMetaData("performance.throughput.total", "Throughput - Total", Type.DOUBLE, Unit.MIBS).setMetricIdx (6),
                createPerformanceSearchMetaData("performance.throughput.read", "Throughput - Read", Type.DOUBLE, Unit.MIBS).setMetricIdx (7),
                createPerformanceSearchMetaData("performance.throughput.write", "Throughput - Write", Type.DOUBLE, Unit.MIBS).setMetricIdx (8),
                createPerformanceSearchMetaData("performance.throughput.totalMax", "Throughput - Max", Type.DOUBLE, Unit.MIBS)
                        .setIndexedFieldName("performance.throughput.total")
                        .setMonitoringAllowed(false),
                createPerformanceSearchMetaData("performance.utilization.total", "Utilization - Total", Type.DOUBLE, Unit.PERCENTAGE).setMetricIdx (9),
                createPerformanceSearchMetaData("performance.utilization.totalMax", "Utilization - Max", Type.DOUBLE, Unit.PERCENTAGE)
                        .setIndexedFieldName("performance.utilization.total")
                        .setMonitoringAllowed(false),

                createPerformanceSearchMetaData("performance.cacheHitRatio.total", "Cache Hit Ratio - Total", Type.DOUBLE, Unit.PERCENTAGE).setMetricIdx (10),
                createPerformanceSearchMetaData("performance.diskReadsReplaced.total", "Cache Reads Replaced - Total", Type.DOUBLE, Unit.IOS).setMetricIdx (11),

                // Synthetic Performance Meta Data
                createPerformanceSearchMetaData("performance.performanceTimeToFull.total", "Performance Time to Full", Type.INT, Unit.DAYS)
                        .setMonitoringAllowed(true)
                        .setAggregations(AggregateType.LAST, AggregateType.LAST, AggregateType.MIN)
                        .setSynthetic(true)
                        .setMetricIdx (12),
                createPerformanceSearchMetaData("performance.contract.contractExpiresIn", "Contract Expires In", Type.INT, Unit.DAYS)
                        .setMonitoringAllowed(true)
                        .setAggregations(AggregateType.LAST, AggregateType.LAST, AggregateType.MIN)
                        .setSynthetic(true)
                        .setMetricIdx (13),
                createPerformanceSearchMetaData("performance.contract.warrantyExpiresIn", "Warranty Expires In", Type.INT, Unit.DAYS)
                        .setMonitoringAllowed(true)
                        .setAggregations(AggregateType.LAST, AggregateType.LAST, AggregateType.MIN)
                        .setSynthetic(true)
                        .setMetricIdx (14)
        );
    }
}
