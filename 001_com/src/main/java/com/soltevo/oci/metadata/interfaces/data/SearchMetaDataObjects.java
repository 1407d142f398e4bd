/*
 * Builds a fixed registry of search metadata and query definitions when the class loads, and
 * answers lookups by object type. The static initializer creates one list of per-type generators
 * and passes it to several builders. One builder flattens all search metadata into an immutable
 * list. One fills a table keyed by object type and query name. Two fill multimaps of EJB and REST
 * query properties keyed by object type. The public getters only read these structures, and main
 * prints the "performance." field names grouped by object type.
 */
package com.soltevo.oci.metadata.interfaces.data;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multimap;
import com.google.common.collect.Table;
import com.soltevo.oci.core.interfaces.MetaDataObjectType;
import com.soltevo.oci.metadata.interfaces.data.generator.ApplicationSearchMetaDataGenerator;
import com.soltevo.oci.metadata.interfaces.data.generator.DataStoreSearchMetaDataGenerator;
import com.soltevo.oci.metadata.interfaces.data.generator.DiskSearchMetaDataGenerator;
import com.soltevo.oci.metadata.interfaces.data.generator.FabricSearchMetaDataGenerator;
import com.soltevo.oci.metadata.interfaces.data.generator.GenericDeviceSearchMetaDataGenerator;
import com.soltevo.oci.metadata.interfaces.data.generator.HostSearchMetaDataGenerator;
import com.soltevo.oci.metadata.interfaces.data.generator.InternalVolumeSearchMetaDataGenerator;
import com.soltevo.oci.metadata.interfaces.data.generator.IscsiNetworkPortalSearchMetaDataGenerator;
import com.soltevo.oci.metadata.interfaces.data.generator.IscsiSessionSearchMetaDataGenerator;
import com.soltevo.oci.metadata.interfaces.data.generator.NasPerfPathSearchMetaDataGenerator;
import com.soltevo.oci.metadata.interfaces.data.generator.PathSearchMetaDataGenerator;
import com.soltevo.oci.metadata.interfaces.data.generator.PortSearchMetaDataGenerator;
import com.soltevo.oci.metadata.interfaces.data.generator.QtreeSearchMetaDataGenerator;
import com.soltevo.oci.metadata.interfaces.data.generator.QuotaSearchMetaDataGenerator;
import com.soltevo.oci.metadata.interfaces.data.generator.RiskSearchMetaDataGenerator;
import com.soltevo.oci.metadata.interfaces.data.generator.ShareSearchMetaDataGenerator;
import com.soltevo.oci.metadata.interfaces.data.generator.StorageNodeSearchMetadataGenerator;
import com.soltevo.oci.metadata.interfaces.data.generator.StoragePoolSearchMetaDataGenerator;
import com.soltevo.oci.metadata.interfaces.data.generator.StorageSearchMetaDataGenerator;
import com.soltevo.oci.metadata.interfaces.data.generator.StorageVirtualMachineSearchMetadataGenerator;
import com.soltevo.oci.metadata.interfaces.data.generator.SwitchSearchMetaDataGenerator;
import com.soltevo.oci.metadata.interfaces.data.generator.TapeSearchMetaDataGenerator;
import com.soltevo.oci.metadata.interfaces.data.generator.ViolationSearchMetaDataGenerator;
import com.soltevo.oci.metadata.interfaces.data.generator.VirtualMachineDiskSearchMetaDataGenerator;
import com.soltevo.oci.metadata.interfaces.data.generator.VirtualMachineSearchMetaDataGenerator;
import com.soltevo.oci.metadata.interfaces.data.generator.VolumeSearchMetaDataGenerator;
import com.soltevo.oci.metadata.interfaces.data.generator.ZoneMemberSearchMetaDataGenerator;
import com.soltevo.oci.metadata.interfaces.data.generator.ZoneSearchMetaDataGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Provides REST API metadata.
 */
public class SearchMetaDataObjects {

