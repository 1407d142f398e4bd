/*
 * Indexes a fixed collection of metadata entries in an immutable Guava table, with the object type
 * as the row and the name as the column. The table is built once in the constructor and afterwards
 * only read, by type and name, by type, or across all types.
 */
package com.soltevo.oci.metadata.interfaces;

import com.google.common.collect.ImmutableTable;
import com.google.common.collect.Table;
import com.soltevo.oci.core.interfaces.MetaDataObjectType;
import com.soltevo.oci.metadata.interfaces.data.MetaData;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

class MetaDataTable<T extends MetaData> {
  
  private final Table<MetaDataObjectType, String, T> metaData;
  
  public MetaDataTable(final Collection<T> allMetaData) {
    final ImmutableTable.Builder<MetaDataObjectType, String, T> tableBuilder = new ImmutableTable.Builder<MetaDataObjectType, String, T>();
    // Guava's builder fails when build runs if two entries share an object type and name, and put
    // rejects null keys or values.
    for (T t : allMetaData) {
      tableBuilder.put(t.getObjectType(), t.getName(), t);
    }
    metaData = tableBuilder.build();
  }
  
  public Map<MetaDataObjectType, Collection<T>> getAll() {
    final Set<MetaDataObjectType> objectTypes = metaData.rowKeySet();
    final Map<MetaDataObjectType, Collection<T>> valuesToReturn = new HashMap<>(objectTypes.size());
    for (MetaDataObjectType objectType : objectTypes) {
      final Map<String, T> row = metaData.row(objectType);
      valuesToReturn.put(objectType, row.values());
    }
    return valuesToReturn;
  }
  
  /**
   * An object type with no entries yields an empty collection, not null.
   */
  public Collection<T> get(final MetaDataObjectType objectType) {
    return metaData.row(objectType).values();
  }
  
  /**
   * Returns null when no entry matches.
   */
  public T get(final MetaDataObjectType objectType, final String attrName) {
    return metaData.get(objectType, attrName);
  }
  
  public boolean contains(final MetaDataObjectType objectType, final String attrName) {
    return metaData.contains(objectType, attrName);
  }
  
  public Set<MetaDataObjectType> getAllObjectTypes() {
    return metaData.rowKeySet();
  }
  
  
  
}
