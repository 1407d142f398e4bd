package com.soltevo.oci.common.data;

import com.soltevo.oci.common.util.StrongHash;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Typed name-value attributes are kept in four maps, one per value type. putItem and removeItem
 * keep each name in at most one map; the constructors and createFromDocumentMap copy maps as
 * given. Every change made through removeItem, putItem or clear drops the cached signature hash.
 */
@SuppressWarnings({"PublicInnerClass", "OverlyCoupledMethod"})
public class ExtendedAttributeData implements Serializable {
    public static final String OUTER_KEY = "extendedData";
    public static final String ORIGIN_ID_KEY = "originId";
    public static final String TEXT_KEY = "text";
    public static final String BOOLEAN_KEY = "boolean";
    public static final String DOUBLE_KEY = "double";
    public static final String LONG_KEY = "long";

    private final Map<String, String> textData = new HashMap<>();
    private final Map<String, Boolean> booleanData = new HashMap<>();
    private final Map<String, Double> doubleData = new HashMap<>();
    private final Map<String, Long> longData = new HashMap<>();
    // Set to true by every putItem and by setLoaded. The constructors and createFromDocumentMap
    // leave it false.
    private boolean loaded;
    // Volatile so the unlocked read in getSignature sees a hash published inside the lock. Null
    // means not yet computed.
    private volatile Long signatureHash;

    public ExtendedAttributeData() {
        // Initialize an empty, unloaded ExtendedAttributeData
    }

    public ExtendedAttributeData(Map<String, String> textData, Map<String, Boolean> booleanData, Map<String, Double> doubleData, Map<String, Long> longData) {
        this.textData.putAll(textData);
        this.booleanData.putAll(booleanData);
        this.doubleData.putAll(doubleData);
        this.longData.putAll(longData);
    }

    public static ExtendedAttributeData createFromDocumentMap(Map<String, Object> src) {
        ExtendedAttributeData result = new ExtendedAttributeData();
        // The typed sections sit under OUTER_KEY, as getAsDocumentMap writes them. A missing
        // wrapper throws, while any missing section is treated as empty.
        @SuppressWarnings("unchecked") Map<String, Object> outer = (Map<String, Object>) src.get(OUTER_KEY);
        if (outer == null) {
            throw new IllegalArgumentException("Unsupported document format; missing " + OUTER_KEY);
        }
        @SuppressWarnings("unchecked") Map<String, String> textSrc = (Map<String, String>) outer.get(TEXT_KEY);
        if (textSrc != null) {
            result.textData.putAll(textSrc);
        }
        @SuppressWarnings("unchecked") Map<String, Boolean> boolSrc = (Map<String, Boolean>) outer.get(BOOLEAN_KEY);
        if (boolSrc != null) {
            result.booleanData.putAll(boolSrc);
        }
        // Long and double sections go through converters because their values may arrive as
        // Integer or other boxed types. Unsupported types throw IllegalArgumentException.
        @SuppressWarnings("unchecked") Map<String, Object> longSrc = (Map<String, Object>) outer.get(LONG_KEY);
        if (longSrc != null) {
            for (Map.Entry<String, Object> entry : longSrc.entrySet()) {
                result.longData.put(entry.getKey(), asLong(entry.getValue()));
            }
        }
        @SuppressWarnings("unchecked") Map<String, Object> doubleSrc = (Map<String, Object>) outer.get(DOUBLE_KEY);
        if (doubleSrc != null) {
            for (Map.Entry<String, Object> entry : doubleSrc.entrySet()) {
                result.doubleData.put(entry.getKey(), asDouble(entry.getValue()));
            }
        }
        return result;
    }

    private static Long asLong(Object src) {
        if (src == null) {
            return null;
        }
        if (src instanceof Long) {
            return (Long) src;
        }
        // Widening from Integer is exact. Any other type, including Short or a numeric String,
        // throws.
        if (src instanceof Integer) {
            return ((Integer) src).longValue();
        }
        // if we need this, use Number and add more supported numeric types
        throw new IllegalArgumentException("Cannot convert " + src.getClass().getSimpleName() + " to Long");
    }

    private static Double asDouble(Object src) {
        if (src == null) {
            return null;
        }
        if (src instanceof Double) {
            return (Double) src;
        }
        if (src instanceof Integer) {
            return ((Integer) src).doubleValue();
        }
        if (src instanceof Long) {
            return ((Long) src).doubleValue();
        }
        if (src instanceof Float) {
            return ((Float) src).doubleValue();
        }
        // The strings NaN, Infinity and -Infinity become the matching double values. Any other String throws.
        if (src instanceof String) {
            if ("NaN".equals(src) || "-Infinity".equals(src) || "Infinity".equals(src)) {
                return Double.valueOf((String) src);
            }
        }
        // if we need this, use Number and add more supported numeric types
        throw new IllegalArgumentException("Cannot convert " + src.getClass().getSimpleName() + " to Double");
    }

