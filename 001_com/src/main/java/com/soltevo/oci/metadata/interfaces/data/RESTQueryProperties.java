/*
 * Describes a REST source for a provider: a service name, a URL, whether it covers a time range,
 * and an optional join key. The SearchMetaData entries registered through the package-private
 * registerMetaData are exposed to callers only as a read-only view. toString leaves out both the
 * join key and the registered entries.
 */
package com.soltevo.oci.metadata.interfaces.data;

import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class RESTQueryProperties implements QueryProperties {
  private final String service;
  private final String url;
  private final boolean isTimeRange;
  private String joinKey;

  private final Collection<SearchMetaData> metaDataCollection = new ArrayList<>();

  /**
   * The no-argument form sets the service and URL to empty strings and the time-range flag to
   * false, and leaves joinKey null.
   */
  public RESTQueryProperties() {
    this.service = "";
    this.url = "";
    this.isTimeRange = false;
  }

  public RESTQueryProperties(String service, String url, boolean isTimeRange) {
    this.service = service;
    this.url = url;
    this.isTimeRange = isTimeRange;
  }

  public RESTQueryProperties(String service, String url, boolean isTimeRange, String joinKey) {
    this(service, url, isTimeRange);
    this.joinKey = joinKey;
  }

  public String getServiceName() {
    return service;
  }

  public String getUrl() {
    return url;
  }

  public boolean isTimeRange() {
    return isTimeRange;
  }

  public String getJoinKey() { return joinKey; }

  /**
   * This implementation always returns null, so callers must check for null; a subclass can
   * override it to supply a processor.
   */
  public QueryProcessor getQueryProcessor() {
    return null;
  }

  public interface QueryProcessor {
    void process(String query, long startTime, long endTime, final Table<String, String, TypeAndValues> tableData) throws Exception;
  }

  void registerMetaData(SearchMetaData data) {
    metaDataCollection.add(data);
  }

  public Collection<SearchMetaData> getMetaDataCollection() {
      return Collections.unmodifiableCollection(metaDataCollection);
  }

  @Override
  public String toString() {
    return "RESTQueryProperties{" +
        "service='" + service + '\'' +
        ", url='" + url + '\'' +
        ", isTimeRange=" + isTimeRange +
        '}';
  }
}
