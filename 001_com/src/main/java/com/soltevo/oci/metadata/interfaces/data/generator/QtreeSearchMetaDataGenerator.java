/*
 * Describes which search fields a qtree exposes and where each field's value comes from. The
 * constructor hands the object type and every constant of the private Query enum to
 * SearchObjectMetaDataGenerator, so each constant's SQL is registered as a data source for qtree
 * fields. Each Query constant wraps a DbQueryProperties that holds a query name, SQL text,
 * optional incremental SQL and the column that identifies the qtree in its rows.
 * generateSearchMetaData then maps field names, labels and types onto a query constant and a
 * column of that query's result, with inventory fields first and performance metrics after them.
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
import com.soltevo.oci.metadata.interfaces.data.enums.QtreeSecurityStyle;
import com.soltevo.oci.metadata.interfaces.data.enums.QtreeSecurityStyleConverter;
import com.soltevo.oci.metadata.interfaces.data.enums.QtreeType;
import com.soltevo.oci.metadata.interfaces.data.enums.QtreeTypeConverter;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;

/**
 * @see SearchObjectMetaDataGenerator
 */
public class QtreeSearchMetaDataGenerator extends SearchObjectMetaDataGenerator {

    /**
     * Indexed field name for Qtree name search.
     */
    public static final String NAME_INDEXED_FIELD_ATTR = "name";

    /**
     * Indexed field name for Qtree type search.
     */
    public static final String TYPE_INDEXED_FIELD_ATTR = "type";

    /**
     * Indexed field name for Qtree storage name search.
     */
    public static final String STORAGE_NAME_INDEXED_FIELD_ATTR = "storage.name";

    /**
     * Relation table from which ApplicationRelationSqlHelper builds both the full and the
     * incremental APPLICATIONS query.
     */
    private static final String APPLICATION_TABLE_NAME = "sanscreen.application_to_qtree_current";

    /**
     * Column naming the qtree in the application relation table; it is given to the SQL helper and
     * is also the id column of APPLICATIONS, so the rows of both generated queries are keyed by
     * it.
     */
    private static final String APPLICATION_SOURCE_OBJECT_ID = "qtreeid";

    /**
     * Because EnumSet.allOf is used, a constant added to Query is registered with the base class
     * without any change to this constructor.
     */
    public QtreeSearchMetaDataGenerator() {
        super(MetaDataObjectType.QTREE, EnumSet.allOf(Query.class));
    }

    /**
     * Each constant pairs a query name with SQL and the column that holds the qtree id: CONFIG
     * keys on id, while SHARES keys on qt.objid. The field entries below name columns exactly as
     * these queries return them, such as sh.name or replica.mode.
     */
    private enum Query implements QueryPropertiesSupplier {
        /**
         * Main per-qtree row. Quota limits and used capacity pass through IF(x >= 0, x, NULL), so
         * a stored -1 becomes NULL while 0 and 512 stay as they are. All three joins are inner
         * joins. A qtree therefore produces no CONFIG row at all if it lacks a capacity row, an
         * internal volume, or a device row that matches originid -1 and the fixed endtime.
         */
        CONFIG("config",
                " SELECT "+
                "     qt.objid AS id, "+
                "     qt.identifier AS name, "+
                "     qt.name AS simpleName, "+
                "     qt.type as type, "+
                "     qt.internalVolumeId as internalVolumeId, "+
                "     qt.securityStyle as securityStyle, "+
                "     qt.status as status, "+
                "     qt.oplocks as opslockEnabled, "+
                "     IF(qt.quotaHardCapacityLimitMB >= 0, qt.quotaHardCapacityLimitMB, NULL) as quotaHardCapacityLimitMB, "+
                "     IF(qt.quotaSoftCapacityLimitMB >= 0, qt.quotaSoftCapacityLimitMB, NULL) as quotaSoftCapacityLimitMB, "+
                "     IF(qtc.quotaUsedCapacityMB >= 0, qtc.quotaUsedCapacityMB, NULL) as quotaCapacityUsedMB, "+
                "     iv.name AS internalVolumeName, "+
                "     iv.virtualStorage AS virtualStorage, "+
                "     device.alias AS storageName "+
                " FROM "+
                "     sanscreen.qtree_current qt "+
                " JOIN "+
                "     sanscreen.qtree_capacity_current_da qtc"+
                " ON "+
                "     qt.objid = qtc.objid "+
                " JOIN "+
                "     sanscreen.device device "+
                "  ON "+
                "     qt.storageId = device.objid AND device.originid = -1 AND device.endtime = 5000000000000 "+
                " JOIN "+
                "     sanscreen.internal_volume_current iv "+
                " ON "+
                "     qt.internalVolumeId = iv.objid",
                "id"),

