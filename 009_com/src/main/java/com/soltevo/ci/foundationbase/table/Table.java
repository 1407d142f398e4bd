/*
 * Each public method fixes a column layout, the columns to insert and a binder for one row, then
 * hands them all to create. create builds a CREATE TEMPORARY TABLE statement and a matching
 * INSERT, runs the first, then adds every row to one batch on the same connection. Table names and
 * column text are joined into the SQL as given, not bound as parameters. A failure in either step
 * comes back as TableException, with the SQLException as its cause.
 */
package com.soltevo.ci.foundationbase.table;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.Logger;

/**
 * Temporary tables on a connection, filled with ids (column objId) or id/value rows (columns
 * objId and value, or keyName and value), for joining against in later queries on the same
 * connection. A table of that name already there is kept and the rows are added to it.
 */
public class Table {

    /**
     * Sets one row's parameters, starting at index 1, in the order of the insert column list; it
     * may throw SQLException, which create wraps.
     */
    private interface RowBinder<R> {
        void bind(PreparedStatement statement, R row) throws SQLException;
    }

    public static void createIdsTemporaryTableForJoin(Connection connection, String idTableName, Collection<Long> ids) throws TableException {
        createIdsTemporaryTableForJoin(connection, idTableName, ids, null);
    }

    public static void createIdsTemporaryTableForJoin(Connection connection, String idTableName, Collection<Long> ids, Logger logger)
            throws TableException {
        // setLong unboxes each id, so a null element throws NullPointerException while the batch
        // is being built.
        create(connection, idTableName, "objId BIGINT NOT NULL, INDEX(objId)", "objId", ids, (ps, id) -> ps.setLong(1, id), logger);
    }

    public static void createIntIdsTemporaryTableForJoin(Connection connection, String idTableName, Set<Integer> ids) throws TableException {
        create(connection, idTableName, "objId INT NOT NULL, INDEX(objId)", "objId", ids, (ps, id) -> ps.setInt(1, id), null);
    }

    public static void createStringIdsTemporaryTableForJoin(Connection connection, String idTableName, Set<String> ids) throws TableException {
        create(connection, idTableName, "objId VARCHAR(255) NOT NULL, INDEX(objId)", "objId", ids, (ps, id) -> ps.setString(1, id), null);
    }

    public static void createKeyToDoubleValueTemporaryTableForJoin(Connection connection, String idTableName, Map<Long, Double> keyToValue)
            throws TableException {
        // setObject lets a null map value go in as SQL NULL, since the value column is nullable; a
        // null key still fails when it is unboxed.
        create(connection, idTableName, "objId BIGINT NOT NULL, value DOUBLE, INDEX(objId)", "objId, value", keyToValue.entrySet(),
                (ps, e) -> { ps.setLong(1, e.getKey()); ps.setObject(2, e.getValue()); }, null);
    }

    public static void createKeyToIntValueTemporaryTableForJoin(Connection connection, String idTableName, Map<Long, Integer> keyToValue)
            throws TableException {
        create(connection, idTableName, "objId BIGINT NOT NULL, value INT, INDEX(objId)", "objId, value", keyToValue.entrySet(),
                (ps, e) -> { ps.setLong(1, e.getKey()); ps.setObject(2, e.getValue()); }, null);
    }

    public static void createKeyToLongValueTemporaryTableForJoin(Connection connection, String idTableName, Map<Long, Long> keyToValue)
            throws TableException {
        create(connection, idTableName, "objId BIGINT NOT NULL, value BIGINT, INDEX(objId)", "objId, value", keyToValue.entrySet(),
                (ps, e) -> { ps.setLong(1, e.getKey()); ps.setObject(2, e.getValue()); }, null);
    }

    public static void createKeyToValuePairTemporaryTableForJoin(Connection connection, String tableName, Set<Pair<String, String>> pairs)
            throws TableException {
        // Both columns are strings here: the key column is limited to 255 characters and the value
        // is TEXT.
        create(connection, tableName, "keyName VARCHAR(255) NOT NULL, value TEXT, INDEX(keyName)", "keyName, value", pairs,
                (ps, p) -> { ps.setString(1, p.getLeft()); ps.setString(2, p.getRight()); }, null);
    }

    public static void createIdToValue2ColumnTemporaryTableForJoin(Connection connection, String tableName, Set<Pair<Long, String>> pairs)
            throws TableException {
        create(connection, tableName, "objId BIGINT NOT NULL, value TEXT, INDEX(objId)", "objId, value", pairs,
                (ps, p) -> { ps.setLong(1, p.getLeft()); ps.setString(2, p.getRight()); }, null);
    }

    public static void createIdToValuePairTemporaryTableForJoin(Connection connection, String tableName,
            Set<com.seldania.commons.util.Pair<Long, String>> pairs) throws TableException {
        // The same layout as the method above, but for com.seldania.commons.util.Pair, read with
        // getFirst and getSecond instead of getLeft and getRight.
        create(connection, tableName, "objId BIGINT NOT NULL, value TEXT, INDEX(objId)", "objId, value", pairs,
                (ps, p) -> { ps.setLong(1, p.getFirst()); ps.setString(2, p.getSecond()); }, null);
    }

    private static <R> void create(Connection connection, String tableName, String columns, String insertColumns,
            Collection<R> rows, RowBinder<R> binder, Logger logger) throws TableException {
        String createSql = "CREATE TEMPORARY TABLE IF NOT EXISTS " + tableName + " (" + columns + ")";
        String insertSql = "INSERT INTO " + tableName + " (" + insertColumns + ") VALUES ("
                + insertColumns.replaceAll("[^,]+", "?") + ")";
        if (logger != null) {
            logger.debug(createSql);
            // The supplier builds this message only when debug logging is on.
            logger.debug(() -> insertSql + " with " + rows.size() + " rows");
        }
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate(createSql);
        } catch (SQLException e) {
            throw new TableException("Failed to create temporary table " + tableName, e);
        }
        // Returning after the create means empty input still leaves a table, just with no rows,
        // for later joins.
        if (rows.isEmpty()) {
            return;
        }
        // One prepared statement serves all rows; the binder overwrites its parameters before each
        // addBatch.
        try (PreparedStatement insert = connection.prepareStatement(insertSql)) {
            for (R row : rows) {
                binder.bind(insert, row);
                insert.addBatch();
            }
            // The whole batch is sent in one call, after every row has been bound.
            insert.executeBatch();
        } catch (SQLException e) {
            throw new TableException("Failed to fill temporary table " + tableName, e);
        }
    }
}
