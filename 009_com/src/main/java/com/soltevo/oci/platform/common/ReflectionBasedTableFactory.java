/*
 * Creates Table instances through reflection, calling the table class's public constructor that
 * takes a single JDBC Connection.
 */
package com.soltevo.oci.platform.common;

import com.soltevo.oci.platform.common.table.Table;

import java.sql.Connection;

public class ReflectionBasedTableFactory<K, T extends Table<K>> implements TableFactory<K, T> {
    private Class<T> tableClass;

    public ReflectionBasedTableFactory(Class<T> tableClass) {
        this.tableClass = tableClass;
    }

    @Override
    public T createTable(Connection connection) {
        try {
            return tableClass.getConstructor(Connection.class).newInstance(connection);
        }catch (Exception ex) {
            throw new IllegalStateException("Failed to construct table for class " + tableClass);
        }
    }
}
