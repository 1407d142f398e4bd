/*
 * Runs the table, parameter, audit and SQL script helpers against a database that TestEnv creates
 * once per class with the shipped schema under a fresh prefix, and drops after all tests.
 * Connections come from ConnectionHelper.newConnection, which opens the real connection on first
 * use and reports open failures there. The tests share the database, so the audit tests rely on
 * the trim limit or on counts taken before a call rather than on an empty table. The PluginParam
 * test also goes through the JNDI factory that TestEnv registers.
 */
package com.soltevo.oci.platform.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.soltevo.oci.common.util.Login;
import com.soltevo.oci.platform.common.audit.Audit;
import com.soltevo.oci.platform.common.audit.AuditTable;
import com.soltevo.oci.platform.common.audit.AuditType;
import com.soltevo.oci.platform.common.audit.CommonAuditWriter;
import com.soltevo.oci.platform.common.audit.interfaces.data.AuditComponent;
import com.soltevo.oci.platform.common.db.SqlFile;
import com.soltevo.oci.platform.common.param.ParamException;
import com.soltevo.oci.platform.common.param.ParamTable;
import com.soltevo.oci.platform.common.param.PluginParam;
import com.soltevo.oci.platform.common.table.ConnectionHelper;
import com.soltevo.oci.platform.common.table.DBMetaDataUtil;
import com.soltevo.oci.platform.common.table.SimpleTypeQuery;
import com.soltevo.oci.platform.common.table.Table;
import com.soltevo.oci.platform.common.table.TableException;
import com.soltevo.oci.platform.common.table.UpdateTable;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The DB jobs on this machine's MariaDB, in a database of this class's own name.
 */
class PlatformDbTest {
    /**
     * The pool on the local MariaDB, set once in createDatabase.
     */
    private static DataSource dataSource;
    /**
     * Name of the per-class database, "<prefix>sanscreen", used by Hosts and by the tests that
     * build qualified table names.
     */
    private static String db;

    @BeforeAll
    static void createDatabase() throws Exception {
        dataSource = TestEnv.dataSource();
        // createSanscreenDb also sets the sanscreen.db.name system property to this database.
        db = TestEnv.createSanscreenDb(TestEnv.newPrefix());
    }

    @AfterAll
    static void dropDatabase() throws SQLException {
        TestEnv.dropDb(db);
    }

    /**
     * A minimal Table over db.hosts that maps each row to its name column, which is enough to
     * exercise the finders and counters that Table provides.
     */
    private static class Hosts extends Table<String> {
        Hosts(Connection connection) {
            super(connection, db, "hosts");
        }

        @Override
        public String parseObject(ResultSet resultSet) throws SQLException {
            return resultSet.getString("name");
        }
    }

    @Test
    void tableQueriesOnALazyConnection() throws Exception {
        Connection connection = ConnectionHelper.newConnection(dataSource);
        try {
            UpdateTable update = new UpdateTable(connection, db, "hosts");
            // The test creates hosts itself, because the shipped schema holds only param and
            // audit. objId is the key that find, deleteById and getMaxObjId work on.
            update.getPrepareStatementEx("CREATE TABLE " + update.getFullName() + " (objId BIGINT PRIMARY KEY, name VARCHAR(64))").executeUpdateEx();
            for (long id = 1; id <= 3; id++) {
                // setNext binds the parameters in order, so id goes to the first "?" and "h" + id
                // to the second.
                update.getPrepareStatementEx("INSERT INTO " + update.getFullName() + " VALUES (?, ?)").setNext(id).setNext("h" + id).executeUpdateEx();
            }
            Hosts hosts = new Hosts(connection);
            assertEquals("h2", hosts.find(2));
            assertNull(hosts.find(9));
            assertThrows(TableException.class, () -> hosts.get(9));
            assertEquals(List.of("h1", "h2", "h3"), hosts.findAll());
            assertEquals(1, hosts.deleteById(1));
            // Deleting id 1 a second time matches no row and returns 0 rather than failing. The
            // count then drops from 3 to 2, while getMaxObjId stays 3.
            assertEquals(0, hosts.deleteById(1));
            assertEquals(2, hosts.getCount());
            assertEquals(3, hosts.getMaxObjId());
            assertEquals(2L, new SimpleTypeQuery<Long>(connection).get("SELECT COUNT(*) FROM " + hosts.getFullName()));

            // Fills a table of ids to join with. Only id 2 exists in hosts, so the join yields
            // just "h2" and id 7 drops out.
            Table.createIdsTemporaryTableForJoin(connection, db + ".join_ids", List.of(2L, 7L));
            assertEquals(List.of("h2"), new SimpleTypeQuery<String>(connection)
                    .findAll("SELECT name FROM " + hosts.getFullName() + " JOIN " + db + ".join_ids USING (objId)"));

            // The shipped schema contributes param and audit, and of the three tables only hosts
            // has a column called name.
            assertEquals(Set.of("param", "audit", "hosts"), DBMetaDataUtil.getAllTablesForDB(connection, db));
            assertEquals(Set.of("hosts"), DBMetaDataUtil.getAllTablesWithColumnName(connection, db, "name"));
        } finally {
            ConnectionHelper.close(connection);
        }
        // After ConnectionHelper.close, the wrapped connection refuses new statements with
        // SQLException.
        assertThrows(SQLException.class, connection::createStatement);
    }

