/*
 * Creates a Table of type T for the given JDBC Connection.
 */
package com.soltevo.oci.platform.common;

import com.soltevo.oci.platform.common.table.Table;

import java.sql.Connection;

public interface TableFactory<K, T extends Table<K>> {
    T createTable(Connection connection);
}
