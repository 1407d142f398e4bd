/*
 * Static guard checks that throw an unchecked exception when a condition fails and return quietly
 * otherwise. isLegal and isNotNull throw IllegalArgumentException, while isTrue throws a plain
 * RuntimeException, so a caller catching IllegalArgumentException will not see isTrue failures.
 * The overloads that take a format string build their message with MessageFormat only after the
 * check has failed.
 */
package com.soltevo.oci.platform.common.util;

import java.text.MessageFormat;

public class Assert {

    /**
     * Private, so the class is used only through its static methods.
     */
    private Assert() {
    }

    public static void isLegal(boolean isLegal, String message) throws IllegalArgumentException {
        if (!isLegal) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void isLegal(boolean isLegal, String format, Object... args) throws IllegalArgumentException {
        if (!isLegal) {
            // MessageFormat fills {0}, {1} and so on from args; for example, format "bad id {0}"
            // with arg 7 gives "bad id 7".
            throw new IllegalArgumentException(MessageFormat.format(format, args));
        }
    }

    public static void isNotNull(Object object, String message) throws IllegalArgumentException {
        if (object == null) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void isNotNull(Object object) throws IllegalArgumentException {
        if (object == null) {
            // Thrown with no message, so getMessage() on it returns null.
            throw new IllegalArgumentException();
        }
    }

    public static void isNotNull(Object object, String format, Object... args) throws IllegalArgumentException {
        if (object == null) {
            throw new IllegalArgumentException(MessageFormat.format(format, args));
        }
    }

    public static void isLegal(boolean isLegal) throws IllegalArgumentException {
        if (!isLegal) {
            throw new IllegalArgumentException();
        }
    }

    public static void isTrue(boolean isTrue) throws RuntimeException {
        if (!isTrue) {
            throw new RuntimeException("Is not true");
        }
    }

    public static void isTrue(boolean isTrue, String message) throws RuntimeException {
        if (!isTrue) {
            throw new RuntimeException(message);
        }
    }

    public static void isTrue(boolean isTrue, String format, Object... args) throws RuntimeException {
        if (!isTrue) {
            throw new RuntimeException(MessageFormat.format(format, args));
        }
    }
}
