/*
 * Finds table names in one schema by querying information_schema: all tables, tables having two
 * given columns or one column, and tables whose name contains a text or starts with a prefix. Each
 * method binds its values to the ? placeholders in order through PreparedStatementWrapper.setNext
 * and runs executeQueryEx with a result parser. The string lists from
 * TableResultParserDefault.STRING are copied into a HashSet, so duplicate names collapse and row
 * order is lost. The row-count method instead fills a map from inside its own parser.
 */
package com.soltevo.oci.platform.common.table;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DBMetaDataUtil {

    // --------------------------------------------------------------------------
    // information_schema query utils
    // --------------------------------------------------------------------------

    /**
     * Return all table names in a database
     */
    public static Set<String> getAllTablesForDB(Connection connection, String dbName) throws TableException {
        String sql = "SELECT table_name FROM information_schema.tables WHERE table_schema=?";
        // dbName binds to the only placeholder; a schema with no tables gives an empty set.
        List<String> list =
                PreparedStatementWrapper.create(connection, sql, TableResultParserDefault.STRING).setNext(dbName).executeQueryEx();
        return new HashSet<>(list);
    }

    public static Set<String> getAllTablesWith2Columns(Connection connection, String dbName, String column1, String column2) throws TableException {
        // Self-join on information_schema.columns keeps a table only if it has both column1 and
        // column2; DISTINCT drops the repeats the join would produce.
        String sql = "SELECT distinct c1.table_name FROM information_schema.columns c1, information_schema.columns c2 "
                + "WHERE c1.table_schema=? AND c2.table_schema=? "
                + "AND c1.table_name=c2.table_name "
                + "AND c1.column_name=? AND c2.column_name=?";
        // Binding order must follow the placeholders: dbName twice, then column1, then column2.
        List<String> list =
                PreparedStatementWrapper.create(connection, sql, TableResultParserDefault.STRING).setNext(dbName).setNext(dbName)
        .setNext(column1).setNext(column2).executeQueryEx();
        return new HashSet<>(list);
    }

    public static Set<String> getAllTablesWithColumnName(Connection connection, String dbName, String column) throws TableException {
        String sql = "SELECT distinct c1.table_name FROM information_schema.columns c1 " + "WHERE c1.table_schema=? AND c1.column_name=? ";
        List<String> list = PreparedStatementWrapper.create(connection, sql, TableResultParserDefault.STRING).setNext(dbName).setNext(column)
                .executeQueryEx();
        return new HashSet<>(list);
    }

    public static Set<String> getTableWithNames(Connection connection, String dbName, String regexp) throws TableException {
        String sql = "SELECT table_name FROM information_schema.tables WHERE table_schema=? AND table_name LIKE ?";
        // The value is wrapped as %value% for LIKE, so "log" matches both "log_a" and "audit_log";
        // any % or _ inside it also act as wildcards.
        List<String> list = PreparedStatementWrapper.create(connection, sql, TableResultParserDefault.STRING).setNext(dbName)
                .setNext("%" + regexp + "%").executeQueryEx();
        return new HashSet<>(list);
    }

    /**
     * Return all table names (as a Set) whose name start with 'prefix'
     */
    public static Set<String> getTablesStartingWith(Connection connection, String dbName, String prefix) throws TableException {
        String sql = "SELECT table_name FROM information_schema.tables WHERE table_schema=? AND table_name LIKE ?";
        // Only a trailing % is added, so "tmp" matches "tmp" and "tmp_x" but not "x_tmp".
        List<String> list = PreparedStatementWrapper.create(connection, sql, TableResultParserDefault.STRING).setNext(dbName).setNext(prefix + "%")
                .executeQueryEx();
        return new HashSet<>(list);
    }

    /**
     * Return all table names whose name start with 'prefix' in a Map with the number of rows in the table.
     */
    public static Map<String, Long> getTableNameToRowCount(Connection connection, String dbName, String prefix) throws TableException {
        String sql = "SELECT table_name, table_rows FROM information_schema.TABLES WHERE table_schema=? AND table_name LIKE ?";

        final Map<String, Long> tableToRowCount = new HashMap<>();

        // The anonymous parser writes into the local map as a side effect; the list it returns and
        // the wrapper's result are both ignored.
        PreparedStatementWrapper.create(connection, sql, new TableResultParser<Object>() { // return type ignored.

                @Override
                public List<Object> parseResult(ResultSet resultSet) throws SQLException {

                    while (resultSet.next()) {
                        String tableName = resultSet.getString(1);
                        // JDBC getLong returns 0 for an SQL NULL, so a table with no row count
                        // maps to 0.
                        long rowCount = resultSet.getLong(2);
                        tableToRowCount.put(tableName, rowCount);
                    }

                    return Collections.emptyList();
                }

        }).setNext(dbName).setNext(prefix + "%").executeQueryEx();

        return tableToRowCount;
    }

}
