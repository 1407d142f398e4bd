package com.soltevo.oci.platform.common.cert;

import java.io.Serializable;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * SSL Certificate summary information
 */
public class CertificateSummary implements Serializable {
    /**
     * With the no-argument constructor every field stays null, and toString then prints "null" for
     * each.
     */
    private String alias;
    private String sha1;
    private String md5;
    private String type;
    private String issuer;
    private String owner;
    private BigInteger serial;
    private Date validFrom;
    private Date validUntil;

    /**
     * Constructor.
     */
    public CertificateSummary() {
    }

    /**
     * Constructor.
     *
     * @param alias alias name of {@link java.security.KeyStore keystore} entry
     * @param cert X509 SSL certificate
     * @param sha1 SHA-1 hash of certificate
     * @param md5 MD5 hash of certificate
     */
    public CertificateSummary(String alias, X509Certificate cert, String sha1, String md5) {
        // Only values read from the certificate are kept, not the certificate itself. cert must
        // not be null.
        this.alias = alias;
        this.type = cert.getType();
        // Issuer and owner are stored in their string form, as returned by getName().
        this.issuer = cert.getIssuerDN().getName();
        this.owner = cert.getSubjectDN().getName();
        this.serial = cert.getSerialNumber();
        this.validFrom = cert.getNotBefore();
        this.validUntil = cert.getNotAfter();
        // The fingerprints are stored as given. Nothing checks that they belong to this
        // certificate.
        this.sha1 = sha1;
        this.md5 = md5;
    }

    /**
     * @return alias name of {@link java.security.KeyStore keystore} entry
     */
    public String getAlias() {
        return alias;
    }

    /**
     * @return SHA-1 hash of certificate
     */
    public String getSha1() {
        return sha1;
    }

    /**
     * @return MD5 hash of certificate
     */
    public String getMd5() {
        return md5;
    }

    /**
     * @return the certificate type (ex: X.509)
     */
    public String getType() {
        return type;
    }

    /**
     * @return the distinguished issuer's name (X500Principal)
     */
    public String getIssuer() {
        return issuer;
    }

    /**
     * @return the distinguished subject's name (X500Principal)
     */
    public String getOwner() {
        return owner;
    }

    /**
     * @return serial number
     */
    public BigInteger getSerial() {
        return serial;
    }

    /**
     * @return first time point at which certificate is valid
     */
    public Date getValidFrom() {
        return validFrom;
    }

    /**
     * @return first point when certificate is no longer valid
     */
    public Date getValidUntil() {
        return validUntil;
    }

    /**
     * @see Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        // One labelled field per line, in a fixed order. Null fields print as "null".
        builder.append("Alias name: ").append(alias).append("\n");
        builder.append("Type: ").append(type).append("\n");
        builder.append("Owner: ").append(owner).append("\n");
        builder.append("Issuer: ").append(issuer).append("\n");
        builder.append("Serial number: ").append(serial).append("\n");
        // Dates print through Date.toString, so they appear in the JVM default time zone.
        builder.append("Valid from: ").append(validFrom).append(" until: ").append(validUntil).append("\n");
        builder.append("Certificate fingerprints:\n");
        builder.append("     MD5:  ").append(md5).append("\n");
        builder.append("     SHA1: ").append(sha1).append("\n");

        return builder.toString();
    }
}
