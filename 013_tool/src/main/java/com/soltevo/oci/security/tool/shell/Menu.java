/*
 * Prints numbered options from a map of option number to description and returns the raw line the
 * user types; AcqShell parses that text and decides what it means.
 */
package com.soltevo.oci.security.tool.shell;

import java.io.Console;
import java.util.Map;

/**
 * Simple shell menu.
 */
class Menu {
    private final Map<Integer, String> options;

    public Menu(Map<Integer, String> options) {
        this.options = options;
    }

    /**
     * Shows the menu and reads the choice.
     */
    public String showMenu(Console console) {
        // Each option is printed as "number - description" after two line separators, in the map's
        // iteration order.
        for (Map.Entry<Integer, String> optionToDescription : options.entrySet()) {
            console.printf(ShellUtils.noOfBlankLines(2));
            console.printf(optionToDescription.getKey() + " - " + optionToDescription.getValue());
        }
        console.printf(ShellUtils.noOfBlankLines(2));
        // The line is returned untrimmed, and null at end of input, leaving validation to the
        // caller.
        return console.readLine("Enter your choice: ");
    }
}