        /**
         * Joins share to file share to qtree. A qtree with three shares yields three rows keyed by
         * qt.objid, which is why shares.name is declared a list field.
         */
        SHARES("shares",
                " SELECT "+
                "     sh.objid AS id, "+
                "     sh.name, "+
                "     sh.protocol, "+
                "     sh.description, "+
                "     sh.fileShareId, "+
                "     fs.path AS path, "+
                "     qt.objid "+
                " FROM "+
                "     sanscreen.share_current sh "+
                " JOIN "+
                "     sanscreen.file_share_current fs "+
                " ON "+
                "     sh.fileShareId = fs.objid "+
                " JOIN "+
                "     sanscreen.qtree_current qt "+
                " ON "+
                "     fs.qtreeId = qt.objid",
                "qt.objid"),

        /**
         * Rows are keyed by targetQtreeId, so mode, technology and name attach to the qtree on the
         * target side of the replica. qtree.name is read from the source qtree of the replica.
         */
        SOURCE_REPLICA("sourceReplica",
		       " SELECT "+
			"     replica.sourceQtreeId, "+
			"     replica.targetQtreeId, "+
			"     replica.mode, "+
			"     replica.technology, "+
			"     qtree.name "+
			" FROM "+
			"     sanscreen.qtree_replica_current replica "+
			"  JOIN "+
			"     sanscreen.qtree_current qtree "+
			" ON "+
			"     replica.sourceQtreeId = qtree.objid ",
			"replica.targetQtreeId"),

        /**
         * Storage virtual machines reach the qtree through an internal volume. The mapping table
         * links an SVM to a volume, and the qtree is joined on that same internalVolumeId, giving
         * svmId and svmName for each qtree.
         */
        STORAGE_VIRTUAL_MACHINE("storageVirtualMachine",
                " SELECT qt.objid, svm.objid as svmId,"+
                " svm.name as svmName"+
                " FROM "+
                " sanscreen.storage_virtual_machine_current svm "+
                " JOIN sanscreen.storage_virtual_machine_to_internal_volume_current svm2iv " +
                "      ON svm2iv.storageVirtualMachineId = svm.objId "+
                "  JOIN sanscreen.qtree_current qt     ON svm2iv.internalVolumeId = qt.internalVolumeId", "qt.objid"),
        
        /**
         * The pool name reaches the qtree through its internal volume. The extra join condition
         * keeps only pools with includeInDwhCapacity = 1, so a qtree on any other pool gets no
         * storage pool value.
         */
        STORAGE_POOL("storagePool",
                " SELECT "+
                "     qt.objid, "+
                "     sp.name "+
                " FROM "+
                "    sanscreen.storage_pool_current sp "+
                " JOIN "+
                "    sanscreen.internal_volume_current iv "+
                " ON "+
                "    sp.objid = iv.storagePoolId "+
                " AND "+
                "     sp.includeInDwhCapacity = 1 "+
                " JOIN "+
                "    sanscreen.qtree_current qt "+
                " ON "+
                "    iv.objid = qt.internalVolumeId ",
                "qt.objid"),

        /**
         * Data collector names come from the qtree's originator records, limited to rows with the
         * fixed endtime, and are then resolved to the acquisition data source. Several originators
         * give several rows, which is why datasources.name is a list field.
         */
        DATASOURCE("datasource", " SELECT "+
                "    q.objid , "+
                "    ds.name "+
                "FROM "+
                "    sanscreen.qtree_originator q "+
                "JOIN "+
                "    acquisition.originator o "+
                "ON "+
                "    q.originid = o.id AND q.endtime = 5000000000000 "+
                "JOIN "+
                "     acquisition.ds  ds "+
                "ON "+
                "     ds.id = o.ds_id", "q.objid"),
                
