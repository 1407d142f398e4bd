package com.soltevo.oci.platform.common.interfaces.data;

import java.lang.reflect.Constructor;

/**
 * For those exceptions that cannot be remoted, return a replacement Exception
 * object, which contains a copy of the stack trace and a copy of its name, but
 * which is still an Exception.
 */
public final class ExceptionSurrogate extends Exception {

    public ExceptionSurrogate() {
    }

    public ExceptionSurrogate( String message ) {
        super( message );
    }

    public ExceptionSurrogate( String message , Throwable ex ) {
        super( message , remotableCause( ex ) );
    }

    /**
     * @return a cause exception that can be remoted
     */
    public static Throwable remotableCause( Throwable ex ) {
        // A null cause also returns here, because instanceof is false for null.
        if( ( ex instanceof Exception ) == false || ex instanceof NestedStackTraceException || ex instanceof ExceptionSurrogate ) {
            // no need to make a surrogate for the cause because it is one of
            // these:
            // an Error or null,
            // or a NestedStackTraceException, which is already remotable,
            // or an Exception that has already been replaced
            // by an ExceptionSurrogate
            return ex;
        }

        // the cause is an Exception that's not a surrogate
        String classname = ex.getClass().getCanonicalName();
        if( classname == null ) {
            // anonymous and local classes have no canonical name
            classname = ex.getClass().getName();
        }
        // A java.* exception is kept as it is unless something further down its cause chain had to
        // be replaced.
        if( classname.startsWith( "java." ) ) {   // safe
            if( ex.getCause() == null )
                return ex;
            Throwable replacementCause = remotableCause( ex.getCause() );
            // This is an identity check: the same object means no cause below was replaced, so the
            // original chain is already remotable.
            if( replacementCause == ex.getCause() )
                return ex;

            // construct a replacement for this exception with a remotable cause
            try {
                // Rebuilding needs a public (String, Throwable) constructor. If it is missing or
                // throws, control falls through to the surrogate below.
                final Constructor<? extends Throwable> constructor = (Constructor<? extends Throwable>) ex.getClass().getConstructor( String.class , Throwable.class );
                final Throwable replacement = constructor.newInstance( ex.getMessage() , replacementCause );
                // The original trace is copied so the trace still points to where the original was
                // thrown.
                replacement.setStackTrace( ex.getStackTrace() );
                return replacement;
            }
            catch( Exception e ) {
                // okay, well, let's try to surrogate it
                // fall through
            }
        }

        // The message keeps the original class name, e.g. "[a.b.MyException] bad id". A null
        // message becomes "[a.b.MyException] null".
        final ExceptionSurrogate replacement = new ExceptionSurrogate( "[" + classname + "] " + ex.getMessage() , remotableCause( ex.getCause() ) );
        replacement.setStackTrace( ex.getStackTrace() );
        return replacement;
    }
}
