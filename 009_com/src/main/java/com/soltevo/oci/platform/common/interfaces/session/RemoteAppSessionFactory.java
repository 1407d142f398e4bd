package com.soltevo.oci.platform.common.interfaces.session;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * APPLICATION CODE SHOULD NOT USE THIS CLASS! SEE {@link SessionFactory}.
 * <p>
 * The singleton {@code RemoteAppSessionFactory} is meant to provide access to
 * EJB services running on a remote server. Lookups are not supported and throw
 * a RuntimeException.
 */
public class RemoteAppSessionFactory {

    /**
     * This is the only instance, because the constructor is private.
     */
    public static final RemoteAppSessionFactory INSTANCE = new RemoteAppSessionFactory();

    /**
     * This field is volatile so isInited() can read it without taking the lock.
     */
    private volatile boolean inited = false;
    /**
     * This field is written only while holding the lock on INSTANCE.
     */
    private int timeoutMillis;

    private RemoteAppSessionFactory() {
    }

    /**
     * Initialize the factory with the default timeout.
     */
    public void init(final String hostname, final String port,
                     final String user, final String password, final X509TrustManager trustManager) {
        // The default is a 1000 ms timeout, with exceptions logged.
        init(hostname, port, user, password, trustManager, 1000, true);
    }

    public void init(final String hostname, final String port,
                     final X509TrustManager trustManager, final X509ExtendedKeyManager keyManager) {
        // This is the certificate variant: there is no user or password, and the key manager
        // identifies the client.
        init(hostname, port, trustManager, keyManager , 1000, true);
    }

    /**
     * Initialize the factory.
     *
     * @param timeoutMillis timeout used by lookup()
     */
    public void init(final String hostname, final String port,
                     final String user, final String password, final X509TrustManager trustManager,
                     final int timeoutMillis, final boolean logExceptions) {
        init( hostname , port , user , password , trustManager , null , timeoutMillis , logExceptions );
    }

    public void init(final String hostname, final String port,
                     final X509TrustManager trustManager, final X509ExtendedKeyManager keyManager,
                     final int timeoutMillis, final boolean logExceptions) {
        init( hostname , port , null , null , trustManager , keyManager , timeoutMillis , logExceptions );
    }

    /**
     * Of all these arguments, only timeoutMillis is stored.
     */
    private void init(final String hostname, final String port,
                      final String user, final String password, final X509TrustManager trustManager,
                      final X509ExtendedKeyManager keyManager,
                      final int timeoutMillis, final boolean logExceptions) {
        // Init and close() lock the same monitor, so setting and clearing inited cannot
        // interleave.
        synchronized( INSTANCE ) {
            this.timeoutMillis = timeoutMillis;
            inited = true;
        }
    }

    private InitialContext createRootEjbNamingContext() throws NamingException {
        throw new RuntimeException( "RemoteAppSessionFactory: invalid use" );
    }

    /**
     * JNDI lookup to the remote server without retry; not supported.
     */
    public <E> E lookupNoRetry(String jndiName) throws NamingException {
        // A timeout of 0 means no retry.
        return lookup( jndiName , 0 );
    }

    /**
     * JNDI lookup to the remote server using the configured timeout; not supported.
     */
    public <E> E lookup(String jndiName) throws NamingException {
        // This uses the timeout from the last init, or 0 if init was never called.
        return lookup( jndiName , timeoutMillis );
    }

    @SuppressWarnings("unchecked")
    private <E> E lookup(String jndiName , int timeoutMillis) throws NamingException {
        // This always throws a RuntimeException, not a NamingException, whether or not the factory
        // was inited.
        throw new RuntimeException( "RemoteAppSessionFactory: invalid use" );
    }

    public boolean isInited() {
        return inited;
    }

    /**
     * Deinitialize this factory
     */
    public void close() {
        synchronized( INSTANCE ) {
            closeRootEjbNamingContext();
            inited = false;
        }
    }

    private void closeRootEjbNamingContext() {
    }

}
