package com.soltevo.oci.platform.common.db;

import com.soltevo.oci.dbs.DbsClient;
import com.soltevo.oci.dbs.DbsClientException;
import com.soltevo.oci.platform.common.table.PreparedStatementWrapper;
import com.soltevo.oci.platform.common.table.TableException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.Logger;

/**
 * SQL statement from a file
 */
public class SqlFile {
    /**
     * Lines starting with exactly this text are kept whole as statements and logged, not executed.
     * parseSql tests the same literal, so the two must stay equal.
     */
    public static final String LOG_PREFIX = "-- log:";

    /**
     * Smart parse sql statement from a File and executes the file.
     * honors ';' and '--' (SQL line comment indicator, including the
     * {@link SqlFile#LOG_PREFIX LOG_PREFIX} line) and not that if it is in quotations,
     * <pre>
     *   CREATE TABLE XX (name1 CHAR(5) NOT NULL DEFAULT 'foo');
     * </pre>
     * which is executed as...
     * <pre>
     *   CREATE TABLE XX (name1 CHAR(5) NOT NULL DEFAULT 'foo')
     * </pre>
     * @param con Database connection
     * @param file File path of the SQL script
     * @param resourceClass Class to load the resource with
     * @param dirBase Leading part of {@code file} that is replaced by {@code path}
     * @param path Resource path the rest of {@code file} is appended to
     * @param databasePrefix Database prefix to apply to the statements
     * @throws IOException Resource is not found or cannot be read
     * @throws TableException Error during database
     */
    public static void executeFile(Connection con, String file, Class<?> resourceClass,
            String dirBase, String path, String databasePrefix) throws IOException, TableException {
        // No logger is passed, so a script run this way must not contain LOG_PREFIX lines.
        executeFile(con, file, resourceClass, dirBase, path, null, null, databasePrefix);
    }

    /**
     * Smart parse sql statement from a File and executes the file.
     * honors ';' and '--' (SQL line comment indicator, including the
     * {@link SqlFile#LOG_PREFIX LOG_PREFIX} line) and not that if it is in quotations,
     * <pre>
     *   CREATE TABLE XX (name1 CHAR(5) NOT NULL DEFAULT 'foo');
     * </pre>
     * which is executed as...
     * <pre>
     *   CREATE TABLE XX (name1 CHAR(5) NOT NULL DEFAULT 'foo')
     * </pre>
     * @param con Database connection
     * @param file File path of the SQL script
     * @param resourceClass Class to load the resource with
     * @param dirBase Leading part of {@code file} that is replaced by {@code path}
     * @param path Resource path the rest of {@code file} is appended to
     * @param logger Logger for the log lines
     * @param label Label prefixed to the log lines
     * @param databasePrefix Database prefix to apply to the statements
     * @throws IOException Resource is not found or cannot be read
     * @throws TableException Error during database
     */
    public static void executeFile(Connection con, String file, Class<?> resourceClass, String dirBase,
            String path, Logger logger, String label, String databasePrefix) throws IOException, TableException {
        List<String> statements = read(file, resourceClass, dirBase, path, databasePrefix);
        for (String sql : statements) {
            // Log lines are tested first. They arrive raw, with no prefix replacement or trimming.
            if (sql.startsWith(LOG_PREFIX)) {
                // For label "upgrade" and line "-- log: step 2" the message is "upgrade: step 2".
                // A null label drops the "label: " part.
                String labelToUse = label == null ? "" : label + ": ";
                String msg = labelToUse + sql.substring(LOG_PREFIX.length()).trim();
                logger.info(msg);
            } else if (sql.trim().toLowerCase().startsWith("select ")) {
                PreparedStatementWrapper.createForUpdate(con, sql).executeEx();
            } else {
                PreparedStatementWrapper.createForUpdate(con, sql).executeUpdateEx();
            }
        }
    }

    /**
     * Loads contents of the file stored as string sql statements
     * @param file File path of the SQL script
     * @param resourceClass Class to load the resource with
     * @param dirBase Leading part of {@code file} that is replaced by {@code path}
     * @param path Resource path the rest of {@code file} is appended to
     *
     * @return The contents of the file in string sql statements
     * @throws IOException Resource is not found or cannot be read
     */
    public static List<String> loadContents(String file, Class<?> resourceClass,
            String dirBase, String path) throws IOException {
        // A null prefix leaves database names as written.
        return read(file, resourceClass, dirBase, path, null);
    }

