/*
 * Holds fixed status texts about the vault encryption keys and, once at class load, builds an HTML
 * remediation message that links to the onlineHelpUrl entry of the vault resource bundle.
 */
package com.soltevo.oci.common.vault;

import java.util.ResourceBundle;

/**
 * This class provides message constants describing the state of the vault encryption keys.
 */

public class SecurityMessages {

    public static final String STATUS_MESSAGE_WARNING = "Security risk: default encryption keys detected";

    public static final String DETAIL_MESSAGE_OK = "Encryption keys secure: unique, non-default encryption keys detected";

    public static final String REMEDIATION_MESSAGE_WITH_HYPERLINK;

    static {
        // A missing vault bundle or onlineHelpUrl key throws MissingResourceException here, which
        // makes class initialization fail.
        ResourceBundle resources = ResourceBundle.getBundle("vault");
        String docCenterUrl = resources.getString("onlineHelpUrl");
        //Both "title" and "href" point to the same URL.
        REMEDIATION_MESSAGE_WITH_HYPERLINK = "To change encryption keys, see Security Management in the "
                + "<a href=" + "\"" + docCenterUrl + "\" "
                + "title=" + "\"" + docCenterUrl + "\">" + "Documentation Center" + "</a>.";
    }

    /**
     * The private constructor stops callers from creating instances.
     */
    private SecurityMessages(){}
}