        /**
         * The only constant built with the four-argument constructor. Both its full and
         * incremental SQL are generated from the relation table and the qtreeid column rather than
         * written inline. Its name, id and priority fields are all lists.
         */
        APPLICATIONS("application",
        								ApplicationRelationSqlHelper.createApplicationSqlQuery(APPLICATION_TABLE_NAME, APPLICATION_SOURCE_OBJECT_ID),
        								ApplicationRelationSqlHelper.createApplicationIncrementalSqlQuery(APPLICATION_TABLE_NAME, APPLICATION_SOURCE_OBJECT_ID),

        								APPLICATION_SOURCE_OBJECT_ID);
        
/**
 * Set once by whichever constructor builds the constant, and returned unchanged by
 * getQueryProperties.
 */
private DbQueryProperties queryProperties;

        /**
         * Used by every constant except APPLICATIONS, which also supplies incremental SQL.
         */
        Query(String name, String sqlQuery,String idColName) {
            queryProperties = new DbQueryProperties(name, sqlQuery, idColName);
        }

        /**
         * Takes the incremental SQL as the third argument, before the id column name.
         */
        Query(String name, String sqlQuery, String incrementalQuery, String idColName) {
            queryProperties = new DbQueryProperties(name, sqlQuery, incrementalQuery, idColName);
        }

        /**
         * Lets the base class read each constant's query settings through QueryPropertiesSupplier.
         */
        @Override
        public DbQueryProperties getQueryProperties() {
            return queryProperties;
        }
    }