    /**
     * Token inside ANNOTATION_SQL where the source table name goes; nothing in this class replaces
     * it, so the SQL can only run after the token is swapped for a real table name.
     */
    public static final String TABLE_NAME_PARAM_KEY = "%tableName%";
    /**
     * Joins each row of the named table to its annotation value and annotation type, and returns
     * the object id, type name, type and value; the single ? parameter filters on the row's
     * objectType column.
     */
    public static final String ANNOTATION_SQL =
            "SELECT a.tableObjId AS objid, t.name AS name, t.type AS type, v.value AS value " +
            " FROM " +
            " " + TABLE_NAME_PARAM_KEY + " a " +
            "  JOIN sanscreen.annotation_value v " +
            "    ON a.annotationValueId = v.objid " +
            "  JOIN sanscreen.annotation_type t " +
            "    ON a.annotationTypeId = t.objid " +
            "    WHERE a.objectType = ?";
    // Not concerned about thread-safety as never change once static ctor completes
    //rows are metaDataObjectType's, columns are names of queries
    //table[someMetaDataObjectType][someQueryName] = somePropertiesForRunningThatQuery
    private static final Table<MetaDataObjectType, String, DbQueryProperties> objectTypeToQueryNameToQueryTable;
    /**
     * ArrayListMultimap keeps insertion order and duplicate entries per object type, unlike the
     * query table, which keeps only one entry per query name.
     */
    private static final Multimap<MetaDataObjectType, EJBQueryProperties> objectTypeToEJBQueryMap;
    /**
     * Built the same way as the EJB map, from each generator's REST query properties.
     */
    private static final Multimap<MetaDataObjectType, RESTQueryProperties> objectTypeToRESTQueryMap;
    /**
     * All generators' search metadata in generator order, wrapped as an immutable list.
     */
    private static final Collection<SearchMetaData> searchMetaDatas;

    static {

        // The order of this list sets the order of searchMetaDatas. main starts a new group
        // whenever consecutive entries differ in object type, so a type returned by two
        // non-adjacent generators would print as two groups.
        List<SearchObjectMetaDataGenerator> searchObjectMetaDataGenerators = Arrays.asList(
                new StorageSearchMetaDataGenerator(),
                new TapeSearchMetaDataGenerator(),
                new FabricSearchMetaDataGenerator(),
                new VolumeSearchMetaDataGenerator(),
                new InternalVolumeSearchMetaDataGenerator(),
                new StorageNodeSearchMetadataGenerator(),
                new StoragePoolSearchMetaDataGenerator(),
                new DiskSearchMetaDataGenerator(),
                new DataStoreSearchMetaDataGenerator(),
                new VirtualMachineSearchMetaDataGenerator(),
                new HostSearchMetaDataGenerator(),
                new VirtualMachineDiskSearchMetaDataGenerator(),
                new SwitchSearchMetaDataGenerator(),
                new PortSearchMetaDataGenerator(),
                new QtreeSearchMetaDataGenerator(),
                new QuotaSearchMetaDataGenerator(),
                new ZoneSearchMetaDataGenerator(),
                new ZoneMemberSearchMetaDataGenerator(),
                new ShareSearchMetaDataGenerator(),
                new ViolationSearchMetaDataGenerator(),
                new ApplicationSearchMetaDataGenerator(),
                new NasPerfPathSearchMetaDataGenerator(),
                new GenericDeviceSearchMetaDataGenerator(),
                new IscsiSessionSearchMetaDataGenerator(),
                new IscsiNetworkPortalSearchMetaDataGenerator(),
                new PathSearchMetaDataGenerator(),
                new StorageVirtualMachineSearchMetadataGenerator(),
                new RiskSearchMetaDataGenerator());
        // The same generator instances feed every builder, so each generator's methods are called
        // once per builder during class initialization.
        searchMetaDatas = generateSearchableMetaData(searchObjectMetaDataGenerators);
        objectTypeToQueryNameToQueryTable = generateQueries(searchObjectMetaDataGenerators);
        objectTypeToEJBQueryMap = generateEJBQueries(searchObjectMetaDataGenerators);
        objectTypeToRESTQueryMap = generateRESTQueries(searchObjectMetaDataGenerators);
    }

    /**
     * Concatenates each generator's search metadata in list order. The 1024 is only the starting
     * capacity, and the list grows past it if needed. ImmutableList.copyOf throws
     * NullPointerException on a null element, which would abort class initialization.
     */
    private static ImmutableList<SearchMetaData> generateSearchableMetaData(List<SearchObjectMetaDataGenerator> searchObjectMetaDataGenerators) {
        Collection<SearchMetaData> searchMetaDatas = new ArrayList<>(1024);
        for (SearchObjectMetaDataGenerator searchObjectMetaDataGenerator : searchObjectMetaDataGenerators) {
            searchMetaDatas.addAll(searchObjectMetaDataGenerator.generateSearchMetaData());
        }
        return ImmutableList.copyOf(searchMetaDatas);
    }

    /**
     * Keys each query by its generator's object type and the query's own name. A later put with
     * the same pair replaces the earlier one: two Host queries both named "x" leave only the
     * second in the table.
     */
    private static Table<MetaDataObjectType, String, DbQueryProperties> generateQueries(List<SearchObjectMetaDataGenerator> searchObjectMetaDataGenerators) {
        Table<MetaDataObjectType, String, DbQueryProperties> table = HashBasedTable.create();
        for (SearchObjectMetaDataGenerator searchObjectMetaDataGenerator : searchObjectMetaDataGenerators) {
            for (DbQueryProperties queryProperties : searchObjectMetaDataGenerator.getQueryProperties()) {
                table.put(searchObjectMetaDataGenerator.getObjectType(), queryProperties.getName(), queryProperties);
            }
        }
        return table;
    }

