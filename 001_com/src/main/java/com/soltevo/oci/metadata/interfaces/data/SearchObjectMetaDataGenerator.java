/*
 * Builds search metadata for one object type and registers each item with query properties objects
 * taken from suppliers. Subclasses implement generateSearchMetaData and call the protected factory
 * helpers. Each helper creates a SearchMetaData stamped with this generator's object type and
 * display data. It then registers the item with the current properties of each supplier passed in,
 * skipping any supplier or properties that are null. Every constructor chains down to the
 * six-argument one, which stores the per-flavour supplier sets (database, EJB, REST, local) and
 * the batch query properties. The getters later walk those stored sets and collect each supplier's
 * current properties into immutable lists, while withBatchProperties can swap the batch properties
 * after construction.
 */
package com.soltevo.oci.metadata.interfaces.data;

import com.google.common.collect.ImmutableList;
import com.soltevo.oci.core.interfaces.MetaDataObjectType;
import com.soltevo.oci.metadata.interfaces.BatchProperties;
import com.soltevo.oci.metadata.interfaces.BatchQueryProperties;
import com.soltevo.oci.metadata.interfaces.Unit;
import com.soltevo.oci.metadata.interfaces.data.enums.AggregateType;
import com.soltevo.oci.metadata.interfaces.data.enums.CustomType;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Class used to define meta data used by search. We generate a set of SearchMetaData objects. They include the meta
 * data for the search engine (like the type) and display information. Query properties suppliers are used to
 * generate query properties objects, with which the created meta data is registered.
 *
 */
public abstract class SearchObjectMetaDataGenerator {

    /**
     * Passed as the first argument to every SearchMetaData the helpers create, so all generated
     * metadata belongs to this one type.
     */
    private MetaDataObjectType                                objectType;

    // suppliers of query properties objects
    private Set<? extends QueryPropertiesSupplier>            queryPropertiesSuppliers;
    /**
     * Stored by reference from the designated constructor. The array-taking constructors wrap the
     * array in a TreeSet, so duplicates are dropped by natural ordering and the elements must be
     * mutually comparable, or a ClassCastException is thrown.
     */
    private Set<BatchQueryProperties>                         batchQueryProperties;
    /**
     * Starts as a HashSet copy of batchQueryProperties, made in the designated constructor. It is
     * replaced wholesale by withBatchProperties.
     */
    private Set<BatchProperties>                              batchProperties;

    /**
     * The EJB, REST and local supplier sets are read only by their getters. The factory helpers
     * register against the supplier passed to them as an argument, not against these sets.
     */
    private Set<? extends EJBQueryPropertiesSupplier>         ejbQueryPropertiesSupplier;
    private Set<? extends RESTQueryPropertiesSupplier>        restQueryPropertiesSupplier;
    private Set<? extends LocalQueryPropertiesSupplier>       localQueryPropertiesSupplier;

    /**
     * Database suppliers only; the EJB, REST, local and batch sets all end up empty through the
     * constructor chain.
     */
    public SearchObjectMetaDataGenerator(MetaDataObjectType objectType,
            Set<? extends QueryPropertiesSupplier> queryPropertiesSupplier) {
        this(objectType, queryPropertiesSupplier, Collections.emptySet());
    }

    public SearchObjectMetaDataGenerator(MetaDataObjectType objectType,
            BatchQueryProperties[] batchQueryProperties) {
        // No suppliers at all, so every query-properties getter returns an empty list and only the
        // batch getters yield data.
        this(objectType, Collections.emptySet(), Collections.emptySet(), Collections.emptySet(),
                new TreeSet<>(Arrays.asList(batchQueryProperties)));
    }

    public SearchObjectMetaDataGenerator(MetaDataObjectType objectType,
            BatchQueryProperties[] batchQueryProperties,
            Set<? extends QueryPropertiesSupplier> queryPropertiesSupplier) {
        // Database suppliers plus batch properties; EJB, REST and local stay empty.
        this(objectType, queryPropertiesSupplier, Collections.emptySet(), Collections.emptySet(),
                new TreeSet<>(Arrays.asList(batchQueryProperties)));
    }

