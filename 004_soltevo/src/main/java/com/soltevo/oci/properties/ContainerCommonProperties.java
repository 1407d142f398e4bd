/*
 * Builds in-cluster Kubernetes service names from a namespace that is read once, when the class
 * loads, from the NAMESPACE_NAME property, with oci as the fallback.
 */
package com.soltevo.oci.properties;

public class ContainerCommonProperties {
    private static final String CLUSTER_NAMESPACE_PROPERTY_NAME = "NAMESPACE_NAME";

    private static final String clusterNamespace = ContainerInjectedProperties.getString(
            CLUSTER_NAMESPACE_PROPERTY_NAME, "oci");

    public static String getK8sClusterNamespace() {
        return clusterNamespace;
    }

    public static String getK8sClusterServiceFQDN(String hostName) {
        return String.format("%s.%s.svc.cluster.local", hostName, clusterNamespace);
    }

    public static String getK8sClusterServiceURI(String hostName, int port) {
        return String.format("https://%s.%s.svc.cluster.local:%d", hostName, clusterNamespace, port);
    }
}