    /**
     * Parses a SQL InputStream. Handles comments and semicolons contained in quotes.
     * @param is Input Stream containing the SQL script
     * @return List of SQL statements to execute
     * @throws IOException Reading InputStream
     */
    public static List<String> parseSql(InputStream is) throws IOException {
        return parseSql(is, (String)null);
    }

    /**
     * Resets the tenant database by connecting and dropping each database
     * and ignoring the failures as the database may not be there to drop.
     * @param tenantId tenant id to reset the db for
     */
    public static void resetTenantDatabase(String tenantId) {
        DbsClient dbsClient = new DbsClient();
        // Tenant "ab-12" gives prefix "tab_12_" and databases such as "tab_12_sanscreen". These
        // names must match the list in replaceDatabasePrefix.
        String databasePrefix = "t" + tenantId.replaceAll("-", "_") + "_";
        for (String name : Arrays.asList("sanscreen", "acquisition", "performance",
                "nas", "workbench", "scrub", "management", "serviceassurance", "host_data")) {
            // Each database is reset on its own, so one failure does not stop the others.
            try {
                dbsClient.resetSchema(tenantId, databasePrefix + name);
            } catch (DbsClientException dbse) {
                // ignored, as the tenant database could be gone already
            }
        }
    }

    /**
     * Parses a SQL InputStream. Handles comments and semicolons contained in quotes.
     * @param is Input Stream containing the SQL script
     * @param dbPrefix Database prefix to apply to the statements
     * @return List of SQL statements to execute
     * @throws IOException Reading InputStream
     */
    private static List<String> parseSql(InputStream is, String dbPrefix) throws IOException {
        List<String> statements = new ArrayList<>();

        InputStreamReader isr = null;
        BufferedReader br = null;
        try {
            // The stream is decoded with the platform default charset.
            isr = new InputStreamReader(is);
            br = new BufferedReader(isr);

            StringBuilder sb = new StringBuilder();

            String line;

            // A statement may span several lines because sb carries over. Quote, comment and
            // escape state is reset for every line.
            while ((line = br.readLine()) != null) {
                boolean skipRestOfLine = false;
                boolean comment = false;
                boolean singleQuoteOpen = false;
                boolean doubleQuoteOpen = false;
                boolean escape = false;

                // Only matches at the very start of a line. The line is added whole, ahead of any
                // statement still being collected, and does not end that statement.
                if (line.startsWith("-- log:")) {
                    statements.add(line);
                    continue;
                }

                for (int i = 0; i < line.length(); i++) {
                    final char character = line.charAt(i);
                    boolean skipCharacter = false;

                    // The character after a backslash is appended as is and cannot open or close a
                    // quote.
                    if (escape) {
                        escape = false;
                    } else {
                        // A held-back '-' that is not followed by a second one is put back in
                        // front of the current character, so "a-b" stays "a-b".
                        if (comment) {
                            if (character != '-') {
                                sb.append('-');
                                comment = false;
                            }
                        }

                        switch (character) {
                            // Outside quotes, the first '-' is held back. A second one drops the
                            // rest of the line.
                            case '-':
                                if (!singleQuoteOpen && !doubleQuoteOpen) {
                                    if (comment) {
                                        skipCharacter = true;
                                        skipRestOfLine = true;
                                    } else {
                                        comment = true;
                                        skipCharacter = true;
                                    }
                                }
                                break;
                            case '\'':
                                if (!doubleQuoteOpen) {
                                    singleQuoteOpen = !singleQuoteOpen;
                                }
                                break;
                            case '\\':
                                // Outside quotes a backslash is ordinary text.
                                if (singleQuoteOpen || doubleQuoteOpen) {
                                    escape = true;
                                }
                                break;
                            case '"':
                                if (!singleQuoteOpen) {
                                    doubleQuoteOpen = !doubleQuoteOpen;
                                }
                                break;
                            case '\n':
                            case '\r':
                                skipCharacter = true;
                                break;
                            case ';':
                                // A semicolon inside quotes stays part of the statement.
                                if (!singleQuoteOpen && !doubleQuoteOpen) {
                                    skipCharacter = true;
                                    // end of statement
                                    sb = newStatement(statements, sb, dbPrefix);
                                }
                                break;
                        }
                    }

                    if (!skipCharacter) {
                        sb.append(character);
                    }
                    if (skipRestOfLine) {
                        break;
                    }
                }

                // A space stands in for the line break, so "SELECT *" and "FROM t" on two lines
                // become "SELECT * FROM t ".
                sb.append(' ');
            }

            // Flushes a last statement that has no closing semicolon.
            newStatement(statements, sb, dbPrefix);
        } finally {
            if (br != null) {
                br.close();
            }
            if (isr != null) {
                isr.close();
            }
        }

        return statements;
    }