    public SearchObjectMetaDataGenerator(MetaDataObjectType objectType,
            BatchQueryProperties[] batchQueryProperties,
            Set<? extends EJBQueryPropertiesSupplier> ejbQueryPropertiesSupplier,
            Set<? extends RESTQueryPropertiesSupplier> restQueryPropertiesSupplier) {
        // EJB and REST suppliers with batch properties; the database and local sets are empty.
        this(objectType, Collections.emptySet(), ejbQueryPropertiesSupplier, restQueryPropertiesSupplier,
                new TreeSet<>(Arrays.asList(batchQueryProperties)));
    }

    public SearchObjectMetaDataGenerator(MetaDataObjectType objectType,
            Set<? extends QueryPropertiesSupplier> queryPropertiesSupplier,
            Set<? extends EJBQueryPropertiesSupplier> ejbQueryPropertiesSupplier) {
        // Adds an empty REST set and continues down the chain.
        this(objectType, queryPropertiesSupplier, ejbQueryPropertiesSupplier, Collections.emptySet());
    }

    public SearchObjectMetaDataGenerator(MetaDataObjectType objectType,
            Set<? extends QueryPropertiesSupplier> queryPropertiesSupplier,
            Set<? extends EJBQueryPropertiesSupplier> ejbQueryPropertiesSupplier,
            Set<? extends RESTQueryPropertiesSupplier> restQueryPropertiesSupplier) {
        // Adds an empty batch set, so batchProperties also starts empty.
        this(objectType, queryPropertiesSupplier, ejbQueryPropertiesSupplier, restQueryPropertiesSupplier,
                Collections.emptySet());
    }

    public SearchObjectMetaDataGenerator(MetaDataObjectType objectType,
            Set<? extends QueryPropertiesSupplier> queryPropertiesSupplier,
            Set<? extends EJBQueryPropertiesSupplier> ejbQueryPropertiesSupplier,
            Set<? extends RESTQueryPropertiesSupplier> restQueryPropertiesSupplier,
            Set<BatchQueryProperties> batchQueryProperties) {
        // Inserts an empty local supplier set in the fifth position before reaching the designated
        // constructor.
        this(objectType, queryPropertiesSupplier, ejbQueryPropertiesSupplier, restQueryPropertiesSupplier,
                Collections.emptySet(), batchQueryProperties);
    }

    /**
     *
     * @param objectType
     *            the type of the object
     * @param queryPropertiesSupplier
     *            suppliers of the database query properties objects
     */
    public SearchObjectMetaDataGenerator(MetaDataObjectType objectType,
            Set<? extends QueryPropertiesSupplier> queryPropertiesSupplier,
            Set<? extends EJBQueryPropertiesSupplier> ejbQueryPropertiesSupplier,
            Set<? extends RESTQueryPropertiesSupplier> restQueryPropertiesSupplier,
            Set<? extends LocalQueryPropertiesSupplier> localQueryPropertiesSupplier,
            Set<BatchQueryProperties> batchQueryProperties) {
        // All sets are kept by reference, not copied, so later changes the caller makes to them
        // show up in the getters. Null sets are not checked here and would fail only when a getter
        // iterates them.
        this.objectType = objectType;
        this.queryPropertiesSuppliers = queryPropertiesSupplier;
        this.ejbQueryPropertiesSupplier = ejbQueryPropertiesSupplier;
        this.restQueryPropertiesSupplier = restQueryPropertiesSupplier;
        this.localQueryPropertiesSupplier = localQueryPropertiesSupplier;
        this.batchQueryProperties = batchQueryProperties;
        // A separate copy, so replacing or changing batchProperties never touches
        // batchQueryProperties. This compiles because BatchQueryProperties is assignable to
        // BatchProperties.
        this.batchProperties = new HashSet<>(batchQueryProperties);
    }

    /**
     * Keeps the caller's set by reference and returns this for chaining. It must be called after
     * construction, and it leaves getBatchQueryProperties unchanged.
     */
    public SearchObjectMetaDataGenerator withBatchProperties(Set<BatchProperties> batchProperties) {
        this.batchProperties = batchProperties;
        return this;
    }

    public MetaDataObjectType getObjectType() {
        return objectType;
    }

    /**
     * @return the list of searchable metadata from the specific implementation
     */
    public abstract Collection<SearchMetaData> generateSearchMetaData();

