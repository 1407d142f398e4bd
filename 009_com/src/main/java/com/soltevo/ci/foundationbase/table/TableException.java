/*
 * Checked exception with a message and a cause; Table wraps failed create or insert SQLExceptions
 * in it.
 */
package com.soltevo.ci.foundationbase.table;

/**
 * A statement on a foundation table failed.
 */
public class TableException extends Exception {

    private static final long serialVersionUID = 1L;

    public TableException(String message, Throwable cause) {
        super(message, cause);
    }
}
