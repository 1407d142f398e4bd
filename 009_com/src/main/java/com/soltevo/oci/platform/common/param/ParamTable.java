/*
 * Reads, writes and deletes name/value rows in the "param" table of the database named by
 * DbConfig, using the connection passed at construction. set upserts one row and get reads one
 * value, both wrapping TableException in ParamException. deletePrefix removes rows whose name
 * starts with a prefix, matching them with an escaped LIKE pattern built by likePrefix.
 * parseObject maps each row to a KeyToValue for the Table base class.
 */
package com.soltevo.oci.platform.common.param;

import com.soltevo.oci.platform.common.table.StringCache;
import com.soltevo.oci.platform.common.table.Table;
import com.soltevo.oci.platform.common.table.TableException;
import com.soltevo.oci.platform.common.table.TableResultParserDefault;
import com.seldania.commons.table.DbConfig;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class ParamTable extends Table<PluginParam.KeyToValue> {
  private static final String TABLE_NAME = "param";

  public static String FULL_TABLE_NAME() {
    return DbConfig.getSanscreenDbName() + "." + TABLE_NAME;
  }

  public ParamTable(Connection connection) {
    super(connection, DbConfig.getSanscreenDbName(), TABLE_NAME);
  }

  private int update(String param, String value) throws TableException {
    // Value is bound twice, once for the insert and once for the duplicate-key update.
    return getPrepareStatementEx("INSERT INTO " + getFullName() + " VALUES(?, ?) ON DUPLICATE KEY UPDATE value=?").
        setNext(param).setNext(value).setNext(value).executeUpdateEx();
  }

  private String select(String param) throws TableException {
    List<String> result = getPrepareStatementEx("SELECT value FROM " + getFullName() + " WHERE param=?", TableResultParserDefault.STRING).
        setNext(param).executeQueryEx();
    // Only the first matching value is returned; null means no row matched.
    return result.size() > 0 ? result.iterator().next() : null;
  }

  @Override
  public PluginParam.KeyToValue parseObject(ResultSet resultSet) throws SQLException {
    String name = resultSet.getString(1);
    // Column 1 is the name and column 2 is the value, so the column order must match the SELECT
    // used.
    String value = StringCache.get(resultSet.getString(2));
    return new PluginParam.KeyToValue(name, value);
  }

  public void set(String param, String value) throws ParamException {
    try {
      int updatedRows = update(param, value);
      if (updatedRows == 0) {
        throw new ParamException("Could not set key, " + param + " does not exist in param table");
      }
    } catch (TableException e) {
      throw new ParamException("Failed to update parameter " + param + " with value " + value + " on param table", e);
    }
  }

  public String get(String param) throws ParamException {
    String res;
    try {
      res = select(param);
    } catch (TableException e) {
      throw new ParamException("could not read parameter " + param + " from param table", e);
    }
    // A missing key raises an error, so get never returns null.
    if (res == null) {
      throw new ParamException("Key " + param + " does not exist in param table");
    }
    return res;
  }

  public void deletePrefix(String prefix) throws ParamException {
    String sql =  "DELETE FROM " + getFullName() + " WHERE param like ? ESCAPE '!';";
    try {
      // A trailing % matches every param starting with the prefix. For example, "a.b" deletes
      // "a.b", "a.bc" and "a.b.x". A "_" or "%" in the prefix matches only itself.
      getPrepareStatementEx(sql).setNext(likePrefix(prefix)).executeUpdateEx();
    } catch (TableException e) {
      throw new ParamException("Failed to run " + sql, e);
    }
  }

  /**
   * LIKE pattern, with ESCAPE '!', for every name that starts with prefix.
   */
  static String likePrefix(String prefix) {
    // "!" must be doubled first, or the "!" added before "%" and "_" would be doubled too. For
    // example, "a_b!" becomes "a_b!!", then "a!_b!!", then "a!_b!!%".
    return prefix.replace("!", "!!").replace("%", "!%").replace("_", "!_") + "%";
  }
}
