/*
 * STAND-IN: the acquisition server's RMI-over-HTTP client (outside code), as the security admin
 * tool (013_tool) calls it. Each call is one RmiHttpClient POST of typed JSON (011's
 * ObjectMapperAccess) to PATH + "<method>/<argument count>"; the acquisition server stand-in
 * (com.soltevo.oci.stubs.acquisition.AcquisitionServerStub) serves the same paths.
 */
package com.soltevo.acquisition.aquisitionserverside.interfaces.remote;

import com.fasterxml.jackson.core.type.TypeReference;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.AcquisitionUnit;
import com.soltevo.acquisition.aquisitionserverside.interfaces.data.DataSourceAttribute;
import com.soltevo.oci.platform.http.RmiHttpClient;
import com.soltevo.oci.platform.http.RmiHttpFacade;

import java.util.Map;

public class AcquisitionServerSessionEjbHttpClient extends RmiHttpFacade {

    public static final String PATH = "/rmi/AcquisitionServerSessionEjb/";

    public AcquisitionServerSessionEjbHttpClient(String serverUrl) {
        super(serverUrl, null);
    }

    public AcquisitionUnit getAcquisitionUnitByUuid(String uuid) {
        return RmiHttpClient.<AcquisitionUnit>builder()
                .serverBaseURL(getServerBaseURL())
                .path(PATH + "getAcquisitionUnitByUuid/1")
                .requestObject(uuid)
                .responseClass(AcquisitionUnit.class)
                .build()
                .execute();
    }

    /**
     * Returns the data-source secrets of the unit by data source id and attribute name, encrypted
     * with the given public key (X.509 encoded).
     */
    public Map<Long, Map<String, DataSourceAttribute>> rekeyDatasources(long auId, byte[] publicKey) {
        return RmiHttpClient.<Map<Long, Map<String, DataSourceAttribute>>>builder()
                .serverBaseURL(getServerBaseURL())
                .path(PATH + "rekeyDatasources/2")
                .requestObject(new RekeyRequest(auId, publicKey, null))
                .responseType(new TypeReference<Map<Long, Map<String, DataSourceAttribute>>>() {
                })
                .build()
                .execute();
    }

    /**
     * Hands the secrets re-encrypted with the new public key back; true when the server took them.
     */
    public boolean rekeyDatasources(long auId, byte[] newPublicKey, Map<Long, Map<String, DataSourceAttribute>> attributes) {
        Boolean accepted = RmiHttpClient.<Boolean>builder()
                .serverBaseURL(getServerBaseURL())
                .path(PATH + "rekeyDatasources/3")
                .requestObject(new RekeyRequest(auId, newPublicKey, attributes))
                .responseClass(Boolean.class)
                .build()
                .execute();
        return Boolean.TRUE.equals(accepted);
    }

    /** The arguments of both rekeyDatasources calls. */
    public static class RekeyRequest {
        public long auId;
        public byte[] publicKey;
        public Map<Long, Map<String, DataSourceAttribute>> attributes;

        public RekeyRequest() {
        }

        RekeyRequest(long auId, byte[] publicKey, Map<Long, Map<String, DataSourceAttribute>> attributes) {
            this.auId = auId;
            this.publicKey = publicKey;
            this.attributes = attributes;
        }
    }
}
