/*
 * Contract for turning a whole ResultSet into a list, where the parser itself advances the cursor.
 */
package com.soltevo.oci.platform.common.table;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public interface TableResultParser<T> {

    List<T> parseResult(ResultSet resultSet) throws SQLException;
}
