/*
 * Error type for the table layer, carrying a message and, when wrapping another failure, its
 * cause.
 */
package com.soltevo.oci.platform.common.table;

import com.soltevo.oci.platform.common.InternalServerException;

public class TableException extends InternalServerException
{
    /**
     * Private, so every instance built outside this class carries a message.
     */
    private TableException() {
    }

    public TableException(String msg) {
        super(msg);
    }

    public TableException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
