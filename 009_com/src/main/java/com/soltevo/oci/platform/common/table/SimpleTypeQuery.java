package com.soltevo.oci.platform.common.table;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * This class is intended for basic queries that return a single column.
 */
public class SimpleTypeQuery<T> extends Table<T> {

    /**
     * The remaining parameters are null because the queries submitted here do not use a table name.
     */
    public SimpleTypeQuery(final Connection connection) {
        super(connection, null, null);
    }

    @Override
    public T parseObject(ResultSet resultSet) throws SQLException {
        // Only the first column is read. The unchecked cast means a type mismatch surfaces in the
        // caller.
        return (T) resultSet.getObject(1);
    }

    public List<T> findAll(String sql) throws TableException {
        return getPrepareStatementEx(sql).executeQueryEx();
    }

    public T find(String sql) throws TableException {
        List<T> list = getPrepareStatementEx(sql).executeQueryEx();
        // No rows gives null. A first row whose value is NULL also gives null, so get() throws in
        // both cases.
        if (list.size() == 0)
            return null;
        return list.get(0);
    }

    public T get(String sql) throws TableException {
        T t = find(sql);
        if (t == null)
            throw new TableException("Empty result for sql: " + sql);
        return t;
    }

}
