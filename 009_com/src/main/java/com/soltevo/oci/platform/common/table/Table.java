/*
 * Gives each table wrapper a JDBC connection and a database-qualified name, and builds common SQL
 * by appending that name to fixed statement text. Every query runs through
 * PreparedStatementWrapper with a result parser. By default the table itself is that parser, so a
 * subclass only has to turn one row into T in parseObject and inherits the row loop from
 * TableResultParserDefault. The static helpers create, clear or drop temporary join tables. The
 * create helpers delegate to the foundationbase Table and rethrow its exception as this package's
 * TableException.
 */
package com.soltevo.oci.platform.common.table;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The table doubles as its own row parser, where T is the object parseObject builds from the
 * current row.
 */
public abstract class Table<T> extends TableResultParserDefault<T> {
    public static final String TEMP_TABLE_COL_NAME = "objId";
    private static final Logger logger = LogManager.getLogger("com.seldania.sanscreen.util.table");

    private String name;
    /**
     * Kept equal to database + "." + name by the constructor and both setters; most statements
     * below use it rather than the two parts.
     */
    private String fullName;
    private String database;
    private final Connection connection;
    /**
     * Parser used by getPrepareStatementEx(String), and so by find, findAll and hasData; it is
     * this instance unless the constructor received another.
     */
    protected TableResultParserDefault<T> tableParser;


    protected Table(Connection connection, String database, String tableName) {
        // A null parser makes the table parse its own rows.
        this(connection, database, tableName, null);
    }

    protected Table(Connection connection, String database, String tableName, TableResultParserDefault<T> tableParser) {
        name = tableName;
        this.connection = connection;
        this.database = database;
        // For example, database "inventory" and table "host" give "inventory.host".
        this.fullName = database + "." + name;

        // Falling back to this keeps tableParser non-null, so the single-argument
        // getPrepareStatementEx always has a parser to hand on.
        if(tableParser == null) {
            this.tableParser = this;
        } else {
            this.tableParser = tableParser;
        }
    }

    public String getFullName() {
        return fullName;
    }

    public String getName() {
        return name;
    }

    /**
     * Changes only the name used in later SQL and does not touch the database; renameTable does
     * both.
     */
    public void setName(String tableName) {
        this.name = tableName;
        fullName = database + "." + name;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String databaseName) {
        this.database = databaseName;
        fullName = database + "." + name;
    }

    public boolean isTableExist() throws TableException {
        return isTableExist(connection, database, name);
    }

    /**
     * Runs SHOW TABLES ... LIKE and reports whether a row came back. The parser always returns a
     * one-element list, so the iterator at the end always has a value. Because LIKE is used, '_'
     * and '%' in tableName match as patterns.
     */
    public static boolean isTableExist(Connection connection, String databaseName, String tableName) throws TableException {
        // Calls next() once itself rather than looping, since only the presence of a row matters.
        TableResultParser<Boolean> res = resultSet -> {
            if(resultSet.next()) {
                return Collections.singletonList(true);
            }
            return Collections.singletonList(false);
        };

        PreparedStatementWrapper<Boolean> preparedStatementWrapper = PreparedStatementWrapper.create(connection, "SHOW TABLES FROM " +
            databaseName + " LIKE '" + tableName + "'", res);
        return preparedStatementWrapper.executeQueryEx().iterator().next();

    }

    public Connection getConnection() {
        return connection;
    }

    public void insert(T tableObject) throws TableException {
    }

    public void insert(Collection<T> tableObjectCollection) throws TableException {
    }

    @Override
    abstract public T parseObject(ResultSet resultSet) throws SQLException;

    /**
     * COUNT(*) comes back as the single function value and is cast to int.
     */
    public int getCount() throws TableException {
        return (int)getPrepareStatementEx("SELECT COUNT(*) FROM " + fullName).executeFunctionQueryEx();
    }

    /**
     * The objId is bound through setNext, not concatenated.
     */
    public int getCountById(long objId) throws TableException {
        return (int)getPrepareStatementEx("SELECT COUNT(*) FROM " + fullName + " WHERE objid=?").setNext(objId).executeFunctionQueryEx();
    }

    public void truncate() throws TableException {
        getPrepareStatementEx("TRUNCATE " + fullName).executeUpdateEx();
    }

    /**
     * Removes rows with DELETE, unlike truncate, which issues TRUNCATE.
     */
    public void deleteAll() throws TableException {
        deleteAll(connection, fullName);
    }

