/*
 * Holds one value of an annotation type: the owning type id, the value text, a description, an
 * optional cost, a system flag and a time. equals and hashCode cover all seven fields, while
 * hashCodeOmitIdAndTime hashes only the content fields, so values that differ only in id or time
 * give the same hash. Static helpers compute an unsigned 32-bit checksum of a string and convert
 * to the common annotation value class.
 */
package com.soltevo.oci.server.annotation.data;

import com.soltevo.oci.common.CommonConstant;

import java.io.Serializable;
import java.util.Objects;

public final class AnnotationValue implements Serializable, Cloneable {
  private static final long serialVersionUID = 1L;

  private Long id;
  private Long typeId;
  private String value;
  private String description;
  private Double cost;
  private boolean systemFlag;
  private long time;

  public AnnotationValue() {
  }

  public AnnotationValue(Long id, Long typeId, String value, String description, Double cost, boolean systemFlag) {
    this(id, typeId, value, description, cost, systemFlag, 0);
  }

  public AnnotationValue(Long typeId, String value, String description) {
    // Builds a value with no id, cost or time: the null id goes through setId, cost stays null,
    // the system flag is false and time is 0.
    this(null, typeId, value, description, null, false, 0);
  }

  public AnnotationValue(Long id, Long typeId, String value, String description, Double cost, boolean systemFlag,
                         long time) {
    // Going through setId makes constructors and the setter apply the same idOrNullIdConstant
    // mapping.
    this.setId(id);
    this.typeId = typeId;
    this.value = value;
    // Only this constructor turns a null description into ""; setDescription and the copy
    // constructor keep null as given.
    this.description = (description == null) ? "" : description;
    this.cost = cost;
    this.systemFlag = systemFlag;
    this.time = time;
  }

  public AnnotationValue(AnnotationValue annotationValue) {
    // Fields are copied directly, not through setId, so the source's id is taken exactly as
    // stored.
    this.id = annotationValue.getId();
    this.typeId = annotationValue.getTypeId();
    this.value = annotationValue.getValue();
    this.description = annotationValue.getDescription();
    this.cost = annotationValue.getCost();
    this.systemFlag = annotationValue.isSystemFlag();
    this.time = annotationValue.getTime();
  }

  @Override
  public AnnotationValue clone() throws CloneNotSupportedException {
    // A shallow copy is enough because every field is a primitive or an immutable Long, String or
    // Double.
    return (AnnotationValue) super.clone();
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = CommonConstant.idOrNullIdConstant(id);
  }

  public Long getTypeId() {
    return typeId;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Double getCost() {
    return cost;
  }

  public void setCost(Double cost) {
    this.cost = cost;
  }

  public boolean isSystemFlag() {
    return systemFlag;
  }

  public long getTime() {
    return time;
  }

  public void setTime(long time) {
    this.time = time;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }

    // An instanceof check is enough here because the class is final and cannot have subclasses.
    if (!(other instanceof AnnotationValue)) {
      return false;
    }

    AnnotationValue annotationValue = (AnnotationValue) other;
    return Objects.equals(cost, annotationValue.cost)
      && systemFlag == annotationValue.systemFlag
      && time == annotationValue.time
      && Objects.equals(id, annotationValue.id)
      && Objects.equals(typeId, annotationValue.typeId)
      && Objects.equals(value, annotationValue.value)
      && Objects.equals(description, annotationValue.description);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, typeId, value, description, cost, systemFlag, time);
  }

  /**
   * Leaves out id and time, so a value read back with a new id or time hashes the same as its
   * original content.
   */
  public int hashCodeOmitIdAndTime() {
    return Objects.hash(typeId, value, description, cost, systemFlag);
  }

  public static long checksum(String value) {
    // Reinterprets String.hashCode as unsigned: masking with 0xffffffffL keeps the low 32 bits, so
    // a hashCode of -1 becomes 4294967295 while "a" (hashCode 97) stays 97. The result always lies
    // in 0..4294967295, and a null value throws NullPointerException.
    int signedInt = value.hashCode();
    return signedInt & 0xffffffffL;
  }

  @Override
  public String toString() {
    return "AnnotationValue{" +
      "id=" + id +
      ", typeId=" + typeId +
      ", value='" + value + '\'' +
      ", description='" + description + '\'' +
      ", cost=" + cost +
      ", systemFlag=" + systemFlag +
      ", time=" + time +
      '}';
  }

  public static com.soltevo.oci.annotation.AnnotationValue convertToCommonPojo(AnnotationValue annotationValue) {
    // Maps all seven fields one to one onto the common class.
    return new com.soltevo.oci.annotation.AnnotationValue(annotationValue.getId(), annotationValue.getTypeId(),
      annotationValue.getValue(), annotationValue.getDescription(), annotationValue.getCost(),
      annotationValue.isSystemFlag(), annotationValue.getTime());
  }
}
