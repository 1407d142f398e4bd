/*
 * Provides enum-like constants as plain objects identified by a name string, which Jackson writes
 * as that name and reads back through EnumClassDeserializer. On first use for a subclass, valueOf
 * collects its public static constant fields. It then returns the registered instance for a name,
 * or builds and registers a new one, so equal names resolve to one shared instance.
 */
package com.soltevo.ci.serialization;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

@JsonDeserialize(using = EnumClassDeserializer.class)
abstract public class EnumClass {
    private final String name;
    /**
     * Shared by all subclasses, this maps a canonical class name to that class's constant names
     * and instances; valueOf fills both levels lazily.
     */
    private static Map<String, Map<String, EnumClass>> enumValues = new ConcurrentHashMap<>();

    @JsonCreator
    public EnumClass(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    @JsonValue
    public String name() {
        return this.name;
    }

    public static EnumClass valueOf(String name, Class<?> clazz) {

        try {
            String className = clazz.getCanonicalName();
            Map<String, EnumClass> values = enumValues.computeIfAbsent(className, c-> {
                Map<String, EnumClass> valueMap = new ConcurrentHashMap<>();
                for (Field f : clazz.getDeclaredFields()) {
                    if (f.getAnnotation(JsonIgnore.class) != null) {
                        continue;
                    }
                    // The declaring class is clazz itself, so only public static fields of an
                    // EnumClass subclass qualify; a field that can't be read or cast is skipped
                    // silently.
                    if (EnumClass.class.isAssignableFrom(f.getDeclaringClass())
                            && Modifier.isPublic(f.getModifiers())
                            && Modifier.isStatic(f.getModifiers())) {
                        try {
                            EnumClass v = (EnumClass) f.get(null);
                            valueMap.put(v.name, v);
                        } catch (Exception e1) {

                        }
                    }
                }
                return valueMap;
            });
            // A name that isn't registered gets a new instance from the subclass's public String
            // constructor, which is then cached. If construction fails, nothing is stored and
            // valueOf returns null.
            return values.computeIfAbsent(name, n-> {
                try {

                    Object enumClass = clazz.getConstructor(String.class).newInstance(name);
                    return (EnumClass) enumClass;
                } catch (Exception e1) {
                    return null;
                }

            });
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public boolean equals(Object obj) {
        // Two subclasses holding the same name are unequal, because the runtime classes must match
        // exactly.
        return obj != null && obj.getClass() == this.getClass() && Objects.equals(((EnumClass) obj).name, this.name);
    }

}