    /**
     * Takes a ready-qualified name, so callers pass database.table themselves; no parser is needed
     * for an update.
     */
    public static void deleteAll(Connection connection, String tableFullName) throws TableException {
        PreparedStatementWrapper<?> preparedStatementWrapper = PreparedStatementWrapper.createForUpdate(connection, "DELETE FROM " + tableFullName);
        preparedStatementWrapper.executeUpdateEx();
    }


    /**
     * Returns what executeUpdateEx reports for the DELETE.
     */
    public int deleteById(long objId) throws TableException {
        return getPrepareStatementEx("DELETE FROM " + fullName + " WHERE objid=?").setNext(objId).executeUpdateEx();
    }


    public PreparedStatementWrapper<T> getPrepareStatementEx(String sql) throws TableException {
        return PreparedStatementWrapper.create(connection, sql, tableParser);
    }

    /**
     * Variant whose generated keys are handed to the given key parser.
     */
    public PreparedStatementWrapper<T> getPrepareStatementEx(String sql, TableAutoGeneratedKeyParser tableAutoGeneratedKeyParser) throws TableException {
        return PreparedStatementWrapper.create(connection, sql, this, tableAutoGeneratedKeyParser);
    }

    /**
     * For queries whose rows are not T, as in getCreateTable, which reads a String.
     */
    public <K> PreparedStatementWrapper<K> getPrepareStatementEx(String sql, TableResultParser<K> tableResultParser) throws TableException {
        return PreparedStatementWrapper.create(connection, sql, tableResultParser);
    }


    /**
     * Differs from find only in throwing when no row is found, so callers never receive null.
     */
    public T get(long objId) throws TableException {
        T object = find(objId);
        if(object == null) {
            throw new TableException("Failed to find objId:" + objId);
        }
        return object;
    }

    /**
     * LIMIT 1 yields at most one parsed row; an empty list gives null.
     */
    public T find(long objId) throws TableException {
        List<T> rows =  getPrepareStatementEx("SELECT * FROM " + fullName + " WHERE objid=? LIMIT 1").setNext(objId).executeQueryEx();
        if(rows.size() == 0) {
            return null;
        }
        return rows.iterator().next();
    }

    public List<T> findAll() throws TableException {
        return getPrepareStatementEx("SELECT * FROM " + fullName).executeQueryEx();
    }

    public long getMaxObjId() throws TableException {
        return getPrepareStatementEx("SELECT MAX(objId) FROM " + fullName).executeFunctionQueryEx();
    }

    /**
     * LIMIT 1 keeps the check to at most one parsed row.
     */
    public boolean hasData() throws TableException {
        return !getPrepareStatementEx("SELECT * FROM " + fullName + " LIMIT 1").executeQueryEx().isEmpty();
    }

    /**
     * SHOW CREATE TABLE returns the table name in column 1 and the DDL text in column 2, so the
     * parser reads column 2.
     */
    public String getCreateTable() throws TableException {
        TableResultParser<String> tableResultParser = new TableResultParserDefault<String>() {
            @Override
            public String parseObject(ResultSet resultSet) throws SQLException {
                return resultSet.getString(2);
            }
        };
        return getPrepareStatementEx("SHOW CREATE TABLE " + fullName, tableResultParser).executeQuerySingleResult();
    }

    /**
     * The RENAME runs first and setName runs only if it did not throw, so fullName never points at
     * a name the server rejected. The new name stays in the same database.
     */
    public void renameTable(String newTableName) throws TableException {
        getPrepareStatementEx("RENAME TABLE " + fullName + "  TO " + database + "." + newTableName).executeUpdateEx();
        setName(newTableName);
    }

    /**
     * IF EXISTS means a missing table does not make this fail.
     */
    public void dropTable() throws TableException {
        getPrepareStatementEx("DROP TABLE IF EXISTS " + fullName).executeUpdateEx();
    }

    /**
     * Drops the whole database in the database field, not only this table.
     */
    public void dropDatabase() throws TableException {
        getPrepareStatementEx("DROP database IF EXISTS " + database).executeUpdateEx();
    }



    /**
     * Closes the result set before its statement, each in its own try, so a failure on one still
     * lets the other close. Errors are logged, not thrown. The Connection itself is left open.
     */
    protected void closeConnection(PreparedStatement preparedStatement, ResultSet resultSet) {
        try {
            if (resultSet != null) {
                resultSet.close();
            }
        } catch (SQLException e) {
            logger.error("Failed to close resultSet", e);
        }

        try {
            if (preparedStatement != null) {
                preparedStatement.close();
            }
        } catch (SQLException e) {
            logger.error("Failed to close preparedStatement", e);
        }

    }