    /**
     * Asks each supplier for its properties at call time, in the set's iteration order. Guava's
     * ImmutableList.Builder rejects null elements, so a supplier returning null makes this throw a
     * NullPointerException, unlike the register helpers, which skip null.
     */
    public List<DbQueryProperties> getQueryProperties() {
        ImmutableList.Builder<DbQueryProperties> queryPropertiesBuilder = new ImmutableList.Builder<>();
        for (QueryPropertiesSupplier propertiesSupplier : queryPropertiesSuppliers) {
            queryPropertiesBuilder.add(propertiesSupplier.getQueryProperties());
        }

        return queryPropertiesBuilder.build();
    }

    /**
     * Same pattern as getQueryProperties for the EJB suppliers; a null result from any supplier
     * throws.
     */
    public List<EJBQueryProperties> getEJBQueryProperties() {
        ImmutableList.Builder<EJBQueryProperties> queryPropertiesBuilder = new ImmutableList.Builder<>();
        for (EJBQueryPropertiesSupplier propertiesSupplier : ejbQueryPropertiesSupplier) {
            queryPropertiesBuilder.add(propertiesSupplier.getEJBQueryProperties());
        }

        return queryPropertiesBuilder.build();
    }

    /**
     * Same pattern for the REST suppliers.
     */
    public List<RESTQueryProperties> getRESTQueryProperties() {
        ImmutableList.Builder<RESTQueryProperties> queryPropertiesBuilder = new ImmutableList.Builder<>();
        for (RESTQueryPropertiesSupplier propertiesSupplier : restQueryPropertiesSupplier) {
            queryPropertiesBuilder.add(propertiesSupplier.getRESTQueryProperties());
        }

        return queryPropertiesBuilder.build();
    }

    /**
     * Same pattern for the local suppliers.
     */
    public List<LocalQueryProperties> getLocalQueryProperties() {
        ImmutableList.Builder<LocalQueryProperties> queryPropertiesBuilder = new ImmutableList.Builder<>();
        for (LocalQueryPropertiesSupplier propertiesSupplier : localQueryPropertiesSupplier) {
            queryPropertiesBuilder.add(propertiesSupplier.getLocalQueryProperties());
        }

        return queryPropertiesBuilder.build();
    }

    public Set<BatchQueryProperties> getBatchQueryProperties() {
        // A read-only view, not a copy, so later changes to the stored set are still visible
        // through it.
        return Collections.unmodifiableSet(batchQueryProperties);
    }

    public Set<BatchProperties> getBatchProperties() {
        return Collections.unmodifiableSet(batchProperties);
    }

    /**
     * Inventory helpers default to Unit.NONE with both the advanced and the performance flags
     * false, unless an overload takes them as parameters.
     */
    protected SearchMetaData createInventorySearchMetaData(String name, String displayName,
            Type type, QueryPropertiesSupplier queryPropertiesSupplier, String columnName) {
        return createSearchMetaData(name, displayName, type, Unit.NONE, queryPropertiesSupplier, columnName,
                false, false);
    }

    /**
     * Generates meta data that is not registered with any query properties supplier.
     */
    protected SearchMetaData createInventorySearchMetaDataForIndexingServiceOnly(String name, String displayName,
            Type type) {
        // Passing a null supplier and a null column means registerDBMetaData does nothing, so the
        // item exists only in the returned object.
        return createSearchMetaData(name, displayName, type, Unit.NONE, null, null, false, false);
    }

    protected SearchMetaData createInventorySearchMetaData(String name, String displayName,
            Type type, String columnName, QueryPropertiesSupplier... queryPropertiesSupplier) {
        // The varargs form registers the same metadata object with every supplier in argument
        // order. An empty argument list registers it nowhere.
        return createSearchMetaData(name, displayName, type, Unit.NONE, columnName, false, false,
                queryPropertiesSupplier);
    }

    protected SearchMetaData createInventorySearchMetaData(String name, String displayName,
            Type type, CustomType customType, Unit unit,
            String columnName, QueryPropertiesSupplier... queryPropertiesSuppliers) {
        // Passes customType through to DisplayMetaData and registers the item with each supplier
        // given.
        return createSearchMetaData(name, displayName, type, customType, unit, columnName, false, false,
                queryPropertiesSuppliers);
    }

    protected SearchMetaData createInventorySearchMetaData(String name, String displayName,
            Type type, CustomType customType, Unit unit, QueryPropertiesSupplier queryPropertiesSupplier,
            String columnName) {
        // Single-supplier form of the custom-type helper; a null supplier leaves the item
        // unregistered.
        return createSearchMetaData(name, displayName, type, customType, unit, queryPropertiesSupplier, columnName,
                false, false);
    }