    /**
     * Read SQL statements from a file
     *
     * @param file File path of the SQL script
     * @param resourceClass Class to load the resource with
     * @param dirBase Leading part of {@code file} that is replaced by {@code path}
     * @param path Resource path the rest of {@code file} is appended to
     * @param databasePrefix Database prefix to apply to the statements
     * @return List of SQL statements
     * @throws IOException Error reading file
     */
    private static List<String> read(String file, Class<?> resourceClass, String dirBase,
            String path, String databasePrefix) throws IOException {
        // The first dirBase.length() characters of file are replaced by path. For example, file
        // "sql/up/x.sql", dirBase "sql/" and path "/db/" give "/db/up/x.sql".
        try (InputStream is = resourceClass.getResourceAsStream(path + file.substring(dirBase.length()))) {
            return parseSql(is, databasePrefix);
        }
    }
    
    /**
     * Start a new statement - finish the current one
     * @param statements List of statements
     * @param sb Current statement
     * @param dbPrefix Database prefix to apply to the statements
     * @return Updated holder for the new statement
     */
    private static StringBuilder newStatement(List<String> statements, StringBuilder sb, String dbPrefix) {
        String statement = sb.toString();
        // Whitespace-only text, such as after ";;" or at the end of the file, is not added.
        if (!statement.matches("^\\s*$")) {
            statement = replaceDatabasePrefix(statement, dbPrefix);
            statements.add(statement);
        }
        // Callers must keep the returned builder. The one passed in is not cleared.
        sb = new StringBuilder();
        
        return sb;
    }
    
    /**
     * Replaces the database name with the prefixed database name in a statement
     * @param sql Statement
     * @param prefix Prefix to use for the databases
     * @return Updated statement
     */
    private static String replaceDatabasePrefix(String sql, String prefix) {
        if (prefix == null || prefix.isEmpty()) {
            return sql;
        }
        // USE statements name a database on its own. All other statements are rewritten only where
        // the name is followed by a dot.
        boolean useLoneDbName = sql.trim().toLowerCase().startsWith("use ");
        sql = replaceDatabasePrefix(sql, prefix, useLoneDbName);
        
        return sql;
    }

    /**
     * Replaces the database name with the prefixed database name in a statement
     * @param sql Statement
     * @param prefix Prefix to use for the databases
     * @param pureDbNameOnly Whether it is pure database name replacement or for dots as well
     * @return Updated statement
     */
    private static String replaceDatabasePrefix(String sql, String prefix, boolean pureDbNameOnly) {
        // A name must be preceded by a space to be replaced, so "(sanscreen.t" or "x,sanscreen.t"
        // are left as written. With prefix "t1_", "FROM sanscreen.param" becomes "FROM
        // t1_sanscreen.param" and "USE sanscreen" becomes "USE t1_sanscreen".
        sql = replaceDatabase(sql, "sanscreen", prefix, pureDbNameOnly);
        sql = replaceDatabase(sql, "acquisition", prefix, pureDbNameOnly);
        sql = replaceDatabase(sql, "performance", prefix, pureDbNameOnly);
        sql = replaceDatabase(sql, "nas", prefix, pureDbNameOnly);
        sql = replaceDatabase(sql, "workbench", prefix, pureDbNameOnly);
        sql = replaceDatabase(sql, "scrub", prefix, pureDbNameOnly);
        sql = replaceDatabase(sql, "management", prefix, pureDbNameOnly);
        sql = replaceDatabase(sql, "serviceassurance", prefix, pureDbNameOnly);
        sql = replaceDatabase(sql, "host_data", prefix, pureDbNameOnly);
        return sql;
    }

    /**
     * Replaces one database name with the prefixed database name in a statement
     * @param sql Statement
     * @param database Database name to replace
     * @param prefix Prefix to use for the databases
     * @param pureDbNameOnly Whether it is pure database name replacement or for dots as well
     * @return Updated statement
     */
    private static String replaceDatabase(String sql, String database, String prefix, boolean pureDbNameOnly) {
        if (pureDbNameOnly) {
            // Both arguments are regular expressions. In the replacement a '$' or '\' in prefix
            // would be interpreted, so the prefix must not contain them.
            return sql.replaceAll(" " + database, " " + prefix + database);
        } else {
            // The escaped dot matches only a literal '.'.
            return sql.replaceAll(" " + database + "\\.", " " + prefix + database + ".");
        }
    }
}