    /**
     * Uses this table's connection and passes the collection through as is, while the int and
     * string variants below first copy theirs.
     */
    protected void createIdsTemporaryTableForJoin(String idTableName, Collection<Long> ids) throws TableException {
        try {
            com.soltevo.ci.foundationbase.table.Table.createIdsTemporaryTableForJoin(connection, idTableName, ids);
        } catch (com.soltevo.ci.foundationbase.table.TableException e) {
            throw new TableException("Failed to create temporary table", e);
        }
    }

    /**
     * Copies ids into a HashSet, so duplicates collapse and order is lost before the delegate sees
     * them. For example, [3, 3, 5] becomes {3, 5}.
     */
    protected void createIntIdsTemporaryTableForJoin(String idTableName, Collection<Integer> ids) throws TableException {
        try {
            com.soltevo.ci.foundationbase.table.Table.createIntIdsTemporaryTableForJoin(connection, idTableName, new HashSet<>(ids));
        } catch (com.soltevo.ci.foundationbase.table.TableException e) {
            throw new TableException("Failed to create temporary table", e);
        }
    }

    protected void createStringIdsTemporaryTableForJoin(String idTableName, Collection<String> ids) throws TableException {
        try {
            com.soltevo.ci.foundationbase.table.Table.createStringIdsTemporaryTableForJoin(connection, idTableName, new HashSet<>(ids));
        } catch (com.soltevo.ci.foundationbase.table.TableException e) {
            throw new TableException("Failed to create temporary table", e);
        }
    }

    /**
     * A null logger just skips the debug line. DROP TEMPORARY TABLE touches only temporary tables,
     * and IF EXISTS lets a repeated drop succeed.
     */
    public static void dropTemporaryTable(Connection connection, String idTableName, Logger logger) throws TableException {
        String sql = "DROP TEMPORARY TABLE IF EXISTS " + idTableName;
        if(logger != null) {
            logger.debug(sql);
        }
        PreparedStatementWrapper<Object> preparedStatementWrapper = PreparedStatementWrapper.createForUpdate(connection, sql);
        preparedStatementWrapper.executeUpdateEx();
    }

    /**
     * create a temporary table for join holding the given ids
     */
    public static void createIdsTemporaryTableForJoin(Connection connection, String idTableName, Collection<Long> ids) throws TableException {
        try {
            com.soltevo.ci.foundationbase.table.Table.createIdsTemporaryTableForJoin(connection, idTableName, ids);
        } catch (com.soltevo.ci.foundationbase.table.TableException e) {
            throw new TableException("Failed to create temporary table", e);
        }
    }

    /**
     * Same as the variant above, but also passes the logger to the delegate.
     */
    public static void createIdsTemporaryTableForJoin(Connection connection, String idTableName, Collection<Long> ids, Logger logger) throws TableException {
        try {
            com.soltevo.ci.foundationbase.table.Table.createIdsTemporaryTableForJoin(connection, idTableName, ids, logger);
        } catch (com.soltevo.ci.foundationbase.table.TableException e) {
            throw new TableException("Failed to create temporary table", e);
        }
    }

    /**
     * Empties the table and keeps it, unlike dropTemporaryTable, so the same name can be refilled
     * on this connection. tableName is used exactly as given.
     */
    public static void clearTempTable(Connection connection, String tableName) throws TableException {
        // Delete all the table rows!
        String deleteTableRowsSql = "DELETE FROM " + tableName;
        PreparedStatementWrapper<Object> deleteTableRowsPsw
            = PreparedStatementWrapper.createForUpdate(connection, deleteTableRowsSql);
        deleteTableRowsPsw.executeUpdateEx();
    }

    /**
     * Takes a Set directly, so unlike the instance variant no copy is made here.
     */
    public static void createIntIdsTemporaryTableForJoin(Connection connection, String idTableName, Set<Integer> ids) throws TableException {
        try {
            com.soltevo.ci.foundationbase.table.Table.createIntIdsTemporaryTableForJoin(connection, idTableName, ids);
        } catch (com.soltevo.ci.foundationbase.table.TableException e) {
            throw new TableException("Failed to create temporary table", e);
        }
    }

