/*
 * Supplies the main database name, taken from a system property with a fixed default.
 */
package com.seldania.commons.table;

/**
 * Names of the server's databases.
 */
public class DbConfig {

    /**
     * The name of the main (sanscreen) database: the system property sanscreen.db.name, else
     * "sanscreen". Read on every call.
     */
    public static String getSanscreenDbName() {
        return System.getProperty("sanscreen.db.name", "sanscreen");
    }
}
