package com.soltevo.oci.platform.common.interfaces.data;

import com.soltevo.oci.platform.common.param.ParamException;

/**
 * An Exception whose cause is replaced by a remotable surrogate where needed,
 * so that the nested stack trace is preserved. Exceptions which are not java.*
 * exceptions will be replaced by their surrogates.
 */
public class NestedStackTraceException extends Exception {
    /**
     * The class is Serializable through Throwable, and this fixes its stream version.
     */
    private static final long serialVersionUID = 1L;

    public NestedStackTraceException() {
        super();
    }

    public NestedStackTraceException(String message) {
        super(message);
    }

    /**
     * The cause passes through remotableCause, so getCause() may return a different object than
     * the one passed in.
     */
    public NestedStackTraceException(Throwable ex) {
        super(ExceptionSurrogate.remotableCause(ex));
    }

    public NestedStackTraceException(String message, Throwable ex) {
        super(message, ExceptionSurrogate.remotableCause(ex));
    }

    /**
     * Demonstrates that java.* causes are kept as they are, while causes that
     * nest non-java.* exceptions are replaced.
     */
    public static void main(String[] args) {

        // First case: the whole chain is java.*, so both cause levels should keep their identity.
        RuntimeException rtedupe = new NullPointerException("this is nested");
        final Exception dse = new IllegalArgumentException("this is top", rtedupe);
        NestedStackTraceException ntse = new NestedStackTraceException("This is the NestedStackTraceException", dse);
        try {
            throw ntse;
        }
        catch( Exception e ) {
            // Output appears only on a mismatch, and only for the first one in this else-if chain.
            if( e != ntse )
                System.out.println("Caught is not expected exception");
            else if( e.getCause() != dse )
                System.out.println("cause is not expected cause");
            else if( e.getCause().getCause() != rtedupe )
                System.out.println("cause.cause is not expected cause");
            e.printStackTrace();
            System.err.println("---------------------");
            // Second case: ParamException is not in java.*, so both levels of the chain are
            // expected to be new objects.
            final Exception deje = new ParamException("this is nested");
            final Exception dse2 = new IllegalArgumentException("this is top", deje);
            ntse = new NestedStackTraceException("This is the NestedStackTraceException", dse2);
            try {
                throw ntse;
            }
            catch( Exception e2 ) {
                if( e2 != ntse )
                    System.out.println("Caught is not expected exception");
                else if( e2.getCause() == dse2 )
                    System.out.println("cause was not replaced");
                else if( e2.getCause().getCause() == deje )
                    System.out.println("cause.cause was not replaced");
                e2.printStackTrace();
            }
        }
    }
}
