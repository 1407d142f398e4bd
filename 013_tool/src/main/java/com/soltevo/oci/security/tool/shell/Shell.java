/*
 * Starts an interactive AcqShell on a console and reports any exception through ShellUtils as an
 * internal error.
 */
package com.soltevo.oci.security.tool.shell;

import java.io.Console;

public class Shell {

    public void start() {
        // System.console() returns null when the JVM has no interactive terminal.
        startAcqShell(System.console());
    }

    public void startAcqShell(Console console) {
        try {
            new AcqShell(console).start();
        } catch (Exception e) {
            ShellUtils.handleException(console, e, "Internal Error!");
        }
    }

}
