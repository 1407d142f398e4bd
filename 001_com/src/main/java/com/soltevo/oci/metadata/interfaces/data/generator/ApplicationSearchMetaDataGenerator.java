/*
 * Declares which application attributes can be searched and where each value comes from. The
 * nested Query enum supplies the SQL for configuration columns, and EJBQuery names a remote bean
 * method that gives monitoring status. The constructor hands every constant of both enums to the
 * superclass. generateSearchMetaData then builds one SearchMetaData per field, tying each to one
 * of those sources and to a column or result key.
 */
package com.soltevo.oci.metadata.interfaces.data.generator;

import com.soltevo.oci.core.interfaces.MetaDataObjectType;
import com.soltevo.oci.metadata.interfaces.Unit;
import com.soltevo.oci.metadata.interfaces.data.DbQueryProperties;
import com.soltevo.oci.metadata.interfaces.data.EJBQueryProperties;
import com.soltevo.oci.metadata.interfaces.data.EJBQueryPropertiesSupplier;
import com.soltevo.oci.metadata.interfaces.data.QueryPropertiesSupplier;
import com.soltevo.oci.metadata.interfaces.data.SearchMetaData;
import com.soltevo.oci.metadata.interfaces.data.SearchObjectMetaDataGenerator;
import com.soltevo.oci.metadata.interfaces.data.Type;
import com.soltevo.oci.metadata.interfaces.data.enums.AggregateType;
import com.soltevo.oci.metadata.interfaces.data.enums.PrelertObjectStatus;
import com.soltevo.oci.metadata.interfaces.data.enums.PrelertObjectStatusConverter;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;

public class ApplicationSearchMetaDataGenerator extends SearchObjectMetaDataGenerator {

  /**
   * CONFIG pairs a full select with an incremental variant. The incremental variant appends a JOIN
   * whose table and column are left as %s format slots, matched against ap.objid.
   */
  private enum Query implements QueryPropertiesSupplier {
    CONFIG("config", CONFIG_QUERY_PREFIX,
        CONFIG_QUERY_PREFIX + "JOIN %s t ON ap.objid = t.%s ", "ap.objid");

    private DbQueryProperties queryProperties;

    Query(String name, String sqlQuery, String incrementalQuery, String idColName) {
      queryProperties = new DbQueryProperties(name, sqlQuery, incrementalQuery, idColName);
    }

    @Override
    public DbQueryProperties getQueryProperties() {
      return queryProperties;
    }

  }

  private enum EJBQuery implements EJBQueryPropertiesSupplier {
    /**
     * Holds the global JNDI name and the method name of the bean call; false goes to the
     * isTimeRange parameter.
     */
    PRELERT_OBJECT_STATUS("java:global/compose/PrelertDataBean!com.soltevo.oci.performance.analytics.prelert.PrelertDataRemote",
        "getObjectsStats", false);

    private EJBQueryProperties queryProperties;

    EJBQuery(String jndiName, String methodName, boolean isTimeRange) {
      queryProperties = new EJBQueryProperties(jndiName, methodName, isTimeRange);
    }

    @Override
    public EJBQueryProperties getEJBQueryProperties() {
      return queryProperties;
    }
  }

  private static final String CONFIG_QUERY_PREFIX = "SELECT "
      + "ap.objid, ap.name, ap.priority "
      + " FROM sanscreen.application_current ap ";

  /**
   * Matches the key of the first field built below.
   */
  public static final String NAME_INDEXED_FIELD_ATTR = "name";

  public ApplicationSearchMetaDataGenerator() {
    super(MetaDataObjectType.APPLICATION, EnumSet.allOf(Query.class),
        EnumSet.allOf(EJBQuery.class));
  }

  public Collection<SearchMetaData> generateSearchMetaData() {
    // Name is the only global-search field here and is not groupable. Monitoring Status maps the
    // status key of the EJB result through PrelertObjectStatusConverter. Anomaly Score uses MAX in
    // all three aggregation slots, at metric index 0.
    return Arrays.asList(
        createInventorySearchMetaData("name", "Application", Type.TEXT, Query.CONFIG, "ap.name")
        .setGlobalSearch().setGroupable(false),
        createInventorySearchMetaData("priority", "Application Priority", Type.KEYWORD,
            Query.CONFIG, "ap.priority"),
        createInventorySearchMetaData("anomalies.job.status.statusCode", "Monitoring Status",
            PrelertObjectStatus.class, PrelertObjectStatusConverter.INSTANCE,
            EJBQuery.PRELERT_OBJECT_STATUS, "status").setAdvanced(),
        createPerformanceSearchMetaData("performance.anomalies.score", "Anomaly Score",
            Type.DOUBLE, Unit.NONE)
        .setAggregations(AggregateType.MAX, AggregateType.MAX, AggregateType.MAX)
        .setAdvanced().setMetricIdx(0));
  }

}
