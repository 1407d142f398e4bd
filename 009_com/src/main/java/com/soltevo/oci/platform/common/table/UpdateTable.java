/*
 * A table for statements that only write: its parseObject always throws, so any read whose rows
 * reach the default parser fails with an SQLException instead of producing objects.
 */
package com.soltevo.oci.platform.common.table;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class UpdateTable extends Table {
    public UpdateTable(Connection connection, String database, String name) {
        super(connection, database, name);
    }

    @Override
    public Object parseObject(ResultSet resultSet) throws SQLException {
        throw new SQLException("UpdateTable must use for Insert/Update queries and not Select ones!");
    }
}