    /**
     * Groups every EJB query property under its generator's object type, keeping list order and
     * any duplicates.
     */
    private static Multimap<MetaDataObjectType, EJBQueryProperties> generateEJBQueries(List<SearchObjectMetaDataGenerator> searchObjectMetaDataGenerators) {
        Multimap<MetaDataObjectType, EJBQueryProperties> multimap = ArrayListMultimap.create();
        for (SearchObjectMetaDataGenerator searchObjectMetaDataGenerator : searchObjectMetaDataGenerators) {
            for (EJBQueryProperties queryProperties : searchObjectMetaDataGenerator.getEJBQueryProperties()) {
                multimap.put(searchObjectMetaDataGenerator.getObjectType(), queryProperties);
            }
        }
        return multimap;
    }

    private static Multimap<MetaDataObjectType, RESTQueryProperties> generateRESTQueries(List<SearchObjectMetaDataGenerator> searchObjectMetaDataGenerators) {
        Multimap<MetaDataObjectType, RESTQueryProperties> multimap = ArrayListMultimap.create();
        for (SearchObjectMetaDataGenerator searchObjectMetaDataGenerator : searchObjectMetaDataGenerators) {
            for (RESTQueryProperties queryProperties : searchObjectMetaDataGenerator.getRESTQueryProperties()) {
                multimap.put(searchObjectMetaDataGenerator.getObjectType(), queryProperties);
            }
        }
        return multimap;
    }


    /**
     * Same grouping for local query properties, keeping order and duplicates per object type.
     */
    private static Multimap<MetaDataObjectType, LocalQueryProperties> generateLocalQueries(List<SearchObjectMetaDataGenerator> searchObjectMetaDataGenerators) {
        Multimap<MetaDataObjectType, LocalQueryProperties> multimap = ArrayListMultimap.create();
        for (SearchObjectMetaDataGenerator searchObjectMetaDataGenerator : searchObjectMetaDataGenerators) {
            for (LocalQueryProperties queryProperties : searchObjectMetaDataGenerator.getLocalQueryProperties()) {
                multimap.put(searchObjectMetaDataGenerator.getObjectType(), queryProperties);
            }
        }
        return multimap;
    }

    /**
     * row() returns an empty map for a type with no queries, so the result is an empty collection,
     * not null. HashBasedTable gives no ordering guarantee for these values.
     */
    public static Collection<DbQueryProperties> getQueriesForObjectType(MetaDataObjectType metaDataObjectType) {
        return objectTypeToQueryNameToQueryTable.row(metaDataObjectType).values();
    }

    /**
     * ArrayListMultimap.get returns an empty collection for an absent key, never null.
     */
    public static Collection<EJBQueryProperties> getEJBQueriesForObjectType(MetaDataObjectType metaDataObjectType) {
        return objectTypeToEJBQueryMap.get(metaDataObjectType);
    }

    public static Collection<RESTQueryProperties> getRESTQueriesForObjectType(MetaDataObjectType metaDataObjectType) {
        return objectTypeToRESTQueryMap.get(metaDataObjectType);
    }

    /**
     * Returns the immutable list built at class load, so callers cannot add or remove entries.
     */
    public static Collection<SearchMetaData> getSearchMetaData() {
        return searchMetaDatas;
    }

    /**
     * Returns null when the object type has no row or the row has no query with that name.
     */
    public static DbQueryProperties getQueries(MetaDataObjectType metaDataObjectType, String queryName) {
        return objectTypeToQueryNameToQueryTable.row(metaDataObjectType).get(queryName);
    }

    /**
     * Writes Java-like source lines to standard output. For a type whose fields are "name" and
     * "performance.iops", it prints a metrics.put header, then the line "performance.iops", then
     * "});". The header is printed even when a type has no performance fields.
     */
    public static void main(String[] args) {
        MetaDataObjectType last = null;
        for (SearchMetaData smd : searchMetaDatas) {
            // Types are compared by reference with !=, so a new group starts only when the object
            // reference changes between consecutive entries.
            if (last != smd.getObjectType()) {
                // Closes the previous group before opening the next; skipped for the very first
                // entry.
                if (last != null) {
                    System.out.println("});");
                }

                last = smd.getObjectType();
                // The key is the lowercased value of getMetadataObjectType for the current type.
                System.out.println("    metrics.put(\"" + last.getMetadataObjectType().toLowerCase() + "\", new String[] {");
            }
            String field = smd.getName();
            // Only fields whose name has the "performance." prefix are printed; other fields are
            // skipped silently.
            if (field.startsWith("performance.")) {
                System.out.println("        \"" + field + "\",");
            }
        }
        // Closes the last open group; when the list is empty, last stays null and nothing is
        // printed.
        if (last != null) {
            System.out.println("});");
        }
    }
}
