package com.soltevo.oci.platform.http;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.soltevo.oci.platform.http.jackson.ObjectMapperAccess;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Facade class to be used as a parent for other RMI HTTP Facades (RMI HTTP client wrapper methods).
 */
@SuppressWarnings("unused")
public abstract class RmiHttpFacade {
    private static final Logger logger = LogManager.getLogger();

    private final URL serverBaseURL;

    /**
     * Tenant sent on subsequent calls.
     */
    private final String tenantId;

    //Use everywhere the same object of ObjectMapper
    private ObjectMapper objectMapper = ObjectMapperAccess.getInstance().get();

    /*
    * Deprecated. Use RmiHttpFacade(String serverBaseURL, String tenantId) instead.
    * Constructor for serving RMI HTTP Facades. It is responsible mainly to keep the System Base URL.
    *
    * @param serverBaseURL URL to interact with. Prior to using this facade, System base URL must be set in its subclasses.
    */
    @Deprecated
    public RmiHttpFacade(String serverBaseURL) {
        // Passes a null tenant, which RmiHttpClient treats as sending no tenant header.
        this(serverBaseURL, null);
    }

    /**
     * Constructor for serving RMI HTTP Facades. It is responsible mainly to keep the System Base URL.
     *
     * @param serverBaseURL URL to interact with. Prior to using this facade, System base URL must be set in its subclasses.
     * @param tenantId tenant that should be sent on subsequent calls.
     */
    public RmiHttpFacade(String serverBaseURL, String tenantId) {
        // A malformed URL fails construction immediately instead of on the first call.
        try {
            this.serverBaseURL = new URL(serverBaseURL);
        } catch (MalformedURLException e) {
            logger.error(e.getMessage(), e);
            throw new RmiHttpRuntimeException(e.getMessage(), e);
        }

        this.tenantId = tenantId;
    }

    /**
     * Get the server base URL.
     * @return Server base URL.
     */
    protected URL getServerBaseURL() {
        return serverBaseURL;
    }

    protected String getTenantId() {
        return tenantId;
    }

    /**
     * Get a collection type to be used for JSON deserialization.
     *
     * @param collectionClass Collection class.
     * @param elementClass Element class.
     * @return CollectionType instance.
     */
    protected CollectionType collectionType(Class<? extends Collection> collectionClass, Class<?> elementClass) {
        // The result is a JavaType, so it can be passed to
        // RmiHttpClient.Builder.requestObject(Object, JavaType).
        return objectMapper.getTypeFactory().constructCollectionType(collectionClass, elementClass);
    }
}
