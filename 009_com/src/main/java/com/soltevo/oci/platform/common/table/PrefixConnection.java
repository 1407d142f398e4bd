/*
 * Gives callers a Connection proxy at once and opens the real connection only when a call needs
 * it. One LazyHandler per proxy holds the opened connection and a closed flag. invoke answers
 * identity and state queries itself, opens the connection on demand and forwards every other call
 * by reflection. Once closed, a proxy never opens again.
 */
package com.soltevo.oci.platform.common.table;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.function.Supplier;

import org.apache.commons.lang3.tuple.Pair;

/**
 * A Connection that stands for one not opened yet.
 */
public class PrefixConnection {

    /**
     * The returned connection calls open on first use (any method but close, isClosed, equals,
     * hashCode and toString) and rethrows the SQLException open hands back. close closes what was
     * opened and then calls onClose, once.
     */
    public static Connection lazy(Supplier<Pair<Connection, SQLException>> open, Supplier<Boolean> onClose) {
        return (Connection) Proxy.newProxyInstance(PrefixConnection.class.getClassLoader(), new Class<?>[]{Connection.class},
                new LazyHandler(open, onClose));
    }

    private static class LazyHandler implements InvocationHandler {
        private final Supplier<Pair<Connection, SQLException>> open;
        private final Supplier<Boolean> onClose;
        /**
         * Null until open succeeds; after that it is set once and reused for every forwarded call.
         */
        private Connection connection;
        private boolean closed;

        LazyHandler(Supplier<Pair<Connection, SQLException>> open, Supplier<Boolean> onClose) {
            this.open = open;
            this.onClose = onClose;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            switch (method.getName()) {
                case "equals":
                    // Identity only: a proxy equals itself alone, never the connection behind it.
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "toString":
                    return "PrefixConnection(" + (connection == null ? "not opened" : connection) + ")";
                case "isClosed":
                    if (closed || connection == null) {
                        // Answers without opening: false before first use, true after close.
                        return closed;
                    }
                    break;
                case "close":
                    if (!closed) {
                        // Set before closing, so a second close does nothing even if the first one
                        // threw.
                        closed = true;
                        try {
                            if (connection != null) {
                                connection.close();
                            }
                        } finally {
                            // In the finally block, so onClose runs even when closing the real
                            // connection fails; its Boolean result is ignored.
                            onClose.get();
                        }
                    }
                    return null;
                default:
                    if (closed) {
                        throw new SQLException("Connection is closed");
                    }
            }
            if (connection == null) {
                Pair<Connection, SQLException> opened = open.get();
                if (opened.getRight() != null) {
                    // The connection stays null, so the next call runs open again.
                    throw opened.getRight();
                }
                connection = opened.getLeft();
            }
            try {
                return method.invoke(connection, args);
            } catch (InvocationTargetException e) {
                // Unwraps the reflection wrapper so callers see the SQLException or other error
                // the real connection threw.
                throw e.getCause();
            }
        }
    }
}