    protected SearchMetaData createInventorySearchMetaData(String name, String displayName,
            Type type,
            QueryPropertiesSupplier queryPropertiesSupplier,
            String columnName, boolean isAdvanced) {
        // The only single-supplier inventory overload that lets the caller set the advanced flag.
        return createSearchMetaData(name, displayName, type, Unit.NONE, queryPropertiesSupplier, columnName, isAdvanced,
                false);
    }

    protected SearchMetaData createInventorySearchMetaData(String name, String displayName,
            Type type,
            String columnName,
            boolean isAdvanced,
            QueryPropertiesSupplier... queryPropertiesSupplier) {
        // Varargs form with the advanced flag; each supplier gets the same instance.
        return createSearchMetaData(name, displayName, type, Unit.NONE, columnName, isAdvanced, false,
                queryPropertiesSupplier);
    }

    protected SearchMetaData createInventorySearchMetaData(String name, String displayName,
            Type type, Unit unit, QueryPropertiesSupplier queryPropertiesSupplier, String columnName) {
        // Caller-chosen unit with a single database supplier.
        return createSearchMetaData(name, displayName, type, unit, queryPropertiesSupplier, columnName, false,
                false);
    }

    protected SearchMetaData createInventorySearchMetaData(String name, String displayName,
            Type type, Unit unit, String columnName, QueryPropertiesSupplier... queryPropertiesSuppliers) {
        // Caller-chosen unit with any number of database suppliers.
        return createSearchMetaData(name, displayName, type, unit, columnName, false, false,
                queryPropertiesSuppliers);
    }

    protected SearchMetaData createPerformanceSearchMetaData(String name, String displayName,
            Type type,
            Unit unit) {
        // Performance metadata is the only path that sets isPerformance to true. It gets no
        // supplier and no column name, so it is never registered with database query properties.
        return createSearchMetaData(name, displayName, type, unit, null, null, false, true);
    }

    private SearchMetaData createSearchMetaData(String name, String displayName,
            Type type, Unit unit, QueryPropertiesSupplier queryPropertiesSupplier, String columnName,
            boolean isAdvanced, boolean isPerformance) {
        // The fourth argument is null because this path describes the value by its Type, not by an
        // enum class.
        SearchMetaData searchMetaData = new SearchMetaData(objectType, name, type, null,
                new DisplayMetaData(displayName, unit), columnName, isAdvanced, isPerformance);
        // Registration happens after construction, so the registered object and the returned
        // object are the same instance.
        registerDBMetaData(queryPropertiesSupplier, searchMetaData);
        return searchMetaData;
    }

    private SearchMetaData createSearchMetaData(String name, String displayName,
            Type type, Unit unit, String columnName,
            boolean isAdvanced, boolean isPerformance,
            QueryPropertiesSupplier... queryPropertiesSuppliers) {
        SearchMetaData searchMetaData = new SearchMetaData(objectType, name, type, null,
                new DisplayMetaData(displayName, unit), columnName, isAdvanced, isPerformance);
        // Null entries in the array are tolerated because registerDBMetaData skips them.
        Arrays.stream(queryPropertiesSuppliers)
                .forEach(queryPropertiesSupplier -> registerDBMetaData(queryPropertiesSupplier, searchMetaData));
        return searchMetaData;
    }

    private SearchMetaData createSearchMetaData(String name, String displayName,
            Type type, CustomType customType,
            Unit unit,
            QueryPropertiesSupplier queryPropertiesSupplier, String columnName, boolean isAdvanced,
            boolean isPerformance) {
        // Same as the plain single-supplier form, except that DisplayMetaData also receives the
        // custom type.
        SearchMetaData searchMetaData = new SearchMetaData(objectType, name, type, null,
                new DisplayMetaData(displayName, unit, customType), columnName, isAdvanced, isPerformance);
        registerDBMetaData(queryPropertiesSupplier, searchMetaData);
        return searchMetaData;
    }

