package com.soltevo.ci.serialization;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This is an abstract base-class that represents the enum equivalent value in a
 * non-constant class.  Subclasses declare their known values as public static
 * fields; values are identified and serialized by name.
 */
@JsonDeserialize(using = EnumClassDeserializer.class)
public abstract class EnumClass {

	private final String name;
	//  Known values per subclass, keyed by canonical class name and then by value name.
	private static Map<String, Map<String, EnumClass>> enumValues = new ConcurrentHashMap<>();
	
	@JsonCreator
	public EnumClass(String name) {
		super();
		this.name = name;
	}
	
	@Override
	public String toString() {
		return name;
	}
	
	@JsonValue
	public String name() {
		return name;
	}
	
	/**
	 * This is not a case-insensitive way to get the valueOf.  A value declared by the
	 * class is returned only if the same name is used that the class defines; for any
	 * other name a new instance is created through the class's String constructor and
	 * remembered.
	 * @param name The name to fetch.  Must be exactly right.
	 * @param clazz The class for the enum equivalent.
	 * @return The enum equivalent or null if it could not be obtained.
	 */
	public static EnumClass valueOf(String name, Class<?> clazz) {
		try {
			// A class with no canonical name makes the map lookup throw, so the caller gets null.
			String className = clazz.getCanonicalName();

			// Built once per canonical class name from the public static fields that the class
			// itself declares; later calls reuse that map. If reading any such field fails,
			// nothing is stored for the class and this call returns null.
			Map<String, EnumClass> values = enumValues.computeIfAbsent(className, c -> {
				Map<String, EnumClass> valueMap = new ConcurrentHashMap<>();
				for (Field f: clazz.getDeclaredFields()) {
					if (EnumClass.class.isAssignableFrom(f.getDeclaringClass()) && Modifier.isPublic(f.getModifiers()) 
							&& Modifier.isStatic(f.getModifiers())) {
						try {
							EnumClass v = (EnumClass) f.get(null);
							valueMap.put(v.name, v);
						} catch (Exception e1) { return null; }
					}
				}
				return valueMap;
			});
				
			// An unknown name is built through the String constructor and stored, so later calls
			// with that name get the same instance. If construction fails, nothing is stored and
			// null is returned.
			return values.computeIfAbsent(name, n -> {
				try {
					return (EnumClass)clazz.getConstructor(String.class).newInstance(name);
				} catch (Exception e1) { return null; }
			});
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(this.name);
	}

	@Override
	public boolean equals(Object obj) {
		// Values are equal only if their runtime classes match exactly, so two subclasses with the
		// same name are never equal.
		return (obj != null && obj.getClass() == this.getClass() && Objects.equals(((EnumClass)obj).name, this.name));
	}

}