    public void removeItem(String name) {
        // Clears the cached hash so the next getSignature recomputes it. Removing the name from
        // all four maps lets it change type without leaving an entry of the old type.
        signatureHash = null;
        textData.remove(name);
        booleanData.remove(name);
        doubleData.remove(name);
        longData.remove(name);
    }

    public void putItem(String name, String value) {
        // Any put marks the data loaded. The old value is removed under every type, so passing a
        // null value just deletes the name.
        loaded = true;
        removeItem(name);
        if (value != null) {
            textData.put(name, value);
        }
    }

    public void putItem(String name, Boolean value) {
        loaded = true;
        removeItem(name);
        if (value != null) {
            booleanData.put(name, value);
        }
    }

    public void putItem(String name, Double value) {
        loaded = true;
        removeItem(name);
        if (value != null) {
            doubleData.put(name, value);
        }
    }

    public void putItem(String name, Long value) {
        loaded = true;
        removeItem(name);
        if (value != null) {
            longData.put(name, value);
        }
    }

    public Map<String, Object> getAsDocumentMap(Long timestamp, Long originId, String type) {
        Map<String, Map<String, Object>> middle = new HashMap<>();
        // Empty sections are omitted. OUTER_KEY is always present, so even empty data reads back
        // through createFromDocumentMap without throwing.
        if (!textData.isEmpty()) {
            Map<String, Object> values = new HashMap<>();
            values.putAll(textData);
            middle.put(TEXT_KEY, values);
        }
        if (!booleanData.isEmpty()) {
            Map<String, Object> values = new HashMap<>();
            values.putAll(booleanData);
            middle.put(BOOLEAN_KEY, values);
        }
        if (!doubleData.isEmpty()) {
            Map<String, Object> values = new HashMap<>();
            values.putAll(doubleData);
            middle.put(DOUBLE_KEY, values);
        }
        if (!longData.isEmpty()) {
            Map<String, Object> values = new HashMap<>();
            values.putAll(longData);
            middle.put(LONG_KEY, values);
        }
        Map<String, Object> result = new HashMap<>();
        result.put(OUTER_KEY, middle);
        if (timestamp != null) {
            result.put("timestamp", timestamp);
        }
        if (originId != null) {
            // Same string as ORIGIN_ID_KEY.
            result.put("originId", originId);
        }
        if (type != null) {
            result.put("type", type);
        }
        return result;
    }

    public Map<String, Object> getAsDocumentMap() {
        return getAsDocumentMap(null, null, null);
    }

    /**
     * Get a map that contains all the items of this collection, but does not
     * specifically indicate the data type.
     *
     * @return a flattened map that represents the items in this collection.
     */
    public Map<String, Object> getAsFlatMap() {
        // If one name occurs in several maps, the later putAll wins: double over long over boolean
        // over text.
        Map<String, Object> result = new HashMap<>();
        result.putAll(textData);
        result.putAll(booleanData);
        result.putAll(longData);
        result.putAll(doubleData);
        return result;
    }

    /**
     * Determine whether the stored text value for the name equals the given value.
     *
     * @param name the item name
     * @param externalData the value to compare; null matches an absent item
     * @return true if the stored item matches the given value.
     */
    public boolean containsMatchingEntry(String name, String externalData) {
        // A null argument means the name must have no text value. A name stored under another type
        // still counts as absent here.
        if (externalData == null) {
            return !textData.containsKey(name);
        }
        return externalData.equals(textData.get(name));
    }

    /**
     * Determine whether the stored double value for the name equals the given value.
     *
     * @param name the item name
     * @param externalData the value to compare; null matches an absent item
     * @return true if the stored item matches the given value.
     */
    public boolean containsMatchingEntry(String name, Double externalData) {
        if (externalData == null) {
            return !doubleData.containsKey(name);
        }
        // Double.equals compares bit patterns, so NaN matches NaN but 0.0 does not match -0.0.
        return externalData.equals(doubleData.get(name));
    }

    /**
     * Determine whether the stored boolean value for the name equals the given value.
     *
     * @param name the item name
     * @param externalData the value to compare; null matches an absent item
     * @return true if the stored item matches the given value.
     */
    public boolean containsMatchingEntry(String name, Boolean externalData) {
        if (externalData == null) {
            return !booleanData.containsKey(name);
        }
        return externalData.equals(booleanData.get(name));
    }

    /**
     * Determine whether the stored long value for the name equals the given value.
     *
     * @param name the item name
     * @param externalData the value to compare; null matches an absent item
     * @return true if the stored item matches the given value.
     */
    public boolean containsMatchingEntry(String name, Long externalData) {
        if (externalData == null) {
            return !longData.containsKey(name);
        }
        return externalData.equals(longData.get(name));
    }