    protected <E extends Enum<E>> SearchMetaData createInventorySearchMetaData(String name, String displayName,
            Class<E> enumClass, EnumConverter<E> enumConverter,
            QueryPropertiesSupplier queryPropertiesSupplier, String columnName) {
        // Enum-valued metadata passes a null Type and supplies the enum class plus its converter
        // instead. It always uses AggregateType.AVG.
        SearchMetaData searchMetaData = new SearchMetaData(objectType, name, null, enumClass, enumConverter,
                new DisplayMetaData(displayName, Unit.NONE), columnName, false, false, AggregateType.AVG);
        registerDBMetaData(queryPropertiesSupplier, searchMetaData);
        return searchMetaData;
    }

    protected <E extends Enum<E>> SearchMetaData createInventorySearchMetaData(String name, String displayName,
            Class<E> enumClass, EnumConverter<E> enumConverter,
            String columnName,
            QueryPropertiesSupplier... queryPropertiesSuppliers) {
        SearchMetaData searchMetaData = new SearchMetaData(objectType, name, null, enumClass, enumConverter,
                new DisplayMetaData(displayName, Unit.NONE), columnName, false, false, AggregateType.AVG);
        // Registers the enum metadata with each database supplier in argument order.
        Arrays.stream(queryPropertiesSuppliers)
                .forEach(queryPropertiesSupplier -> registerDBMetaData(queryPropertiesSupplier, searchMetaData));
        return searchMetaData;
    }

    private SearchMetaData createSearchMetaData(String name, String displayName,
            Type type, CustomType customType, Unit unit,
            String columnName, boolean isAdvanced,
            boolean isPerformance,
            QueryPropertiesSupplier... queryPropertiesSuppliers) {
        // Varargs form that combines a custom type and a unit in the display data.
        SearchMetaData searchMetaData = new SearchMetaData(objectType, name, type, null,
                new DisplayMetaData(displayName, unit, customType), columnName, isAdvanced, isPerformance);
        Arrays.stream(queryPropertiesSuppliers)
                .forEach(queryPropertiesSupplier -> registerDBMetaData(queryPropertiesSupplier, searchMetaData));
        return searchMetaData;
    }

    protected SearchMetaData createInventorySearchMetaData(String name, String displayName,
            Type type, RESTQueryPropertiesSupplier queryPropertiesSupplier,
            String columnName, AggregateType aggregateType) {
        // The REST flavour takes an explicit aggregate type, and registers through the REST
        // properties instead of the database ones.
        SearchMetaData searchMetaData = new SearchMetaData(objectType, name, type, null,
                new DisplayMetaData(displayName, Unit.NONE), columnName, false, false, aggregateType);
        registerRESTMetaData(queryPropertiesSupplier, searchMetaData);
        return searchMetaData;
    }

    protected SearchMetaData createInventorySearchMetaData(String name, String displayName,
            Type type, LocalQueryPropertiesSupplier queryPropertiesSupplier,
            String columnName, AggregateType aggregateType) {
        // Local flavour of the same pattern, registered through registerLocalMetaData.
        SearchMetaData searchMetaData = new SearchMetaData(objectType, name, type, null,
                new DisplayMetaData(displayName, Unit.NONE), columnName, false, false, aggregateType);
        registerLocalMetaData(queryPropertiesSupplier, searchMetaData);
        return searchMetaData;
    }

    protected <E extends Enum<E>> SearchMetaData createInventorySearchMetaData(String name, String displayName,
            Class<E> enumClass, EnumConverter<E> enumConverter,
            RESTQueryPropertiesSupplier queryPropertiesSupplier, String columnName) {
        // Enum metadata for a REST supplier; like the database enum form, it fixes the aggregate
        // to AVG.
        SearchMetaData searchMetaData = new SearchMetaData(objectType, name, null, enumClass, enumConverter,
                new DisplayMetaData(displayName, Unit.NONE), columnName, false, false, AggregateType.AVG);
        registerRESTMetaData(queryPropertiesSupplier, searchMetaData);
        return searchMetaData;
    }

    protected <E extends Enum<E>> SearchMetaData createInventorySearchMetaData(String name, String displayName,
            Class<E> enumClass, EnumConverter<E> enumConverter,
            LocalQueryPropertiesSupplier queryPropertiesSupplier, String columnName) {
        // Enum metadata for a local supplier, also fixed to AVG.
        SearchMetaData searchMetaData = new SearchMetaData(objectType, name, null, enumClass, enumConverter,
                new DisplayMetaData(displayName, Unit.NONE), columnName, false, false, AggregateType.AVG);
        registerLocalMetaData(queryPropertiesSupplier, searchMetaData);
        return searchMetaData;
    }