    @Test
    void connectionOpensOnFirstUseAndRethrowsTheOpenFailure() throws Exception {
        int closedPort;
        // Binding port 0 and then closing the socket leaves a port that most likely has no
        // listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Building the connection does not contact the server. The refused open surfaces as
        // SQLException on the first statement, and close still returns normally afterwards.
        Connection connection = ConnectionHelper.newConnection(TestEnv.dataSource(closedPort));
        assertThrows(SQLException.class, connection::createStatement);
        ConnectionHelper.close(connection);
    }

    @Test
    void paramTableSetsAndGets() throws Exception {
        try (Connection connection = ConnectionHelper.newConnection(dataSource)) {
            ParamTable params = new ParamTable(connection);
            params.set("p.key", "1");
            // the same value again: MariaDB reports the row as found, so this is no failure
            params.set("p.key", "1");
            assertEquals("1", params.get("p.key"));
            params.set("p.key", "2");
            assertEquals("2", params.get("p.key"));
            // Removes p.key, so get then throws ParamException instead of returning null.
            params.deletePrefix("p.");
            assertThrows(ParamException.class, () -> params.get("p.key"));
            // "_" in a prefix is no wildcard
            params.set("p_key", "1");
            params.set("pxkey", "kept");
            // Because "_" is matched literally, deleting prefix "p_" removes p_key but keeps
            // pxkey, which a LIKE wildcard would also have matched.
            params.deletePrefix("p_");
            assertThrows(ParamException.class, () -> params.get("p_key"));
            assertEquals("kept", params.get("pxkey"));
        }
    }

