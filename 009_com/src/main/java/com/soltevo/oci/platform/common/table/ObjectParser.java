package com.soltevo.oci.platform.common.table;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * ObjectParser is a two-function interface for 1) parsing from a ResultSet and
 * 2) updating a PreparedStatement.
 */
public interface ObjectParser<S> {

    /**
     * Parse a ResultSet value that requires more specialized attention apart from using one of the standard
     * {@code ResultSet.getString()}-like methods
     */
    public S parseObjectData(ResultSet resultSet, int i) throws SQLException;

    /**
     * For specialized data like blobs, use setBLOB(), setBytes(), etc.
     */
    public void prepareObjectDataForInsert(PreparedStatementWrapper preparedStatement, S object) throws TableException;

}
