/*
 * Serves named configuration parameters from a database table named after the given config
 * database plus ".param", overlaid by an oci.properties file in the JBoss configuration directory.
 * load() reads both sources into a fresh map and publishes it in a static cache keyed by table
 * name, which all getters read from. Setters write to the table, update the cached map and then
 * rewrite the file. Changes go through a per-table lock object. A daemon monitor thread calls
 * load() again whenever the properties file changes.
 */
package com.soltevo.oci.platform.common.param;

import com.soltevo.oci.common.util.SystemUtil;
import com.soltevo.oci.platform.common.table.ConnectionHelper;
import com.soltevo.oci.platform.common.table.PreparedStatementWrapper;
import com.soltevo.oci.platform.common.table.StringCache;
import com.soltevo.oci.platform.common.table.TableException;
import com.soltevo.oci.platform.common.table.TableResultParserDefault;

import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PluginParam {
    /**
     * Returned by getStrings when no count entry exists, so callers get an empty array rather than
     * null.
     */
    private static final String[] NO_STRINGS = {};
    private static final String FALSE_STRING = "false";
    private final static String NUMERIC_FALSE_STRING = "0";
    private static final String TRUE_STRING = "true";
    private final static String NUMERIC_TRUE_STRING = "1";
    /**
     * Lock objects shared by every instance that uses the same table name, so loads and writes for
     * one table are serialized even across instances.
     */
    private static final Map<String, Object> locks = new ConcurrentHashMap<>(1, 1.0f);
    /**
     * Maps each table name to its current parameter map. Instances for the same configDB share
     * this map, but each keeps its own paramsInFile set and its own monitor.
     */
    private static final Map<String, Map<String, String>> cache = new ConcurrentHashMap<>(1, 1.0f);
    private static final Logger logger = LogManager.getLogger();

    private final String tableName;
    private final FileAlterationObserver fileChangeObserver;
    /**
     * Names that have appeared in the properties file. writeFile writes only these names back, so
     * parameters that live only in the database never end up in the file. Being a TreeSet, it
     * writes them in sorted order.
     */
    private final Set<String> paramsInFile = new TreeSet<>();

    /**
     * Loads once before the monitor starts, so the cache entry exists when the constructor
     * returns. A load failure propagates as IllegalStateException and no instance is created.
     */
    public PluginParam(final String configDB) {
        this.tableName = configDB + ".param";
        load();
        File dir = new File(SystemUtil.getJBossConfDir());
        // Accepts only the one properties file. Other files in the configuration directory
        // changing never triggers a reload.
        FileFilter fileFilter = new FileFilter() {
            private final File monitored
                    = new File(getFile());

            @Override
            public boolean accept(File pathname) {
                return pathname.equals(monitored);
            }

        };
        fileChangeObserver = new FileAlterationObserver(dir, fileFilter);
        // Any change to the watched file, including those made by writeFile, replaces the cached
        // map through load().
        fileChangeObserver.addListener(new FileAlterationListenerAdaptor() {
            @Override
            public void onFileChange(File file) {
                PluginParam.this.load();
            }
        });
        // Polls the directory every 1000 ms, so an edit to the file is picked up within about a
        // second.
        FileAlterationMonitor fileChangeMonitor = new FileAlterationMonitor(1000, fileChangeObserver);
        fileChangeMonitor.setThreadFactory(runnable -> {
            Thread thread = new Thread(runnable, "oci.properties monitor " + tableName);
            // Daemon thread so the monitor alone never keeps the JVM running.
            thread.setDaemon(true);
            return thread;
        });
        try {
            fileChangeMonitor.start();
        } catch (Exception e) {
            throw new IllegalStateException("Failed to watch " + getFile(), e);
        }
    }

    /**
     * Builds a complete new map and installs it with a single cache.put at the end. Readers that
     * call cache.get(tableName) see either the old map or the new one, never one half filled. If
     * the database read fails, the exception leaves the previously cached map in place.
     */
    private void load() {
        synchronized (getLock(tableName)) {
            Connection connection = null;
            // Database rows go in first, and file entries are then put over them. If the table has
            // timeout=30 and the file has timeout=60, getInt("timeout", 0) returns 60.
            Map<String, String> map = new HashMap<>();
            try {
                connection = ConnectionHelper.newConnectionNoEjb();
                List<KeyToValue> table = PreparedStatementWrapper.create(connection,
                        "SELECT * FROM " + tableName,
                        new TableResultParserDefault<KeyToValue>() {
                            @Override
                            public KeyToValue parseObject(ResultSet rs) throws SQLException {
                                final String name = rs.getString(1);
                                final String value = StringCache.get(rs.getString(2));
                                return new KeyToValue(name, value);
                            }
                        }).executeQueryEx();
                for (KeyToValue value : table) {
                    map.put(value.getKey(), value.getValue());
                }

            } catch (Exception e) {
                String msg = "Could not retrieve key to value map from param table";
                logger.error(msg, e);
                // Rethrown unchecked, so a failed reload from the monitor thread aborts that
                // reload, while a failed load in the constructor aborts construction.
                throw new IllegalStateException(msg, e);
            } finally {
                ConnectionHelper.close(connection);
            }
            String path = getFile();
            File paramFile = new File(path);
            // A missing file is not an error: the cache then holds only database values, and
            // paramsInFile keeps whatever names it gathered earlier.
            if (paramFile.exists()) {
                Reader reader = null;
                try {
                    Properties props = new Properties();
                    reader = new FileReader(paramFile);
                    props.load(reader);
                    for (Object o : props.entrySet()) {
                        // Properties holds Object keys and values. The casts rely on
                        // Properties.load producing only strings.
                        Map.Entry entry = (Map.Entry) o;
                        String paramName = (String) entry.getKey();
                        map.put(paramName, (String) entry.getValue());
                        // Names are only ever added here. A name removed from the file stays in
                        // the set and will be written back by the next writeFile.
                        paramsInFile.add(paramName);
                    }
                    StringWriter stringWriter = new StringWriter();
                    PrintWriter printWriter = new PrintWriter(stringWriter);
                    props.list(printWriter);
                    // The full listing is built only when debug logging is enabled, because the
                    // supplier is evaluated lazily.
                    logger.debug(stringWriter::toString);
                    logger.info("Loaded oci configuration from " + path);
                } catch (Exception e) {
                    String msg = "Failed to load oci configuration file found from " + path;
                    logger.error(msg, e);
                    throw new IllegalStateException(msg, e);
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            logger.error("Failed to close reader for " + path);
                        }
                    }
                }
            } else {
                logger.debug(() -> "No oci configuration file found in " + path);
            }
            cache.put(tableName, map);
        }
    }

    /**
     * Double-checked creation: the fast path reads the concurrent map without locking, and the
     * class-level lock makes sure only one lock object gets created. The object is stored under
     * tableName, which is the only name passed in by this class.
     */
    private Object getLock(String lockName) {
        Object lock = locks.get(lockName);
        if (lock == null) {
            synchronized (PluginParam.class) {
                lock = locks.get(lockName);
                if (lock == null) {
                    lock = new Object();
                    locks.put(tableName, lock);
                }
            }
        }
        return lock;
    }

    private String getFile() {
        return SystemUtil.getJBossConfDir() + "/oci.properties";
    }


    public String getString(String param, String defaultValue) {
        // Reads the shared map without taking the lock. A key that is absent, or present with a
        // null value, yields defaultValue.
        String value = cache.get(tableName).get(param);
        if (value == null) {
            value = defaultValue;
        }
        return value;
    }

    public String getString(String param) {
        return getString(param, null);
    }

    /**
     * A missing value and an unparsable one both return defaultValue, but only the unparsable case
     * is logged. Integer.parseInt does not trim, so " 5" falls back to the default.
     */
    public int getInt(String param, int defaultValue) {
        String value = getString(param);
        if (value != null) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                logger.error("Parameter: " + param + ", value: " + value + " cannot be parsed to int", e);
            }
        }
        return defaultValue;
    }

    /**
     * Strict variant: missing or malformed values raise ParamException instead of falling back.
     */
    public int getInt(String param) throws ParamException {
        String value = getString(param);
        if (value == null) {
            throw new ParamException("No value found for key " + param);
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new ParamException("Illegal value for parameter " + param + " , value " + value + " in param table (is not int)", e);
        }
    }

    /**
     * Recognised true or false spellings win. Any other text yields defaultValue: "yes" with
     * default true returns true, and with default false returns false.
     */
    public boolean getBoolean(String param, boolean defaultValue) {
        String value = getString(param);
        if (value == null) {
            return defaultValue;
        }
        return isTrue(value) || (!isFalse(value) && defaultValue);
    }

    /**
     * Unlike the lenient overload, text that is neither a true nor a false spelling is an error
     * here, for example "yes".
     */
    public boolean getBoolean(String param) throws ParamException {
        String value = getString(param);
        if (value == null) {
            throw new ParamException("No value found for key " + param);
        }
        if (isTrue(value)) {
            return true;
        } else if (isFalse(value)) {
            return false;
        } else {
            throw new ParamException("Illegal value for parameter " + param + " , value " + value + " in param table (is not boolean)");
        }
    }

    /**
     * Accepts "1", or "true" in any case, after trimming surrounding whitespace, so " TRUE "
     * counts as true.
     */
    private boolean isTrue(String val) {
        return val.trim().equals(NUMERIC_TRUE_STRING) || val.trim().equalsIgnoreCase(TRUE_STRING);
    }

    /**
     * Mirror of isTrue for "0" and "false". Any value that neither method matches is treated by
     * the callers as unrecognised.
     */
    private boolean isFalse(String val) {
        return val.trim().equals(NUMERIC_FALSE_STRING) || val.trim().equalsIgnoreCase(FALSE_STRING);
    }

    /**
     * Same fallback rules as getInt(String, int), using Long.parseLong.
     */
    public long getLong(String param, long defaultValue) {
        String value = getString(param);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            logger.error("Parameter: " + param + ", value: " + value + " cannot be parsed to long", e);
        }
        return defaultValue;
    }

    public long getLong(String param) throws ParamException {
        String value = getString(param);
        if (value == null) {
            throw new ParamException("No value found for key " + param);
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new ParamException("Illegal value for parameter " + param + " , value " + value + " in param table (is not long)", e);
        }
    }

    /**
     * Double.parseDouble ignores surrounding whitespace, unlike the integer parsers above.
     */
    public double getDouble(String param) throws ParamException {
        String value = getString(param);
        if (value == null) {
            throw new ParamException("No value found for key " + param);
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            throw new ParamException("Illegal value for parameter " + param + " , value " + value + " in param table (is not double)", e);
        }
    }

    public double getDouble(String param, double defaultValue) {
        String value = getString(param);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            logger.error("Parameter: " + param + ", value: " + value + " cannot be parsed to double", e);
        }
        return defaultValue;
    }

    /**
     * Float values follow the same lenient rules as getDouble(String, double).
     */
    public float getFloat(String param, float defaultValue) {
        String value = getString(param);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            logger.error("Parameter: " + param + ", value: " + value + " cannot be parsed to float", e);
        }
        return defaultValue;
    }

    public float getFloat(String param) throws ParamException {
        String value = getString(param);
        if (value == null) {
            throw new ParamException("No value found for key " + param);
        }
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            throw new ParamException("Illegal value for parameter " + param + " , value " + value + " in param table (is not float)", e);
        }
    }

    /**
     * Reads a list stored as separate keys. For param "HOSTS" with HOSTS_COUNT=2, it returns the
     * values of HOSTS_0 and HOSTS_1. A slot whose key is missing comes back as null, and a
     * non-numeric count throws NumberFormatException.
     */
    public String[] getStrings(String param) {
        Map<String, String> map = cache.get(tableName);
        String sCount = map.get(param + "_COUNT");
        if (sCount == null) {
            return NO_STRINGS;
        }
        int count = Integer.parseInt(sCount);
        String[] values = new String[count];
        // One builder is reused for every index: the index is appended and then truncated back to
        // "param_" after each lookup.
        StringBuilder sb = new StringBuilder(param.length() + 3)
                .append(param).append('_');
        int prefixLength = sb.length();
        for (int i = 0; i < count; i++) {
            String value = map.get(sb.append(i).toString());
            values[i] = value;
            sb.setLength(prefixLength);
        }
        return values;
    }

    public void setInt(Connection connection, String param, int value) throws ParamException {
        setString(connection, param, String.valueOf(value));
    }

    public void setLong(Connection connection, String param, long value) throws ParamException {
        setString(connection, param, String.valueOf(value));
    }

    /**
     * A null value is stored as the empty string. The table row, the cached entry and the file are
     * all updated under the table lock, so they change together relative to other writers in this
     * JVM.
     */
    public void setString(Connection connection, String param, String value) throws ParamException {
        try {
            if (value == null) {
                value = "";
            }
            synchronized (getLock(tableName)) {
                updateParam(connection, param, value);
                // Mutates the current cached map in place rather than replacing it.
                cache.get(tableName).put(param, value);
                writeFile();
            }
        } catch (Exception e) {
            throw new ParamException("Failed to set parameter " + param + " with value " + value + " on param table", e);
        }
    }

    /**
     * Opens a short-lived connection for one write and always closes it, even when setString
     * fails.
     */
    public void setString(String param, String value) throws ParamException {
        Connection connection = null;
        try {
            connection = ConnectionHelper.newConnectionNoEjb();
            setString(connection, param, value);
        } finally {
            ConnectionHelper.close(connection);
        }
    }

    public void setInt(String param, int value) throws ParamException {
        Connection connection = null;
        try {
            connection = ConnectionHelper.newConnectionNoEjb();
            setString(connection, param, String.valueOf(value));
        } finally {
            ConnectionHelper.close(connection);
        }
    }

    public void setLong(String param, long value) throws ParamException {
        Connection connection = null;
        try {
            connection = ConnectionHelper.newConnectionNoEjb();
            setString(connection, param, String.valueOf(value));
        } finally {
            ConnectionHelper.close(connection);
        }
    }

    /**
     * true is stored as "1" and false as "false". isTrue and isFalse accept both forms when
     * reading back.
     */
    public void setBoolean(Connection connection, String param, boolean value) throws ParamException {
        if (value) {
            setString(connection, param, NUMERIC_TRUE_STRING);
        } else {
            setString(connection, param, FALSE_STRING);
        }
    }

    public void setBoolean(String param, boolean value) throws ParamException {
        if (value) {
            setString(param, NUMERIC_TRUE_STRING);
        } else {
            setString(param, FALSE_STRING);
        }
    }

    /**
     * Replaces the whole list. Every old "param_" key is deleted first, then "param_COUNT" and
     * "param_0".."param_n-1" are written. Storing {"a","b"} under "HOSTS" leaves HOSTS_COUNT=2,
     * HOSTS_0=a and HOSTS_1=b. A null array fails at values.length after the old entries are
     * already deleted, and that exception is wrapped in ParamException.
     */
    public void setStrings(Connection connection, String param, String[] values) throws ParamException {
        try {
            synchronized (getLock(tableName)) {
                removePrefix(connection, param);
                StringBuilder sb = new StringBuilder(param.length() + 3)
                        .append(param).append('_');
                String prefix = sb.toString();
                // Changes are made on a copy that is installed in one step, so readers never see a
                // list with its count updated but its items missing.
                Map<String, String> tmp = new HashMap<>(cache.get(tableName));
                String countName = param + "_COUNT";
                String countValue = Integer.toString(values.length);
                updateParam(connection, countName, countValue);
                tmp.put(countName, countValue);
                for (int i = 0; i < values.length; i++) {
                    String key = sb.append(i).toString();
                    String item = values[i];
                    updateParam(connection, key, item);
                    tmp.put(key, item);
                    sb.setLength(prefix.length());
                }
                cache.put(tableName, tmp);
                writeFile();
            }
        } catch (Exception e) {
            throw new ParamException("Failed to set param:" + param + " values:" + (values == null ? "null" : Arrays.asList(values)), e);
        }
    }

    public void setStrings(String param, String[] values) throws ParamException {
        Connection connection = null;
        try {
            connection = ConnectionHelper.newConnectionNoEjb();
            setStrings(connection, param, values);
        } finally {
            ConnectionHelper.close(connection);
        }
    }

    /**
     * Kept as a thin alias of getInt(String, int).
     */
    @Deprecated
    public int get(String param, int defaultValue) {
        return getInt(param, defaultValue);
    }

    @Deprecated
    public boolean get(String param, boolean defaultValue) {
        return getBoolean(param, defaultValue);
    }

    @Deprecated
    public void set(Connection connection, String param, String value) throws ParamException {
        setString(connection, param, value);
    }

    /**
     * Deletes the database row before touching the cache. If the delete throws, the cache and the
     * file are left unchanged.
     */
    public void remove(String param) throws Exception {
        synchronized (getLock(tableName)) {
            Connection connection = null;
            try {
                connection = ConnectionHelper.newConnectionNoEjb();
                delete(connection, param);
            } finally {
                ConnectionHelper.close(connection);
            }
            cache.get(tableName).remove(param);
            writeFile();
        }
    }

    public void removePrefix(String prefix) throws Exception {
        Connection connection = null;
        try {
            connection = ConnectionHelper.newConnectionNoEjb();
            removePrefix(connection, prefix);
        } finally {
            ConnectionHelper.close(connection);
        }
    }

    /**
     * The underscore is appended before matching, so removePrefix("HOSTS") removes HOSTS_COUNT and
     * HOSTS_0 but not HOSTSX. It also removes any other key that starts with "HOSTS_".
     */
    public void removePrefix(Connection connection, String prefix) throws Exception {
        synchronized (getLock(tableName)) {
            prefix += '_';
            deletePrefix(connection, prefix);
            Map<String, String> tmp = new HashMap<>(cache.get(tableName));
            // Iterates the live map while removing from the copy, which avoids modifying the map
            // being iterated.
            for (String key : cache.get(tableName).keySet()) {
                if (key.startsWith(prefix)) {
                    tmp.remove(key);
                }
            }
            cache.put(tableName, tmp);
            writeFile();
        }
    }

    /**
     * Forces the same full reload that a file change triggers.
     */
    public void reload() {
        load();
    }

    /**
     * Returns a copy, so callers can modify the result without affecting the cache.
     */
    public Map<String, String> getAllParameters() {
        return new HashMap<>(cache.get(tableName));
    }

    private void delete(Connection connection, String param) throws ParamException {
        String sql = "DELETE FROM " + tableName + " WHERE param=?";
        try {
            PreparedStatementWrapper.createForUpdate(connection, sql).setNext(param).executeUpdateEx();
        } catch (TableException e) {
            throw new ParamException("Failed to run " + sql, e);
        }
    }

    private void deletePrefix(Connection connection, String prefix) throws ParamException {
        // The prefix is passed through ParamTable.likePrefix, and '!' is declared as the LIKE
        // escape character for the pattern it produces.
        String sql = "DELETE FROM " + tableName + " WHERE param LIKE ? ESCAPE '!'";
        try {
            PreparedStatementWrapper.createForUpdate(connection, sql).setNext(ParamTable.likePrefix(prefix)).executeUpdateEx();
        } catch (TableException e) {
            throw new ParamException("Failed to run " + sql, e);
        }
    }

    /**
     * Upsert: inserts a new row or overwrites the value of an existing key, which is why the value
     * is bound twice. A count of zero affected rows is reported as a ParamException.
     */
    private void updateParam(Connection connection, String key, String value) throws ParamException {
        try {
            int updatedRows = PreparedStatementWrapper.createForUpdate(connection,
                    "INSERT INTO " + tableName + " VALUES(?, ?) ON DUPLICATE KEY UPDATE value=?")
                    .setNext(key)
                    .setNext(value)
                    .setNext(value).executeUpdateEx();
            if (updatedRows == 0) {
                throw new ParamException("Could not set key, " + key + " does not exist in param table");
            }
        } catch (TableException e) {
            throw new ParamException("Failed to update parameter " + key + " with value " + value + " on param table", e);
        }
    }

    /**
     * Writes only when the file supplied at least one name. Each name is written as name=value
     * with both sides trimmed, taking the value from the current cache. A name with no cached
     * value is written as "name=".
     */
    private void writeFile() throws ParamException {
        synchronized (getLock(tableName)) {//just one write at the time
            if (!paramsInFile.isEmpty()) {
                FileWriter writer = null;
                try {
                    // Truncates and rewrites the whole file. Because the watched file changes, the
                    // monitor will normally call load() on its next poll.
                    writer = new FileWriter(getFile(), false);
                    for (String paramName : paramsInFile) {
                        writer.write(paramName.trim());
                        writer.write('=');
                        String paramValue = cache.get(tableName).get(paramName);
                        if (paramValue != null) {
                            writer.write(paramValue.trim());
                        }
                        writer.write('\n');
                    }
                } catch (Exception e) {
                    throw new ParamException("Failed to save parameters to file " + getFile(), e);
                } finally {
                    if (writer != null) {
                        try {
                            writer.close();
                        } catch (IOException e) {
                            logger.error("Failed to save parameters to file " + getFile(), e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Immutable pair produced for each database row while load() reads the table.
     */
    public static class KeyToValue {
        private String key;
        private String value;

        public KeyToValue(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return key + " = " + value;
        }
    }
}