    protected SearchMetaData createInventorySearchMetaData(String name, String displayName,
            Type type, RESTQueryPropertiesSupplier queryPropertiesSupplier,
            String columnName) {
        // Overload resolution picks the REST six-argument helper because the supplier is typed as
        // RESTQueryPropertiesSupplier, and it uses AggregateType.NONE as the aggregate.
        return createInventorySearchMetaData(name, displayName, type, queryPropertiesSupplier, columnName,
                AggregateType.NONE);
    }

    protected SearchMetaData createInventorySearchMetaData(String name, String displayName,
            Type type, RESTQueryPropertiesSupplier queryPropertiesSupplier) {
        // No column name is given, so null is passed and the item is registered without one.
        return createInventorySearchMetaData(name, displayName, type, queryPropertiesSupplier, null,
                AggregateType.NONE);
    }

    protected SearchMetaData createInventorySearchMetaData(String name, String displayName,
            Type type, LocalQueryPropertiesSupplier queryPropertiesSupplier, String columnName) {
        // Local counterpart: it resolves to the local six-argument helper with AggregateType.NONE.
        return createInventorySearchMetaData(name, displayName, type, queryPropertiesSupplier, columnName,
                AggregateType.NONE);
    }

    protected <E extends Enum<E>> SearchMetaData createInventorySearchMetaData(String name, String displayName,
            Class<E> enumClass, EnumConverter<E> enumConverter,
            EJBQueryPropertiesSupplier queryPropertiesSupplier, String columnName) {
        // Enum metadata for an EJB supplier, with AVG as the aggregate, registered through the EJB
        // properties.
        SearchMetaData searchMetaData = new SearchMetaData(objectType, name, null, enumClass, enumConverter,
                new DisplayMetaData(displayName, Unit.NONE), columnName, false, false, AggregateType.AVG);
        registerEJBMetaData(queryPropertiesSupplier, searchMetaData);
        return searchMetaData;
    }

    protected <E extends Enum<E>> SearchMetaData createInventorySearchMetaData(String name, String displayName,
            Type type, EJBQueryPropertiesSupplier queryPropertiesSupplier, String columnName,
            AggregateType aggregateType) {
        // Type-based EJB metadata with a caller-chosen aggregate; the type parameter E plays no
        // part in the body.
        SearchMetaData searchMetaData = new SearchMetaData(objectType, name, type, null,
                new DisplayMetaData(displayName, Unit.NONE), columnName, false, false, aggregateType);
        registerEJBMetaData(queryPropertiesSupplier, searchMetaData);
        return searchMetaData;
    }

    private void registerDBMetaData(QueryPropertiesSupplier queryPropertiesSupplier,
            SearchMetaData searchMetaData) {
        // The supplier's getter is called twice, once for the null check and once for the
        // registration. When either the supplier or its properties are null, nothing is registered
        // and the metadata is still returned to the caller.
        if (queryPropertiesSupplier != null && queryPropertiesSupplier.getQueryProperties() != null) {
            queryPropertiesSupplier.getQueryProperties().registerMetaData(searchMetaData);
        }
    }

    private void registerEJBMetaData(EJBQueryPropertiesSupplier queryPropertiesSupplier,
            SearchMetaData searchMetaData) {
        // Same null guard as registerDBMetaData, using the EJB properties.
        if (queryPropertiesSupplier != null && queryPropertiesSupplier.getEJBQueryProperties() != null) {
            queryPropertiesSupplier.getEJBQueryProperties().registerMetaData(searchMetaData);
        }
    }

    private void registerRESTMetaData(RESTQueryPropertiesSupplier queryPropertiesSupplier,
            SearchMetaData searchMetaData) {
        // Same null guard, using the REST properties.
        if (queryPropertiesSupplier != null && queryPropertiesSupplier.getRESTQueryProperties() != null) {
            queryPropertiesSupplier.getRESTQueryProperties().registerMetaData(searchMetaData);
        }
    }

    private void registerLocalMetaData(LocalQueryPropertiesSupplier queryPropertiesSupplier,
            SearchMetaData searchMetaData) {
        // Same null guard, using the local properties.
        if (queryPropertiesSupplier != null && queryPropertiesSupplier.getLocalQueryProperties() != null) {
            queryPropertiesSupplier.getLocalQueryProperties().registerMetaData(searchMetaData);
        }
    }
}
