package com.soltevo.oci.metadata.interfaces.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Specifies the SQL query and fields to collect for a Provider.
 */
public class DbQueryProperties implements QueryProperties {
  private final String name;      // Query Name
  private final String query;     // Query Template

  private final String incrementalQuery;     // Query Template

  /**
   * Filled only through registerMetaData from this package; callers see it through
   * getMetaDataCollection.
   */
  private final Collection<SearchMetaData> metaDataCollection = new ArrayList<>();

  private final String idColumn;

  private String joinIdColumn;

  private String joinTable;

  /**
   * Constructor without an incremental query
   *
   * @param name
   * @param query
   * @param idColumn
   */
  public DbQueryProperties(String name, String query, String idColumn) {
    // incrementalQuery stays null, so getIncrementalQuery returns null for queries built this way.
    this(name, query, null, idColumn);
  }

  /**
   * Constructor with an incremental query
   *
   * @param name
   * @param query
   * @param incrementalQuery
   * @param idColumn
   */
  public DbQueryProperties(String name, String query, String incrementalQuery, String idColumn) {
    this.name = name;
    this.query = query;
    this.incrementalQuery = incrementalQuery;
    this.idColumn = idColumn;
  }

  public String getJoinIdColumn() {
    return joinIdColumn;
  }

  public void setJoinIdColumn(String joinIdColumn) {
    this.joinIdColumn = joinIdColumn;
  }

  public String getJoinTable() {
    return joinTable;
  }

  public void setJoinTable(String joinTable) {
    this.joinTable = joinTable;
  }

  public String getQuery() {
    return query;
  }

  public Collection<SearchMetaData> getMetaDataCollection() {
      // A read-only view, not a copy, so it reflects metadata registered later.
      return Collections.unmodifiableCollection(metaDataCollection);
  }

  public String getIdColumn() {
    return idColumn;
  }

  /**
   * Registers a SearchMetaData with these query properties
   *
   * @param data
   */
  void registerMetaData(SearchMetaData data) {
    metaDataCollection.add(data);
  }

  public String getIncrementalQuery() {
    return incrementalQuery;
  }

  public String getName() {
    return name;
  }

  /**
   * joinTable and joinIdColumn are not included in this text.
   */
  @Override
  public String toString() {
    return "DbQueryProperties{" +
        "name='" + name + '\'' +
        ", query='" + query + '\'' +
        ", incrementalQuery='" + incrementalQuery + '\'' +
        ", metaDataCollection=" + metaDataCollection +
        ", idColumn='" + idColumn +
        '}';
  }
}
