package com.soltevo.oci.platform.common.interfaces.session;

import com.soltevo.oci.common.util.SystemUtil;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * The {@code SessionFactory} provides access to EJB services. Services can be
 * provided in-process or remotely via {@link RemoteAppSessionFactory}.
 */
public class SessionFactory {
    /**
     * Created on the first local lookup and then reused. It is only touched inside synchronized
     * createSession.
     */
    private static Context initialContext = null;

    /**
     * Return a session EJB for the given 'jndiName'. If running as a remote
     * application, the lookup is delegated to {@link RemoteAppSessionFactory};
     * otherwise a shared InitialContext is used.
     */
    public synchronized static <E> E createSession(String jndiName) throws NamingException {
        // The remote check comes first, so a remote app never creates an InitialContext.
        if( SystemUtil.isRemoteApp() )
            return RemoteAppSessionFactory.INSTANCE.lookup( jndiName );

        if (initialContext == null) {
            initialContext = new InitialContext();
        }
        // This is an unchecked cast: a wrong type fails with ClassCastException where the caller
        // assigns the result.
        return (E) initialContext.lookup(jndiName);
    }

    /**
     * Return the server's default thread factory, or the JDK default,
     * depending on whether we are running remote or local.
     */
    public static ThreadFactory getSystemThreadFactory() throws NamingException {
        if( SystemUtil.isRemoteApp() ) {
            // remotes can not obtain the server's ThreadFactory,
            // so substitute the default.
            return Executors.defaultThreadFactory();
        } else /* JBOSS */ {
            // The JNDI name of the server's default managed thread factory.
            return (ThreadFactory) createSession("java:jboss/ee/concurrency/factory/default");
        }
    }

}