    /**
     * The three quota capacity fields keep the MIB values from CONFIG. They are not groupable, sum
     * when grouped, are marked advanced, and carry a time series column equal to their field name.
     * Only quotaCapacity.used is indexed under a different name, quotaCapacity.used.value. The
     * source replica fields read the SOURCE_REPLICA rows, which are keyed by target qtree, and
     * they disallow monitoring.
     */
    @Override
    public Collection<SearchMetaData> generateSearchMetaData() {
        // Performance entries are numbered by setMetricIdx from 0 to 4 in declaration order. The
        // capacity and file-count metrics set LAST, LAST, SUM aggregations and report GIB, unlike
        // the MIB of the inventory quota fields. IOPS sets no aggregations.
        return Arrays.asList(
                // Inventory search meta data
                createInventorySearchMetaData(NAME_INDEXED_FIELD_ATTR, "Name", Type.TEXT, Query.CONFIG,
                		NAME_INDEXED_FIELD_ATTR).setGlobalSearch(),

                createInventorySearchMetaData("simpleName", "Simple Name", Type.TEXT, Query.CONFIG,
                        "simpleName").setGlobalSearch(),

                createInventorySearchMetaData(TYPE_INDEXED_FIELD_ATTR, "Type", QtreeType.class, QtreeTypeConverter.INSTANCE, Query.CONFIG,
                		TYPE_INDEXED_FIELD_ATTR),

                createInventorySearchMetaData("securityStyle", "Security Style", QtreeSecurityStyle.class, QtreeSecurityStyleConverter.INSTANCE, Query.CONFIG,
                        "securityStyle"),

                createInventorySearchMetaData("statusText", "Status", Type.KEYWORD, Query.CONFIG,
                        "status"),

                createInventorySearchMetaData("isOplocksEnabled", "Oplocks Enabled", Type.BOOLEAN, Query.CONFIG,
                        "opslockEnabled"),

                createInventorySearchMetaData("quotaCapacity.hardLimit", "Quota Capacity - Hard Limit", Type.DOUBLE, Unit.MIB, Query.CONFIG,
                        "quotaHardCapacityLimitMB")
                        .setGroupable(false).setGroupByAggregateType(AggregateType.SUM).setAdvanced().setTimeSeriesColumnName("quotaCapacity.hardLimit"),

                createInventorySearchMetaData("quotaCapacity.softLimit", "Quota Capacity - Soft Limit", Type.DOUBLE, Unit.MIB, Query.CONFIG,
                        "quotaSoftCapacityLimitMB")
                        .setGroupable(false).setGroupByAggregateType(AggregateType.SUM).setAdvanced().setTimeSeriesColumnName("quotaCapacity.softLimit"),

                createInventorySearchMetaData("quotaCapacity.used", "Quota Used Capacity", Type.DOUBLE, Unit.MIB, Query.CONFIG,
                        "quotaCapacityUsedMB").setIndexedFieldName("quotaCapacity.used.value")
                        .setGroupable(false).setGroupByAggregateType(AggregateType.SUM).setAdvanced().setTimeSeriesColumnName("quotaCapacity.used"),

                createInventorySearchMetaData("internalVolume.name", "Internal Volume", Type.TEXT, Query.CONFIG,
                        "internalVolumeName"),

                createInventorySearchMetaData("internalVolume.id", "Internal Volume Id", Type.TEXT, Query.CONFIG,
                        "internalVolumeId"),

                createInventorySearchMetaData("internalVolume.virtualStorage", "vFiler", Type.TEXT, Query.CONFIG,
                        "virtualStorage"),

                createInventorySearchMetaData(STORAGE_NAME_INDEXED_FIELD_ATTR, "Storage", Type.TEXT, Query.CONFIG,
                		"storageName"),

                createInventorySearchMetaData("shares.name", "Shares", Type.TEXT, Query.SHARES,
                        "sh.name").setIsList(),

                createInventorySearchMetaData("sourceReplica.mode", "Source Replica Mode", Type.KEYWORD, Query.SOURCE_REPLICA,
                        "replica.mode").setMonitoringAllowed(false),

                createInventorySearchMetaData("sourceReplica.technology", "Source Replica Technology", Type.KEYWORD, Query.SOURCE_REPLICA,
                        "replica.technology").setMonitoringAllowed(false),

                createInventorySearchMetaData("sourceReplica.qtree.name", "Source Replica", Type.TEXT, Query.SOURCE_REPLICA,
                        "qtree.name").setMonitoringAllowed(false),

                createInventorySearchMetaData("internalVolume.storagePool.name", "Storage Pool", Type.TEXT, Query.STORAGE_POOL,
                        "sp.name"),
                
                createInventorySearchMetaData("datasources.name", "Data Collector", Type.TEXT, Query.DATASOURCE,
                					"ds.name").
                					setIsList(),

                createInventorySearchMetaData("storageVirtualMachine.id", "Storage Virtual Machine Id", Type.LONG,
                	Query.STORAGE_VIRTUAL_MACHINE, "svmId", true),
                
                 createInventorySearchMetaData("storageVirtualMachine.name", "Storage Virtual Machine", Type.TEXT,
                		Query.STORAGE_VIRTUAL_MACHINE, "svmName"),
                
                 createInventorySearchMetaData("applications.name", "Application", Type.TEXT,
                		 Query.APPLICATIONS, "name").setIsList(),
                
                 createInventorySearchMetaData("applications.id", "Application Id", Type.LONG,
                		 Query.APPLICATIONS, "id", true).setIsList(),
                
                 createInventorySearchMetaData("applications.priority", "Application Priority", Type.KEYWORD,
                		 Query.APPLICATIONS, "priority").setIsList(),
                 
                // Performance search meta data
                createPerformanceSearchMetaData("performance.iops.total", "IOPS - Total", Type.DOUBLE, Unit.IOS)
                        .setMetricIdx(0),
                createPerformanceSearchMetaData("performance.capacity.quotaHardLimit", "Capacity - Quota Hard Limit", Type.DOUBLE, Unit.GIB)
                        .setAggregations(AggregateType.LAST, AggregateType.LAST, AggregateType.SUM)
                        .setMetricIdx(1),
                createPerformanceSearchMetaData("performance.capacity.quotaSoftLimit", "Capacity - Quota Soft Limit", Type.DOUBLE, Unit.GIB)
                        .setAggregations(AggregateType.LAST, AggregateType.LAST, AggregateType.SUM)
                        .setMetricIdx(2),
                createPerformanceSearchMetaData("performance.capacity.used", "Capacity - Used", Type.DOUBLE, Unit.GIB)
                        .setAggregations(AggregateType.LAST, AggregateType.LAST, AggregateType.SUM)
                        .setMetricIdx(3),
                createPerformanceSearchMetaData("performance.fileCount.total", "File Count - Total", Type.LONG, Unit.NONE)
                        .setAggregations(AggregateType.LAST, AggregateType.LAST, AggregateType.SUM)
                        .setMetricIdx(4));
    }
}