    /**
     * Compare and contrast the contents of two extended attribute data objects.
     *
     * @param prior another ExtendedAttributeData object
     * @return true if the Object contents change between the prior object and this one.
     */
    public boolean isChangeFrom(ExtendedAttributeData prior) {
        // The size comparison is only a fast exit; the map equality checks below decide the rest.
        if (prior.textData.size() != this.textData.size() ||
                prior.booleanData.size() != this.booleanData.size() ||
                prior.doubleData.size() != this.doubleData.size() ||
                prior.longData.size() != this.longData.size()) {
            return true;
        }
        if (!prior.textData.equals(this.textData) ||
                !prior.booleanData.equals(this.booleanData) ||
                !prior.doubleData.equals(this.doubleData) ||
                !prior.longData.equals(this.longData)) {
            return true;
        }
        return false;
    }

    public int size() {
        return textData.size() + booleanData.size() + doubleData.size() + longData.size();
    }

    public boolean isEmpty() {
        return textData.isEmpty() && booleanData.isEmpty() && doubleData.isEmpty() && longData.isEmpty();
    }

    public Boolean getBoolean(String key) {
        return booleanData.get(key);
    }

    public String getText(String key) {
        return textData.get(key);
    }

    public Long getLong(String key) {
        return longData.get(key);
    }

    public Double getDouble(String key) {
        return doubleData.get(key);
    }

    // The following methods copy the items of one data type into the given map.
    public void copyTextData(Map<String, String> targetMap) {
        targetMap.putAll(textData);
    }

    public void copyBooleanData(Map<String, Boolean> targetMap) {
        targetMap.putAll(booleanData);
    }

    public void copyLongData(Map<String, Long> targetMap) {
        targetMap.putAll(longData);
    }

    public void copyDoubleData(Map<String, Double> targetMap) {
        targetMap.putAll(doubleData);
    }

    /**
     * Compute a 64-bit hash value for this extended attribute data. Keys are hashed in sorted order,
     * so the hash value is independent of insertion order.
     *
     * @return a hash representing this data.
     */
    private long calculateSignatureHash() {
        // Empty data always hashes to 0 without creating a StrongHash.
        if (isEmpty()) {
            return 0;
        }
        StrongHash result = new StrongHash();
        // Each type tag is hashed even when its map is empty, so the same name and value stored
        // under a different type gives a different hash.
        result.hash(TEXT_KEY);
        if (!textData.isEmpty()) {
            SortedSet<String> keys = new TreeSet<>(textData.keySet());
            for (String k : keys) {
                // A zero byte is hashed between each text key and its value so the two strings
                // stay delimited in the hashed sequence.
                result.hash(k).hash((byte) 0).hash(textData.get(k));
            }
        }
        result.hash(DOUBLE_KEY);
        if (!doubleData.isEmpty()) {
            SortedSet<String> keys = new TreeSet<>(doubleData.keySet());
            for (String k : keys) {
                result.hash(k).hash(doubleData.get(k).doubleValue());
            }
        }
        result.hash(LONG_KEY);
        if (!longData.isEmpty()) {
            SortedSet<String> keys = new TreeSet<>(longData.keySet());
            for (String k : keys) {
                result.hash(k).hash(longData.get(k).longValue());
            }
        }
        result.hash(BOOLEAN_KEY);
        if (!booleanData.isEmpty()) {
            SortedSet<String> keys = new TreeSet<>(booleanData.keySet());
            for (String k : keys) {
                result.hash(k).hash(booleanData.get(k).booleanValue());
            }
        }
        return result.getValue();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    /**
     * Build the signature of this data. The hash is computed on first use and cached
     * until the data is changed.
     *
     * @param isObsolete whether the data is obsolete
     * @return the signature of this data
     */
    public ExtendedAttributeDataSignature getSignature(boolean isObsolete) {
        // Double-checked locking: the volatile is read once, and the hash is computed under the
        // lock only when none is cached. Concurrent callers therefore compute it at most once per
        // change.
        Long currentHash = signatureHash;
        if (currentHash == null) {
            synchronized (this) {
                if (signatureHash == null) {
                    signatureHash = calculateSignatureHash();
                }
                currentHash = signatureHash;
            }
        }
        return new ExtendedAttributeDataSignature(size(), currentHash, isObsolete);
    }

    /**
     * @deprecated use {@link #getSignature(boolean)}, which states whether the data is obsolete
     */
    @Deprecated
    public ExtendedAttributeDataSignature getSignature() {
        return getSignature(false);
    }

    /**
     * Clears all Extended Attributes.
     */
    public void clear() {
        // Holds the lock so clearing cannot interleave with a hash computation in getSignature.
        synchronized (this) {
            signatureHash = null;
            textData.clear();
            booleanData.clear();
            doubleData.clear();
            longData.clear();
        }
    }
}