    public static void createStringIdsTemporaryTableForJoin(Connection connection, String idTableName, Set<String> ids) throws TableException {
        try {
            com.soltevo.ci.foundationbase.table.Table.createStringIdsTemporaryTableForJoin(connection, idTableName, ids);
        } catch (com.soltevo.ci.foundationbase.table.TableException e) {
            throw new TableException("Failed to create temporary table", e);
        }
    }

    /**
     * The map variants pass key-to-value entries to the delegate; a Map already holds each key at
     * most once.
     */
    public static void createKeyToDoubleValueTemporaryTableForJoin(Connection connection, String idTableName, Map<Long, Double> keyToValue) throws TableException {
        try {
            com.soltevo.ci.foundationbase.table.Table.createKeyToDoubleValueTemporaryTableForJoin(connection, idTableName, keyToValue);
        } catch (com.soltevo.ci.foundationbase.table.TableException e) {
            throw new TableException("Failed to create temporary table", e);
        }
    }

    public static void createKeyToIntValueTemporaryTableForJoin(Connection connection, String idTableName, Map<Long, Integer> keyToValue) throws TableException {
        try {
            com.soltevo.ci.foundationbase.table.Table.createKeyToIntValueTemporaryTableForJoin(connection, idTableName, keyToValue);
        } catch (com.soltevo.ci.foundationbase.table.TableException e) {
            throw new TableException("Failed to create temporary table", e);
        }
    }

    public static void createKeyToLongValueTemporaryTableForJoin(Connection connection, String idTableName, Map<Long, Long> keyToValue) throws TableException {
        try {
            com.soltevo.ci.foundationbase.table.Table.createKeyToLongValueTemporaryTableForJoin(connection, idTableName, keyToValue);
        } catch (com.soltevo.ci.foundationbase.table.TableException e) {
            throw new TableException("Failed to create temporary table", e);
        }
    }

    public static void createKeyToValuePairTemporaryTableForJoin(Connection connection, String tableName, Set<Pair<String, String>> pairs) throws TableException {
        try {
            com.soltevo.ci.foundationbase.table.Table.createKeyToValuePairTemporaryTableForJoin(connection, tableName, pairs);
        } catch (com.soltevo.ci.foundationbase.table.TableException e) {
            throw new TableException("Failed to create temporary table", e);
        }
    }

    public static void createIdToValue2ColumnTemporaryTableForJoin(Connection connection, String tableName, Set<Pair<Long, String>> pairs) throws TableException {
        try {
            com.soltevo.ci.foundationbase.table.Table.createIdToValue2ColumnTemporaryTableForJoin(connection, tableName, pairs);
        } catch (com.soltevo.ci.foundationbase.table.TableException e) {
            throw new TableException("Failed to create temporary table", e);
        }
    }

    /**
     * Takes the Pair class imported by full name, not the commons-lang3 Pair used by the two
     * methods above.
     */
    public static void createIdToValuePairTemporaryTableForJoin(Connection connection, String tableName, Set<com.seldania.commons.util.Pair<Long, String>> pairs) throws TableException {
        try {
            com.soltevo.ci.foundationbase.table.Table.createIdToValuePairTemporaryTableForJoin(connection, tableName, pairs);
        } catch (com.soltevo.ci.foundationbase.table.TableException e) {
            throw new TableException("Failed to create temporary table", e);
        }
    }


    /**
     * getLong returns 0 for SQL NULL, so wasNull tells a stored 0 from a missing value. For
     * example, NULL gives null and 0 gives 0L.
     */
    public Long getNullableId(ResultSet rs, int columnIndex) throws SQLException {
        long id = rs.getLong(columnIndex);
        if(rs.wasNull()) {
            return null;
        } else {
            return id;
        }
    }

    /**
     * getString already yields null for SQL NULL, so the wasNull check gives the same result.
     */
    public String getNullableString(ResultSet rs, int columnIndex) throws SQLException {
        String s = rs.getString(columnIndex);
        if(rs.wasNull()) {
            return null;
        } else {
            return s;
        }
    }


    /**
     * As with ids, getDouble returns 0.0 for NULL, and wasNull turns that case into null.
     */
    public Double getNullableDouble(ResultSet rs, int columnIndex) throws SQLException {
        double d = rs.getDouble(columnIndex);
        if(rs.wasNull()) {
            return null;
        } else {
            return d;
        }
    }

    /**
     * Issues OPTIMIZE TABLE on the qualified name through the update path.
     */
    public void defragment() throws TableException {
        getPrepareStatementEx("OPTIMIZE TABLE " + fullName).executeUpdateEx();
    }

}
