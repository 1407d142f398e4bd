/*
 * Declares the search fields of a quota and the single SQL query that feeds them. The constructor
 * registers the object type and every Query constant with SearchObjectMetaDataGenerator. CONFIG is
 * the only constant, so every field below reads a column of its result, keyed by id.
 * generateSearchMetaData maps each field name, label and type onto a CONFIG column.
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
import com.soltevo.oci.metadata.interfaces.data.enums.QuotaType;
import com.soltevo.oci.metadata.interfaces.data.enums.QuotaTypeConverter;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;

/**
 * @see SearchObjectMetaDataGenerator
 */
public class QuotaSearchMetaDataGenerator extends SearchObjectMetaDataGenerator {

    /**
     * Indexed field name for Quota name search.
     */
    public static final String NAME_INDEXED_FIELD_ATTR = "name";

    /**
     * Indexed field name for Quota type search.
     */
    public static final String TYPE_INDEXED_FIELD_ATTR = "type";

    /**
     * EnumSet.allOf registers CONFIG, and any constant added later, without a change here.
     */
    public QuotaSearchMetaDataGenerator() {
        super(MetaDataObjectType.QUOTA, EnumSet.allOf(Query.class));
    }

    /**
     * Each constant stores a DbQueryProperties built from a query name, SQL text and the id
     * column, in the same shape as the qtree and risk query enums.
     */
    private enum Query implements QueryPropertiesSupplier {
        /**
         * Negative limits, thresholds and usage turn into NULL, so hardFileLimit -1 becomes NULL
         * while 0 stays 0. For the ratio, usedCapacityMB 250 with thresholdMB 1000 gives
         * ROUND(25.0, 2) = 25.00. A threshold of 0, or a NULL usage that IFNULL turns into -1,
         * gives NULL. name and simpleName both carry quotaId. Inner joins drop any quota that has
         * no capacity row, internal volume or qtree row.
         */
        CONFIG("config", " SELECT "+
                "     qt.objid AS id, "+
                "     qt.quotaId AS name, "+
                "     qt.quotaId AS simpleName, "+
                "     qt.type as type, "+
                "     qt.userOrGroupTarget, "+
                "     IF(qt.hardFileLimit < 0, NULL, qt.hardFileLimit) AS hardFileLimit, "+
                "     IF(qt.softFileLimit < 0, NULL, qt.softFileLimit) AS softFileLimit, "+
                "     qt.qtreeId AS qtreeId, "+
                "     qt.internalVolumeId AS internalVolumeId, "+
                " "+
                "     IF(qt.hardCapacityLimitMB >= 0, qt.hardCapacityLimitMB, NULL) AS hardCapacityLimitMB, "+
                "     IF(qt.softCapacityLimitMB >= 0, qt.softCapacityLimitMB, NULL) AS softCapacityLimitMB, "+
                "     IF(qt.thresholdMB >= 0, qt.thresholdMB, NULL) AS thresholdMB, "+
                "     IF(qtc.usedFiles >= 0, qtc.usedFiles, NULL) AS usedFiles, "+
                "     IF(qtc.usedCapacityMB >= 0, qtc.usedCapacityMB, NULL) AS usedCapacityMB, "+
                // Ratio is only computed when the used capacity is known and the threshold is positive.
                "     IF(IFNULL(qtc.usedCapacityMB, -1) >= 0 AND qt.thresholdMB > 0, ROUND(qtc.usedCapacityMB/qt.thresholdMB * 100, 2), NULL) AS usedCapacityRatio, "+
                " "+
                "     iv.name AS internalVolumeName, "+
                "     qtree.identifier AS qtreeName "+
                "FROM "+
                "    sanscreen.quota_current qt "+
                "JOIN "+
                "    sanscreen.quota_capacity_current_da qtc "+
                "ON "+
                "    qt.objid = qtc.objid "+
                "JOIN "+
                "    sanscreen.internal_volume_current iv "+
                "ON "+
                "    qt.internalVolumeId = iv.objid "+
                "JOIN "+
                "    sanscreen.qtree_current qtree "+
                "ON "+
                "    qt.qtreeId = qtree.objid", "id");



        /**
         * Assigned once in the constructor and returned by getQueryProperties.
         */
        private DbQueryProperties queryProperties;

        /**
         * Full query without incremental SQL; CONFIG is built this way.
         */
        Query(String name, String sqlQuery, String idColName) {
            queryProperties = new DbQueryProperties(name, sqlQuery, idColName);
        }

