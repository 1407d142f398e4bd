/*
 * Wraps a RESTEasy client that sends requests through a pooled client from HttpClientAccess and
 * maps JSON with the shared object mapper. A shared instance with the configured timeout is built
 * at class load. Any other timeout gets a new instance whose HTTP client and pool are separate and
 * have no shutdown hook. close removes the hook, if any, before closing the client, so the hook
 * cannot run afterwards on the closed client.
 */
package com.soltevo.oci.platform.http;

import com.soltevo.oci.platform.http.jackson.ObjectMapperAccess;

import java.util.concurrent.TimeUnit;

import org.apache.http.client.CookieStore;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.jboss.resteasy.client.jaxrs.ResteasyClientBuilder;
import org.jboss.resteasy.client.jaxrs.engines.ApacheHttpClient43Engine;
import org.jboss.resteasy.plugins.providers.jackson.ResteasyJackson2Provider;

public class ResteasyClientAccess implements AutoCloseable {
    private static final Logger logger = LogManager.getLogger();
    private static final ResteasyClientAccess INSTANCE = new ResteasyClientAccess(-1);
    private ResteasyClient resteasyClient;
    private CookieStore cookieStore;

    private ResteasyClientShutdownHook shutdownHook;

    private ResteasyClientAccess(Integer readTimeout) {
        this(readTimeout, true);
    }

    /**
     * The HTTP client comes from HttpClientAccess with the same timeout, so -1 reuses its shared
     * client while other values get a new pool.
     */
    private ResteasyClientAccess(Integer readTimeout, boolean addShutdownHook) {
        CustomJacksonProvider customJacksonProvider = new CustomJacksonProvider();
        customJacksonProvider.setMapper(ObjectMapperAccess.getInstance().get());

        try {
            resteasyClient = new ResteasyClientBuilder()
                    .httpEngine(new ApacheHttpClient43Engine(HttpClientAccess.getInstance(readTimeout, addShutdownHook).get(),
                            () -> {
                                // Runs once per request, building a fresh context and reading the
                                // cookieStore field at that moment, not when the client was built.
                                HttpContext localContext = new BasicHttpContext();
                                localContext.setAttribute(HttpClientContext.COOKIE_STORE, cookieStore);

                                return localContext;
                            }))
                    .register(customJacksonProvider, 100)
                    // read timeout is given in seconds
                    .readTimeout(readTimeout, TimeUnit.SECONDS)
                    .build();
        } catch (Exception cause) {
            throw new RmiHttpRuntimeException("Errors creating rest easy client.", cause);
        }
        if (addShutdownHook) {
            shutdownHook = new ResteasyClientShutdownHook(resteasyClient);
            Runtime.getRuntime().addShutdownHook(shutdownHook);
        }
        logger.info("Resteasy client has been created.");
    }

    public ResteasyClient get() {
        return resteasyClient;
    }

    /**
     * @param readTimeout timeout in seconds
     */
    public static ResteasyClientAccess getInstance(Integer readTimeout) {
        // Example: 30 gives a new client with a 30 second read timeout and no shutdown hook, while
        // null or -1 returns the shared instance.
        if (readTimeout == null || readTimeout == -1) {
            return INSTANCE;
        } else {
            // a non-default client has no shutdown hook and must be closed by the caller
            return new ResteasyClientAccess(readTimeout, false);
        }
    }
    public static ResteasyClientAccess getInstance() {
        return getInstance(null);
    }

    @Override
    public void close() {
        // Removing the hook first keeps it from running on a closed client. removeShutdownHook
        // throws IllegalStateException once shutdown has begun, and that failure is logged here.
        if (shutdownHook != null) {
            try {
                Runtime.getRuntime().removeShutdownHook(shutdownHook);
            } catch (Throwable thr) {
                logger.error("Failed to remove shutdown hook");
            }
        }

        if (this.resteasyClient != null) {
            logger.info("Closing resteasy client.");
            this.resteasyClient.close();
            // Clearing the field makes a second close do nothing, and get returns null afterwards.
            this.resteasyClient = null;
        }
    }


    private static class CustomJacksonProvider extends ResteasyJackson2Provider {
    }

    private static class ResteasyClientShutdownHook extends Thread {
        private ResteasyClient resteasyClient;

        ResteasyClientShutdownHook(ResteasyClient resteasyClient) {
            this.resteasyClient = resteasyClient;
        }

        @Override
        public void run() {
            if (this.resteasyClient != null) {
                logger.info("Closing resteasy client.");
                this.resteasyClient.close();
                this.resteasyClient = null;
            }
        }
    }
}
