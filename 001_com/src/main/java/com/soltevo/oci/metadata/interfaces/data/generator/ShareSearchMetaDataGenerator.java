/*
 * Declares the search fields for shares. Each field pairs a key, a display label and a value type
 * with one of the nested SQL queries and the result column that supplies its value. The
 * constructor registers every Query constant with the base class through EnumSet.allOf, and
 * generateSearchMetaData refers back to those same constants. CONFIG yields one row per share. The
 * initiator, data source and application queries can yield several rows per share, and the fields
 * they feed are flagged with setIsList.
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

public class ShareSearchMetaDataGenerator extends SearchObjectMetaDataGenerator {
	
	/**
	 * Table name and id column handed to ApplicationRelationSqlHelper, which builds both the full
	 * and the incremental application queries from them.
	 */
	private static final String APPLICATION_TABLE_NAME = "sanscreen.application_to_share_current";
	private static final String SOURCE_OBJECT_ID = "shareid";
	public ShareSearchMetaDataGenerator() {
        // EnumSet.allOf registers every constant, so a query added to the enum is picked up here
        // without further changes.
        super(MetaDataObjectType.SHARE, EnumSet.allOf(Query.class));
    }
	
	/**
	 * Each constant builds its DbQueryProperties once, when the enum initializes. The first
	 * argument is the query name, and the last is the result column that identifies the share on
	 * each row.
	 */
	private enum Query implements QueryPropertiesSupplier {
        /**
         * Walks from share to file share, qtree, internal volume, storage pool and device using
         * inner joins only. A share missing any link in that chain produces no row. Device rows
         * are limited to originid -1 and the fixed endtime value shown. The pool name is returned
         * only when includeInDwhCapacity is 1, so spName is NULL for any other pool. Example: a
         * share on a pool with includeInDwhCapacity 0 still gets a row, but its spName is NULL.
         */
        CONFIG(
                "config",
                "SELECT " +
                "  s.objid AS id, " +
                " s.name AS name, " +
                "  s.protocol AS protocol, " +
                "  s.description AS description, " +
                "  q.identifier AS qtreeName, " +
                " iv.name AS ivName, " +
                " iv.virtualStorage AS vFiler, " +
                "  IF(sp.includeInDwhCapacity = 1, sp.name, NULL) AS spName," +
                "  d.alias AS storageName" +
                " FROM " +
                " sanscreen.share_current s " +
                "  JOIN sanscreen.file_share_current f " +
                "    ON s.fileShareId = f.objid " +
                "  JOIN sanscreen.qtree_current q " +
                "    ON f.qtreeId = q.objid " +
                "  JOIN sanscreen.internal_volume_current iv " +
                "    ON q.internalVolumeId = iv.objid " +
                "  JOIN sanscreen.storage_pool_current sp " +
                "    ON iv.storagePoolId = sp.objid " +
                "  JOIN sanscreen.device d " +
                "    ON sp.storageId = d.objid " +
                "    AND d.originid = - 1 " +
                "    AND d.endtime = 5000000000000",
                "id"),      
        /**
         * Produces one row per initiator entry of a share, carrying its initiator and permission.
         * A share with no initiator entries produces no row.
         */
        SHAREINITIATOR(
                "shareinitiator",
                "SELECT " +
                "  s.objid AS shareId, " +
                " si.initiator AS initiator, " +
                "  si.permission AS permission " +
                "FROM " +
                " sanscreen.share_current s " +
                "  JOIN sanscreen.share_initiator_current si " +
                "    ON s.objid = si.shareId",
                "shareId"),
        /**
         * Resolves the data collector name through share_originator and acquisition.originator.
         * Only share_originator rows carrying the fixed endtime value are joined.
         */
        DATASOURCE(
                "datasource",
                "SELECT " +
                 "  s.objid AS shareId, " +
                 " d.name AS datasourceName " +
                 "FROM " +
                 " sanscreen.share_originator s " +
                 "  JOIN acquisition.originator o " +
                 "    ON s.originid = o.id " +
                 "    AND s.endtime = 5000000000000 " +
                 "  JOIN acquisition.ds d " +
                 "    ON o.ds_id = d.id",
                 "shareId"),
                 
        /**
         * Reaches the storage virtual machine through the internal volume that the share's qtree
         * sits on. A share therefore gets one row for each SVM mapped to that volume, and none if
         * no mapping exists.
         */
        STORAGE_VIRTUAL_MACHINE(
                 "storageVirtualMachine",
                 "SELECT s.objid as shareId, svm.objid as svmId, svm.name as svmName " +   
                 "   FROM sanscreen.storage_virtual_machine_current svm " +                                            
                 "   JOIN sanscreen.storage_virtual_machine_to_internal_volume_current svm2iv " +
                 "        ON svm2iv.storageVirtualMachineId = svm.objId " +
                 "    JOIN sanscreen.qtree_current qt " +
                 "       ON svm2iv.internalVolumeId = qt.internalVolumeId " +
                 "   JOIN sanscreen.file_share_current f " +
                 "       ON f.qtreeId = qt.objid " +
                 "   JOIN sanscreen.share_current s " +
                 "       ON s.fileShareId = f.objid " +
                 " ",
                 "shareId"),
        
        /**
         * Uses the four-argument constructor, so this query also carries an incremental variant.
         * Both SQL strings come from ApplicationRelationSqlHelper, built from the table and id
         * column constants above.
         */
        APPLICATIONS("application", 
         		ApplicationRelationSqlHelper.createApplicationSqlQuery(APPLICATION_TABLE_NAME, SOURCE_OBJECT_ID),
         		ApplicationRelationSqlHelper.createApplicationIncrementalSqlQuery(APPLICATION_TABLE_NAME, SOURCE_OBJECT_ID),
         		"shareid");

        private DbQueryProperties queryProperties;

        /**
         * Builds properties without an incremental query.
         */
        Query(String name, String sqlQuery, String idColName) {
            this.queryProperties = new DbQueryProperties(name, sqlQuery, idColName);
        }
        
        /**
         * Builds properties that also carry an incremental query. Only APPLICATIONS uses this
         * constructor.
         */
        Query(String name, String sqlQuery, String incrementalQuery, String idColName) {
        	this.queryProperties = new DbQueryProperties(name, sqlQuery, incrementalQuery, idColName);
        }
        
        @Override
        public DbQueryProperties getQueryProperties() {
            return queryProperties;
        }
    }
	
	
	/**
	 * The last string of each entry must match a column alias produced by the chosen query. For
	 * example, "qtreeName" matches q.identifier AS qtreeName in CONFIG, and "name" and "priority"
	 * must match the columns of the helper-built application query. Renaming an alias in the SQL
	 * means renaming it here too.
	 */
	@Override
	public Collection<SearchMetaData> generateSearchMetaData() {
		return Arrays.asList(
                // Inventory Meta data
                createInventorySearchMetaData("name", "Name", Type.TEXT, Query.CONFIG, "name")
                        .setGlobalSearch(),
                createInventorySearchMetaData("protocol", "Protocol", Type.KEYWORD, Query.CONFIG, "protocol"),
                createInventorySearchMetaData("description", "Description", Type.TEXT, Query.CONFIG, "description"),
                createInventorySearchMetaData("qtree.name", "Qtree", Type.TEXT, Query.CONFIG, "qtreeName"),
                createInventorySearchMetaData("internalVolume.name", "Internal Volume", Type.TEXT, Query.CONFIG, "ivName"),
                createInventorySearchMetaData("internalVolume.virtualStorage", "vFiler", Type.KEYWORD, Query.CONFIG, "vFiler"),
                createInventorySearchMetaData("storagePool.name", "Storage Pool", Type.TEXT, Query.CONFIG, "spName"),
                createInventorySearchMetaData("storage.name", "Storage", Type.TEXT, Query.CONFIG, "storageName"),
                createInventorySearchMetaData("initiators.initiator", "Initiators", Type.KEYWORD, Query.SHAREINITIATOR, "initiator")
                        .setIsList(),
                createInventorySearchMetaData("initiators.permission", "Permission", Type.TEXT, Query.SHAREINITIATOR, "permission")
                        .setIsList(),
                createInventorySearchMetaData("datasources.name", "Data Collector", Type.TEXT, Query.DATASOURCE, "datasourceName")
                        .setIsList(),
                createInventorySearchMetaData("storageVirtualMachine.id", "Storage Virtual Machine Id", Type.LONG, Query.STORAGE_VIRTUAL_MACHINE, "svmId",true),
                createInventorySearchMetaData("storageVirtualMachine.name", "Storage Virtual Machine", Type.TEXT, Query.STORAGE_VIRTUAL_MACHINE, "svmName"),
                createInventorySearchMetaData("applications.name", "Application", Type.TEXT, Query.APPLICATIONS, "name").setIsList(),
                createInventorySearchMetaData("applications.priority", "Application Priority", Type.KEYWORD, Query.APPLICATIONS, "priority").setIsList()
        );
	}	
	
	

}