        /**
         * Accepts incremental SQL as the third argument; no constant in this enum passes one.
         */
        Query(String name, String sqlQuery, String incrementalQuery, String idColName) {
            queryProperties = new DbQueryProperties(name, sqlQuery, incrementalQuery, idColName);
        }

        /**
         * Exposes the stored properties to the base class through QueryPropertiesSupplier.
         */
        @Override
        public DbQueryProperties getQueryProperties() {
            return queryProperties;
        }
    }

    /**
     * File counts, limits, thresholds and capacities are DOUBLE, not groupable, and sum when
     * grouped; the capacities keep the MIB unit of their MB columns. The ratio is averaged
     * instead, because adding the ratios of two quotas at 25 and 50 percent gives 75, which is
     * neither quota's usage. name, simpleName and qtree.name are in global search, and the two id
     * fields pass the extra true flag.
     */
    @Override
    public Collection<SearchMetaData> generateSearchMetaData() {
        // Entries appear in argument order in the fixed-size list that Arrays.asList returns.
        return Arrays.asList(
                // Inventory search meta data
                createInventorySearchMetaData(NAME_INDEXED_FIELD_ATTR, "Name", Type.TEXT, Query.CONFIG,
                        NAME_INDEXED_FIELD_ATTR).setGlobalSearch(),

                createInventorySearchMetaData("simpleName", "Simple Name", Type.TEXT, Query.CONFIG,
                        "simpleName").setGlobalSearch(),

                createInventorySearchMetaData(TYPE_INDEXED_FIELD_ATTR, "Type", QuotaType.class, QuotaTypeConverter.INSTANCE,
                        Query.CONFIG, TYPE_INDEXED_FIELD_ATTR),

                createInventorySearchMetaData("userOrGroupTarget", "User/Group", Type.TEXT, Query.CONFIG,
                        "userOrGroupTarget"),

                createInventorySearchMetaData("hardFileLimit", "File Hard Limit", Type.DOUBLE, Query.CONFIG,
                        "hardFileLimit").setGroupByAggregateType(AggregateType.SUM).setGroupable(false),

                createInventorySearchMetaData("softFileLimit", "File Soft Limit", Type.DOUBLE, Query.CONFIG,
                        "softFileLimit").setGroupByAggregateType(AggregateType.SUM).setGroupable(false),

                createInventorySearchMetaData("internalVolume.id", "Internal Volume Id", Type.LONG, Query.CONFIG,
                        "internalVolumeId", true),

                createInventorySearchMetaData("qtree.id", "Qtree Id", Type.LONG, Query.CONFIG,
                        "qtreeId", true),

                createInventorySearchMetaData("qtree.name", "Qtree", Type.TEXT, Query.CONFIG,
                        "qtreeName").setGlobalSearch(),

                createInventorySearchMetaData("internalVolume.name", "Internal Volume", Type.TEXT, Query.CONFIG,
                        "internalVolumeName"),

                createInventorySearchMetaData("usedFiles", "File Count", Type.DOUBLE, Query.CONFIG,
                        "usedFiles").setGroupByAggregateType(AggregateType.SUM).setGroupable(false),

                createInventorySearchMetaData("capacity.hardLimit", "Quota Capacity - Hard Limit", Type.DOUBLE, Unit.MIB, Query.CONFIG,
                        "hardCapacityLimitMB").setGroupByAggregateType(AggregateType.SUM).setGroupable(false),

                createInventorySearchMetaData("capacity.softLimit", "Quota Capacity - Soft Limit", Type.DOUBLE, Unit.MIB, Query.CONFIG,
                        "softCapacityLimitMB").setGroupByAggregateType(AggregateType.SUM).setGroupable(false),

                createInventorySearchMetaData("capacity.threshold", "Capacity Threshold", Type.DOUBLE, Unit.MIB, Query.CONFIG,
                        "thresholdMB").setGroupByAggregateType(AggregateType.SUM).setGroupable(false),

                createInventorySearchMetaData("capacity.used", "Used Capacity", Type.DOUBLE, Unit.MIB, Query.CONFIG,
                        "usedCapacityMB").setGroupByAggregateType(AggregateType.SUM).setGroupable(false),

                createInventorySearchMetaData("capacity.usedRatio", "Used Capacity Ratio", Type.DOUBLE, Unit.PERCENTAGE, Query.CONFIG,
                        "usedCapacityRatio").setGroupByAggregateType(AggregateType.AVG).setGroupable(false));
    }
}
