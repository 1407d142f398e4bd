/*
 * Holds one named sample, taken at a long time value, with three string-keyed maps of identifiers,
 * attributes and data points, and can be serialized. It is filled either by the full constructor
 * or by the no-argument constructor plus setters, and equality, hashing and text output all use
 * the same five fields.
 */
package com.seldania.commons.integrations;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

public class IntegrationInputData implements Serializable {
    private static final long serialVersionUID = 8220242791114947363L;

    private long sampleTime;
    private String name;

    private Map<String, Object> identifiers;

    private Map<String,Object> attributes;
    private Map<String,Object> dataPoints;

    /**
     * Leaves sampleTime at 0 and the name and all maps null; name has no setter, so an instance
     * built this way keeps a null name.
     */
    public IntegrationInputData(){}

    /**
     * Stores the given maps by reference, so later changes the caller makes to them show through
     * the getters, equals and hashCode.
     */
    public IntegrationInputData(long sampleTime, String name, Map<String, Object> identifiers, Map<String, Object> attributes, Map<String, Object> dataPoints) {
        this.sampleTime = sampleTime;
        this.name = name;
        this.identifiers = identifiers;
        this.attributes = attributes;
        this.dataPoints = dataPoints;
    }

    public long getSampleTime() {
        return sampleTime;
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getIdentifiers() {
        return identifiers;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public Map<String, Object> getDataPoints() {
        return dataPoints;
    }

    public void setSampleTime(long sampleTime) {
        this.sampleTime = sampleTime;
    }

    public void setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    public void setDataPoints(Map<String, Object> dataPoints) {
        this.dataPoints = dataPoints;
    }

    public void setIdentifiers(Map<String, Object> identifiers) {
        this.identifiers = identifiers;
    }

    @Override
    public String toString() {
        return "IntegrationInputData{" +
                "sampleTime=" + sampleTime +
                ", name='" + name + '\'' +
                ", identifiers=" + identifiers +
                ", attributes=" + attributes +
                ", dataPoints=" + dataPoints +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class, so a subclass instance never equals a plain instance.
        if (o == null || getClass() != o.getClass()) return false;
        IntegrationInputData that = (IntegrationInputData) o;
        // Maps compare by content through Objects.equals, and two null fields count as equal.
        return sampleTime == that.sampleTime &&
                Objects.equals(name, that.name) &&
                Objects.equals(identifiers, that.identifiers) &&
                Objects.equals(attributes, that.attributes) &&
                Objects.equals(dataPoints, that.dataPoints);
    }

    @Override
    public int hashCode() {
        // Changing a held map after this object is put in a hash set changes its hash.
        return Objects.hash(sampleTime, name, identifiers, attributes, dataPoints);
    }
}
