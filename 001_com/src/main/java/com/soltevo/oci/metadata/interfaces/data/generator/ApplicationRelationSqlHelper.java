package com.soltevo.oci.metadata.interfaces.data.generator;

class ApplicationRelationSqlHelper {

    /**
     * LIKE pattern for application names ending in "-app". The incremental query re-escapes it so
     * that a later String.format keeps the literal %.
     */
    private static final String INTERNAL_APP_SQL_FORMAT = "%-app";
    /**
     * Rows for applications named "*-app" keep the source id but null out name, priority and id.
     * Here %% is the escaped % for String.format.
     */
    private static final String APPLICATION_SQL = " SELECT " +
            "     srcTbl.%s, " +
            "     IF(a.name LIKE '%%-app', NULL, a.name) AS name, " +
            "     IF(a.name LIKE '%%-app', NULL, a.priority) AS priority, " +
            "     IF(a.name LIKE '%%-app', NULL, a.objid) AS id " +
            " FROM " +
            "     sanscreen.application_current a JOIN " +
            "     %s srcTbl " +
            " ON " +
            "     a.objid = srcTbl.applicationid ";

    /**
     * Creates the complete Application SQL query.
     *
     * @param joinTableName        - joins the Application and the relation table
     * @param sourceObjIdTableName - contains the relation Id from which the query searches for the source Ids
     * @return the complete query
     */
    static String createApplicationSqlQuery(String joinTableName, String sourceObjIdTableName) {
        // Placeholders are filled in order: first the selected source column, then the relation
        // table joined as srcTbl.
        return String.format(APPLICATION_SQL, sourceObjIdTableName, joinTableName);
    }

    /**
     * Creates a SQL Application query used for incremental result load.
     * The query appends to the base application SQL an INNER JOIN expression which joins:
     * - relation table t where search criteria is applied
     * - source table which represents the inventory object table with filtered ids
     *
     * @param joinTableName        - joins the Application and the relation table
     * @param sourceObjIdTableName - contains the relation Id from which the query searches for the source Ids
     *                               that this expects will be matched with the applied search criteria
     * @return the complete query
     */
    static String createApplicationIncrementalSqlQuery(String joinTableName, String sourceObjIdTableName) {
        // The first format turns %% into %. The two %s slots in the appended JOIN are left for a
        // later format. replaceAll turns '%-app' back into '%%-app', so that later format yields
        // '%-app' again and does not fail.
        return (createApplicationSqlQuery(joinTableName, sourceObjIdTableName) +
                " JOIN %s t ON srcTbl." + sourceObjIdTableName + " = t.%s")
                .replaceAll(INTERNAL_APP_SQL_FORMAT, INTERNAL_APP_SQL_FORMAT.replaceAll("%", "%%"));
    }

}