    @Test
    void pluginParamMergesOciPropertiesAndReloadsItsEdits() throws Exception {
        // The file lives in TestEnv.CONF, the directory set as jboss.server.config.dir, and is
        // deleted in finally so other tests see no oci.properties.
        Path file = TestEnv.CONF.resolve("oci.properties");
        Files.writeString(file, "file.key=fromFile\n");
        try (Connection connection = ConnectionHelper.newConnection(dataSource)) {
            // file.key is put in both the table and the file, so the test can show which of the
            // two sources wins.
            new ParamTable(connection).set("table.key", "fromTable");
            new ParamTable(connection).set("file.key", "fromTable");
        }
        try {
            // no DataSource given: the pool comes through JNDI
            PluginParam params = new PluginParam(db);
            assertEquals("fromTable", params.getString("table.key"));
            // The file's value overrides the table's value for the same key, while keys that exist
            // only in the table still come from the table.
            assertEquals("fromFile", params.getString("file.key"));
            assertEquals(7, params.getInt("missing", 7));

            // setInt writes the file, and its whole content then reads "file.key=5\n".
            params.setInt("file.key", 5);
            assertEquals(5, params.getInt("file.key"));
            assertEquals("file.key=5\n", Files.readString(file));

            Files.writeString(file, "file.key=edited by hand\n");
            // PluginParam is expected to notice the hand edit without being told. The loop polls
            // every 100 ms for up to ten seconds before the final assertion decides.
            long deadline = System.currentTimeMillis() + 10_000;
            while (!"edited by hand".equals(params.getString("file.key")) && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            assertEquals("edited by hand", params.getString("file.key"));

            // removing the list "table" (names "table_...") keeps "table.key", in the table too
            try (Connection connection = ConnectionHelper.newConnection(dataSource)) {
                params.removePrefix(connection, "table");
            }
            // reload reads the table and the file again, so the assertion sees what removePrefix
            // left in the table.
            params.reload();
            assertEquals("fromTable", params.getString("table.key"));
        } finally {
            Files.delete(file);
        }
    }

    @Test
    void auditKeepsOnlyTheNewestEntriesUpToTheLimit() throws Exception {
        try (Connection connection = ConnectionHelper.newConnection(dataSource)) {
            for (int i = 1; i <= 3; i++) {
                // The last argument is the row limit. After three writes with limit 2, only
                // "change 3" and "change 2" remain, newest first. Their times 1000, 2000 and 3000
                // make getLastUpdateTime return 3000.
                CommonAuditWriter.audit(connection, AuditComponent.SERVER, "change " + i, AuditType.TASK_ADDED, 7L, "bob", null, 1000L * i, 2);
            }
            AuditTable audits = new AuditTable(connection);
            List<Audit> rows = audits.findAllOrderByAuditId();
            assertEquals(List.of("change 3", "change 2"), rows.stream().map(Audit::getDetails).collect(Collectors.toList()));
            assertEquals(AuditComponent.SERVER, rows.get(0).getAuditComponent());
            assertEquals("TASK_ADDED", rows.get(0).getActionType());
            // A null IP is stored as an empty string.
            assertEquals("", rows.get(0).getIp());
            assertEquals(3000L, audits.getLastUpdateTime());

            // A null user id is stored as -1, and this newest entry comes first in the list.
            CommonAuditWriter.audit(connection, AuditComponent.CLIENT, "wrong password", AuditType.USER_LOGIN_FAILED, null, "eve", "10.0.0.9", 4000L, 10);
            assertEquals(-1L, audits.findAllOrderByAuditId().get(0).getUserId());
        }
    }

    @Test
    void internalAccountIsAuditedOnlyWithADisplayName() throws Exception {
        try (Connection connection = ConnectionHelper.newConnection(dataSource)) {
            AuditTable audits = new AuditTable(connection);
            // The audit table holds rows from other tests, so the check compares counts before and
            // after rather than against zero.
            int before = audits.getCount();
            String internal = Login.INTERNAL.account();
            // An audit under the internal account without a display name writes no row.
            CommonAuditWriter.audit(connection, AuditComponent.SERVER, "internal call", AuditType.TASK_ADDED, 1L, internal, null, 5000L, 100);
            assertEquals(before, audits.getCount());

            // auditSSOLogin with display name "Service Desk" does write a row for the internal
            // account, and that row is the newest one.
            CommonAuditWriter.auditSSOLogin(connection, AuditComponent.PORTAL, AuditType.USER_LOGIN, "sso", "Service Desk", internal, "10.0.0.1", 6000L, 100);
            assertEquals("Service Desk", audits.findAllOrderByAuditId().get(0).getDisplayName());
        }
    }

    @Test
    void parseSqlSplitsOnSemicolonsOutsideQuotesAndDropsComments() throws Exception {
        // The script covers a comment line, a semicolon inside single quotes, "--" inside double
        // quotes, a trailing comment, a statement over two lines and an empty statement after
        // ";;".
        String script = "-- log: step 1\n"
                + "INSERT INTO t VALUES ('a;b', \"c--d\"); -- trailing comment\n"
                + "SELECT 5-2\n"
                + "FROM dual;;\n";
        // The "-- log:" line is kept as its own statement, the trailing comment is dropped, the
        // two lines are joined with a space, and ";;" adds no empty statement. The exact
        // whitespace, including two leading spaces, is part of what is asserted.
        assertEquals(List.of("-- log: step 1", "INSERT INTO t VALUES ('a;b', \"c--d\")", "  SELECT 5-2 FROM dual"),
                SqlFile.parseSql(new ByteArrayInputStream(script.getBytes())));
    }

    @Test
    void resetTenantDatabaseDropsTheTenantDatabasesThroughDbs() throws Exception {
        // The tenant id is unique per run. nas is "t" plus the tenant with "-" turned into "_"
        // plus "_nas", for example "p7-abc" gives "tp7_abc_nas", and it must match the name that
        // resetTenantDatabase drops.
        String tenant = "p7-" + Long.toString(System.nanoTime(), 36);
        String nas = "t" + tenant.replace('-', '_') + "_nas";
        try (Connection connection = dataSource.getConnection()) {
            connection.createStatement().executeUpdate("CREATE DATABASE " + nas);
            // the tenant's other databases do not exist: those failures are ignored
            SqlFile.resetTenantDatabase(tenant);
            assertNull(new SimpleTypeQuery<String>(connection)
                    .getPrepareStatementEx("SELECT schema_name FROM information_schema.schemata WHERE schema_name = ?")
                    .setNext(nas).executeQuerySingleResult());
        } finally {
            // Drops the database in finally in case the reset did not remove it.
            TestEnv.dropDb(nas);
        }
    }
}
