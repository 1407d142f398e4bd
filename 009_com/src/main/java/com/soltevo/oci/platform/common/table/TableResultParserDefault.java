/*
 * Implements the parser contract by looping over the rows and handing each one to parseObject, so
 * a subclass converts only the current row. The ready-made instances read column 1 as a boolean,
 * string, long or int. The two map parsers instead consume every row into one map and return it as
 * a single-element list.
 */
package com.soltevo.oci.platform.common.table;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class TableResultParserDefault<T> implements TableResultParser<T> {
    /**
     * getBoolean, getLong and getInt give false or 0 for SQL NULL, so these parsers cannot tell
     * NULL from those values.
     */
    public static final TableResultParserDefault<Boolean> BOOLEAN = new TableResultParserDefault<Boolean>() {
        @Override
        public Boolean parseObject(ResultSet resultSet) throws SQLException {
            return resultSet.getBoolean(1);
        }
    };


    public static final TableResultParserDefault<String> STRING = new TableResultParserDefault<String>() {
        @Override
        public String parseObject(ResultSet resultSet) throws SQLException {
            return StringCache.get(resultSet.getString(1));
        }
    };

    public static final TableResultParserDefault<Long> LONG = new TableResultParserDefault<Long>() {
        @Override
        public Long parseObject(ResultSet resultSet) throws SQLException {
            return resultSet.getLong(1);
        }
    };

    public static final TableResultParserDefault<Integer> INTEGER = new TableResultParserDefault<Integer>() {
        @Override
        public Integer parseObject(ResultSet resultSet) throws SQLException {
            return resultSet.getInt(1);
        }
    };

    /**
     * Column 1 is the key and column 2 the value; with repeated keys the later row wins, so rows
     * (7,1) then (7,2) leave 7→2.
     */
    public static final TableResultParser<Map<Long, Long>> LONG_TO_LONG_MAP = resultSet -> {
        Map<Long, Long> longToLong = new HashMap<>();

        while (resultSet.next()) {
            longToLong.put(resultSet.getLong(1), resultSet.getLong(2));
        }
        return Collections.singletonList(longToLong);
    };

    /**
     * Same shape as LONG_TO_LONG_MAP, with the value read as a string through StringCache.
     */
    public static TableResultParser<Map<Long, String>> LONG_TO_STRING_MAP = resultSet -> {
        Map<Long, String> longToString = new HashMap<>();

        while (resultSet.next()) {
            longToString.put(resultSet.getLong(1), StringCache.get(resultSet.getString(2)));
        }
        return Collections.singletonList(longToString);
    };

    abstract public T parseObject(ResultSet resultSet) throws SQLException;


    /**
     * The LinkedList keeps row order, and an empty ResultSet gives an empty list, not null.
     */
    @Override
    public List<T> parseResult(ResultSet resultSet) throws SQLException {
        LinkedList<T> res = new LinkedList<>();

        while (resultSet.next()) {
            res.add(parseObject(resultSet));
        }
        return res;
    }
}
