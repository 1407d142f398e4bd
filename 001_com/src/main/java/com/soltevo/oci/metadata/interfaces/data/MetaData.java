/*
 * Describes one attribute of a metadata object type: its name, value type and display metadata,
 * and for enum attributes also the enum class and an optional converter. Every constructor passes
 * through one protected constructor. It rejects nulls, requires an enum class for Type.ENUM, and
 * forbids an enum class or converter for any other type. enumValueOf and getAllowableValues rely
 * on that pairing to turn strings into constants and to list the legal names.
 */
package com.soltevo.oci.metadata.interfaces.data;

import com.google.common.base.Preconditions;
import com.soltevo.oci.core.interfaces.MetaDataObjectType;

import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class MetaData {
    private final MetaDataObjectType objectType;
    private final String name;
    private final Type type;
    private final Class<?> enumClass;
    private final EnumConverter<?> enumConverter;
    private final DisplayMetaData displayMetaData;

    public MetaData(MetaDataObjectType objectType, String name, Type type, DisplayMetaData displayMetaData) {
        this(objectType, name, type, null, null, displayMetaData);
    }

    public <E extends Enum<E>> MetaData(MetaDataObjectType objectType, String name, Class<E> enumClass, EnumConverter<E> enumConverter, DisplayMetaData displayMetaData) {
        this(objectType, name, Type.ENUM, enumClass, enumConverter, displayMetaData);
    }

    /**
     * A null name, type, display metadata or object type throws NullPointerException before the
     * enum checks run. The converter may still be null for ENUM.
     */
    protected <E extends Enum<E>> MetaData(MetaDataObjectType objectType, String name, Type type, Class<E> enumClass, EnumConverter<E> enumConverter, DisplayMetaData displayMetaData) {
        this.name = Preconditions.checkNotNull(name);
        this.type = Preconditions.checkNotNull(type);
        this.displayMetaData = Preconditions.checkNotNull(displayMetaData);
        this.objectType = Preconditions.checkNotNull(objectType);

        if (type == Type.ENUM && enumClass == null) {
            throw new IllegalArgumentException("Attribute " + objectType + '.' + name + " missing enum class");
        }
        if (type != Type.ENUM) {
            if (enumClass != null) {
                throw new IllegalArgumentException("Attribute " + objectType + '.' + name + " of type " + type
                        + " associated with enum class "  + enumClass.getName());
            }
            if (enumConverter != null) {
                throw new IllegalArgumentException("Attribute " + objectType + '.' + name + " of type " + type
                        + " associated with enum converter " + enumConverter);
            }
        }

        this.enumClass = enumClass;
        this.enumConverter = enumConverter;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    /**
     * ENUM, KEYWORD and TEXT count as textual, and every other Type does not.
     */
    public boolean isTextual() {
        return type == Type.ENUM || type == Type.KEYWORD || type == Type.TEXT;
    }

    public DisplayMetaData getDisplayMetaData() {
        return displayMetaData;
    }

    public MetaDataObjectType getObjectType() {
        return objectType;
    }

    @SuppressWarnings("unchecked")
    public <E extends Enum<E>> Class<E> getEnumClass() {
        return (Class<E>)enumClass;
    }

    @SuppressWarnings("unchecked")
    public <E extends Enum<E>> E enumValueOf(String name) {
        // When a converter is present, it handles every name, even null or empty ones. Without
        // one, a null or empty name gives null, and an unknown name makes Enum.valueOf throw
        // IllegalArgumentException.
        if (enumConverter != null)  {
            return ((EnumConverter<E>)enumConverter).restValueOf(name);
        } else if (StringUtils.isNotEmpty(name)) {
            Class<E> enumClass = getEnumClass();
            E e = Enum.valueOf(enumClass, name);
            return e;
        }
        return null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public Set<String> getAllowableValues() {
        // A non-enum attribute returns null here, not an empty set.
        if (enumClass == null) {
            return null;
        }

        Class enumClass = getEnumClass();
        EnumSet<?> enumSet = EnumSet.allOf(enumClass);
        // A LinkedHashSet keeps declaration order, so constants LOW, HIGH give [LOW, HIGH].
        Set<String> allowableValues = new LinkedHashSet<String>(enumSet.size());
        for (Enum<?> e: enumSet) {
            allowableValues.add(e.name());
        }
        return allowableValues;
    }

    @Override
    public String toString() {
        return "MetaData{" +
                "objectType=" + objectType +
                ", name=" + name +
                ", type=" + type +
                '}';
    }
}
