/*
 * Holds a server-side annotation type: its id, system and display names, description, data type,
 * the metadata object types it applies to, and its enum values. Identity rests on the id alone,
 * and a null id is replaced by CommonConstant.LONG_NULL_ID, so equals and hashCode follow the id.
 * Lookups of enum values by id go through a map that is built lazily and that setEnumValues throws
 * away. clone deep-copies both collections, so the copy shares no mutable state with the original.
 */
package com.soltevo.oci.server.annotation.data;

import com.soltevo.oci.common.CommonConstant;
import com.soltevo.oci.core.interfaces.MetaDataObjectType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AnnotationType implements Serializable, Cloneable {
  private static final long serialVersionUID = 1L;

  public static final long LAST_SYSTEM_DEFINED_ID = 5000;

  private Long id;
  private String systemName;
  private String name;
  private String description;
  private AnnotationDataType dataType;
  /**
   * getSupportedTypes returns a read-only view, but setSupportedTypes stores the caller's set as
   * given, so later changes the caller makes to that set still show through the view.
   */
  private Set<MetaDataObjectType> supportedTypes = new HashSet<>();
  private List<AnnotationValue> enumValues = new ArrayList<>();
  /**
   * Index from id to enum value over enumValues, where null means it has not been built yet;
   * setEnumValues sets it back to null so the next getEnumValue rebuilds it from the new list.
   */
  private Map<Long, AnnotationValue> idToEnumCache = null;
  private boolean systemFlag;
  private boolean costBased;
  private long time;

  public AnnotationType(Long id, String name, String description, AnnotationDataType dataType,
                        boolean systemFlag, boolean costBased) {
    // Uses the display name as the system name too, and starts with time 0.
    this(id, name, name, description, dataType, systemFlag, costBased, 0);
  }

  public AnnotationType(Long id, String systemName, String name, String description, AnnotationDataType dataType,
                        boolean systemFlag, boolean costBased, long time) {
    // id is only ever set here and in setId, and both replace null with LONG_NULL_ID, so equals
    // and hashCode never dereference a null id.
    this.id = (id == null) ? CommonConstant.LONG_NULL_ID : id;
    this.systemName = systemName;
    this.name = name;
    // description is also only set here and in setDescription, and both turn null into "", so
    // getDescription never returns null.
    this.description = (description == null) ? "" : description;
    this.dataType = dataType;
    this.systemFlag = systemFlag;
    this.costBased = costBased;
    this.time = time;
  }

  public AnnotationType() {
    this(CommonConstant.LONG_NULL_ID, null, null, null, null, false, false, 0);
  }

  public boolean isSystemFlag() {
    return systemFlag;
  }

  public AnnotationDataType getDataType() {
    return dataType;
  }

  public void setDataType(AnnotationDataType dataType) {
    this.dataType = dataType;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = (description == null) ? "" : description;
  }

  public List<AnnotationValue> getEnumValues() {
    // The returned list is read-only, so the list can only change through setEnumValues, which is
    // also the only path that clears the cached index.
    return Collections.unmodifiableList(enumValues);
  }

  public void setEnumValues(List<AnnotationValue> enumValues) {
    // The list is copied so that later edits to the caller's list cannot change enumValues without
    // clearing the cache.
    this.enumValues = new ArrayList<>(enumValues);
    this.idToEnumCache = null;
  }

  /**
   * The first call builds the index. Values whose id equals LONG_NULL_ID are skipped, so unsaved
   * values are never found, and if two values share an id the later one in the list wins. An
   * unknown or null enumId returns null.
   */
  public AnnotationValue getEnumValue(Long enumId) {
    if (idToEnumCache == null) {
      idToEnumCache = new HashMap<>();

      for (AnnotationValue annotationEnumValue : enumValues) {
        if (!CommonConstant.LONG_NULL_ID.equals(annotationEnumValue.getId())) {
          idToEnumCache.put(annotationEnumValue.getId(), annotationEnumValue);
        }
      }
    }
    return idToEnumCache.get(enumId);
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = (id == null) ? CommonConstant.LONG_NULL_ID : id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * MetaDataObjectTypes this annotation can be set for.
   *
   * @return - types can be set for
   */
  public Set<MetaDataObjectType> getSupportedTypes() {
    return Collections.unmodifiableSet(supportedTypes);
  }

  public void setSupportedTypes(Set<MetaDataObjectType> supportedObjectTypes) {
    this.supportedTypes = supportedObjectTypes;
  }

  /**
   * Gets the system name of this annotation type.
   *
   * @return the system name, may be null.
   */
  public String getSystemName() {
    return systemName;
  }

  public boolean isCostBased() {
    return costBased;
  }

  public long getTime() {
    return time;
  }

  public void setTime(long time) {
    this.time = time;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    AnnotationType that = (AnnotationType) o;
    // Only ids are compared, so two types that both carry LONG_NULL_ID are equal even when their
    // names differ.
    return id.equals(that.id);
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }

  @Override
  public AnnotationType clone() throws CloneNotSupportedException {
    // super.clone copies field references, including idToEnumCache; setEnumValues below replaces
    // the list and clears that shared cache, so the clone builds its own index.
    AnnotationType annotationType = (AnnotationType) super.clone();

    annotationType.setSupportedTypes(new HashSet<>(this.supportedTypes));
    List<AnnotationValue> enumValuesClone = new ArrayList<>();
    for (AnnotationValue enumValue : this.enumValues) {
      // Each value goes through the copy constructor, so editing a value in the clone leaves the
      // original's values untouched.
      enumValuesClone.add(new AnnotationValue(enumValue));
    }
    annotationType.setEnumValues(enumValuesClone);

    return annotationType;
  }

  @Override
  public String toString() {
    return "AnnotationType{" +
      "id=" + id +
      ", systemName='" + systemName + '\'' +
      ", name='" + name + '\'' +
      ", description='" + description + '\'' +
      ", dataType=" + dataType +
      ", supportedTypes=" + supportedTypes +
      ", enumValues=" + enumValues +
      ", systemFlag=" + systemFlag +
      ", costBased=" + costBased +
      ", time=" + time +
      '}';
  }

  /**
   * Passes id, names, description, data type, both flags and time; supported types and enum values
   * are not carried over.
   */
  public static com.soltevo.oci.annotation.AnnotationType convertToCommonPojo(AnnotationType serverAnnotationType) {
    return new com.soltevo.oci.annotation.AnnotationType(serverAnnotationType.getId(),
      serverAnnotationType.getSystemName(), serverAnnotationType.getName(), serverAnnotationType.getDescription(),
      serverAnnotationType.getDataType(), serverAnnotationType.isSystemFlag(), serverAnnotationType.isCostBased(),
      serverAnnotationType.getTime());
  }

}
