/*
 * Manages a Java key store file used as a TLS trust store, chiefly for LDAPS servers.
 * downloadIfNeeded loads the store, tries a TLS handshake through SavingTrustManager, and if the
 * handshake fails it adds the server's captured certificate chain to the store and writes the file
 * back. loadCertificates builds a socket factory that trusts the store. getCertificateSummaries
 * lists its X.509 entries with SHA-1 and MD5 fingerprints, and addCertificate imports one
 * certificate from bytes. Every method reads the file again from keystorePath, so changes written
 * by one call are seen by the next.
 */
package com.soltevo.oci.platform.common.cert;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CertificateManager
{
   private static final Logger logger = LogManager.getLogger("seldania.ldap");

   private String keystorePath;
   private String keystorePassword;

   /**
    * Lowercase hex digits, indexed by nibble value in toHexString.
    */
   private static final char[] HEXDIGITS = "0123456789abcdef".toCharArray();

   /**
    * Uses the JSSE trust store system properties when they are set, and otherwise the JDK's
    * lib/security/cacerts file under java.home with its stock password.
    */
   public CertificateManager()
   {
      keystorePath = System.getProperty("javax.net.ssl.trustStore", Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts").toString());
      keystorePassword = System.getProperty("javax.net.ssl.trustStorePassword", "changeit");
   }

   public CertificateManager(String keystorePath, String keystorePassword)
   {
      this.keystorePath = keystorePath;
      this.keystorePassword = keystorePassword;
   }

   /**
    * Returns an empty list when the handshake succeeds. Otherwise it returns one summary per
    * certificate it imported. Any failure before saving is rethrown as CertificateManagerException
    * carrying the original message, including the missing-chain case. The timeout goes to
    * setSoTimeout, so it is in milliseconds and 0 waits without limit.
    */
   public List<CertificateSummary> downloadIfNeeded(String host, int port, int timeout) throws CertificateManagerException
   {
      List<CertificateSummary> certSummaries = new ArrayList<>();
      KeyStore keyStore;
      try
      {
         // Only negative ports are replaced with 636; port 0 is passed through unchanged.
         if (port < 0)
         {
            port = 636;
         }

         InputStream keyStoreInputStream = new FileInputStream(keystorePath);

         keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
         keyStore.load(keyStoreInputStream, keystorePassword.toCharArray());
         keyStoreInputStream.close();

         // Create a "default" JSSE X509TrustManager.
         TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
         tmf.init(keyStore);
         // Takes the first trust manager, which is the one built from keyStore. The chain check is
         // delegated to it.
         X509TrustManager defaultTrustManager = (X509TrustManager)tmf.getTrustManagers()[0];

         // Create a "saving" TrustManager (Proxy)
         SavingTrustManager tm = new SavingTrustManager(defaultTrustManager);

         SSLContext context = SSLContext.getInstance("TLS");
         context.init(null, new TrustManager[]{tm}, null);
         SSLSocketFactory factory = context.getSocketFactory();

         logger.debug("CertificateDownloader - Opening connection to {}:{}...", host, port);
         // The SSLSocket must be closed in both outcomes, so the close is in the finally block
         // whatever the handshake does.
         SSLSocket socket = (SSLSocket)factory.createSocket(host, port);
         socket.setSoTimeout(timeout);
         try
         {
            logger.debug("CertificateDownloader - Starting SSL handshake...");
            socket.startHandshake();
            logger.debug("CertificateDownloader - No errors, certificate is already trusted");
            return certSummaries;
         }
         catch (SSLException e)
         {
            // An SSLException here means the delegate rejected the chain. Execution continues to
            // the import below.
            logger.info("CertificateDownloader - Need to download and install certificate for IP " + host);
         }
         catch (Exception ex)
         {
            // Other handshake errors are only logged. The code then falls through to the chain
            // check, so a chain captured before the error is still imported.
            logger.error("CertificateDownloader error: ", ex);
         }
         finally
         {
            socket.close();
         }

         // The chain is set only if checkServerTrusted was reached. A connection that failed
         // earlier leaves it null.
         X509Certificate[] chain = tm.chain;
         if (chain == null)
         {
            throw new CertificateManagerException("Could not obtain server certificate chain from server " + host);
         }

         MessageDigest sha1 = MessageDigest.getInstance("SHA1");
         MessageDigest md5 = MessageDigest.getInstance("MD5");

         for (int i = 0; i < chain.length; i++)
         {
            X509Certificate cert = chain[i];
            // Both digests are fed the same DER bytes. digest() then resets each one for the next
            // certificate in the loop.
            sha1.update(cert.getEncoded());
            md5.update(cert.getEncoded());
            // digest() resets the digest, so each fingerprint is taken once
            String sha1Hex = toHexString(sha1.digest());
            String md5Hex = toHexString(md5.digest());
            logger.debug("CertificateDownloader - {} Subject {}", i + 1, cert.getSubjectDN());

            logger.debug(() -> "CertificateDownloader -   Issuer  " + cert.getIssuerDN());
            logger.debug(() -> "CertificateDownloader -   SHA1    " + sha1Hex);
            logger.debug(() -> "CertificateDownloader -   MD5     " + md5Hex);

            // Aliases are numbered from 1 in chain order. For example, host "dc1" with a
            // two-certificate chain gives "ldaps-dc1-1" and "ldaps-dc1-2". Importing again for the
            // same host overwrites those entries.
            String alias = "ldaps-" + host + "-" + (i + 1);
            keyStore.setCertificateEntry(alias, cert);
            certSummaries.add(new CertificateSummary(alias, cert, sha1Hex, md5Hex));
            logger.debug(() -> "CertificateDownloader - certificate was added to key store using alias '" + alias + "'");
         }
      }
      catch (Exception e)
      {
         throw new CertificateManagerException(e.getMessage(), e);
      }

      OutputStream out = null;
      try
      {
         // Overwrites the key store file in place with the updated store, using the same password.
         out = new FileOutputStream(keystorePath);
         keyStore.store(out, keystorePassword.toCharArray());
      }
      catch (Exception e)
      {
         throw new CertificateManagerException("Failed to save key store", e);
      }
      finally
      {
         if (out != null)
         {
            try
            {
               out.close();
            }
            catch (IOException e)
            {
            }
         }
      }
      return certSummaries;
   }

   /**
    * Builds a socket factory that trusts only what the key store trusts, because
    * SavingTrustManager delegates every server check. The chain it records is never read in this
    * method.
    */
   public SSLSocketFactory loadCertificates() throws CertificateManagerException
   {
      logger.debug("CertificateDownloader - Loading certificates!");
      try
      {
         InputStream keyStoreInputStream = new FileInputStream(keystorePath);
         KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
         keyStore.load(keyStoreInputStream, keystorePassword.toCharArray());
         keyStoreInputStream.close();

         TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
         tmf.init(keyStore);
         X509TrustManager defaultTrustManager = (X509TrustManager)tmf.getTrustManagers()[0];

         SavingTrustManager tm = new SavingTrustManager(defaultTrustManager);

         SSLContext context = SSLContext.getInstance("TLS");
         context.init(null, new TrustManager[]{tm}, null);
         return context.getSocketFactory();
      }
      catch (Exception e)
      {
         throw new CertificateManagerException("Failed to load certificates", e);
      }
   }

   /**
    * Uses fresh file contents on each call. Entries with no certificate or a non-X.509 certificate
    * are skipped, because instanceof is false for them. Fingerprints use the same space-separated
    * hex format as downloadIfNeeded.
    */
   public List<CertificateSummary> getCertificateSummaries() throws CertificateManagerException
   {
      logger.debug(() -> "CertificateDownloader - Retrieving certificates!");
      List<CertificateSummary> certSummaries = new ArrayList<>();
      try
      {
         InputStream keyStoreInputStream = new FileInputStream(keystorePath);
         KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
         keyStore.load(keyStoreInputStream, keystorePassword.toCharArray());
         keyStoreInputStream.close();

         MessageDigest sha1 = MessageDigest.getInstance("SHA1");
         MessageDigest md5 = MessageDigest.getInstance("MD5");

         Enumeration<String> aliasEnum = keyStore.aliases();
         while ((aliasEnum.hasMoreElements()))
         {
            String oneAlias = aliasEnum.nextElement();
            Certificate oneCertificate = keyStore.getCertificate(oneAlias);
            if (oneCertificate instanceof X509Certificate)
            {
               X509Certificate x509Certificate = (X509Certificate)oneCertificate;

               sha1.update(x509Certificate.getEncoded());
               md5.update(x509Certificate.getEncoded());

               // The digests can be reused across entries because each digest() call resets them.
               certSummaries.add(new CertificateSummary(oneAlias, x509Certificate, toHexString(sha1.digest()), toHexString(md5.digest())));
            }
         }
         return certSummaries;
      }
      catch (Exception e)
      {
         throw new CertificateManagerException("Failed to load certificates", e);
      }
   }

   /**
    * Parses the bytes with the X.509 CertificateFactory, stores the certificate under the given
    * alias (replacing an existing trusted entry of that name) and saves the file. It then returns
    * the summaries of every entry in the store, not just the new one.
    */
   public List<CertificateSummary> addCertificate(String alias, byte[] certificateInfo) throws CertificateManagerException
   {
      logger.debug("CertificateDownloader - Adding certificate from bytes!");

      KeyStore keyStore;

      try
      {
         InputStream keyStoreInputStream = new FileInputStream(keystorePath);
         keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
         keyStore.load(keyStoreInputStream, keystorePassword.toCharArray());
         keyStoreInputStream.close();

         CertificateFactory cf = CertificateFactory.getInstance("X.509");
         InputStream certificateInStream = new ByteArrayInputStream(certificateInfo);
         keyStore.setCertificateEntry(alias, cf.generateCertificate(certificateInStream));
      }
      catch (Exception e)
      {
         throw new CertificateManagerException("Failed to load certificates", e);
      }

      OutputStream out = null;
      try
      {
         out = new FileOutputStream(keystorePath);
         keyStore.store(out, keystorePassword.toCharArray());
      }
      catch (Exception e)
      {
         throw new CertificateManagerException("Failed to save key store", e);
      }
      finally
      {
         if (out != null)
         {
            try
            {
               out.close();
            }
            catch (IOException e)
            {
               logger.error("Failed to close keystore output stream, error:" + e.getMessage());
            }
         }
      }

      return getCertificateSummaries();
   }

   /**
    * Writes two hex digits and a space for each byte, so the result has a trailing space. For
    * example, bytes {0x0A, 0xFF} give "0a ff ".
    */
   private static String toHexString(byte[] bytes)
   {
      StringBuilder sb = new StringBuilder(bytes.length * 3);
      for (int b : bytes)
      {
         // A byte widened to int keeps its sign, so masking is needed. For example, -1 becomes
         // 255, then 255 >> 4 = 15 and 255 & 15 = 15, which gives "ff".
         b &= 0xff;
         sb.append(HEXDIGITS[b >> 4]);
         sb.append(HEXDIGITS[b & 15]);
         sb.append(' ');
      }
      return sb.toString();
   }

   /**
    * Records the server chain before delegating. As a result the chain is available to
    * downloadIfNeeded even when the delegate throws and the handshake fails.
    */
   private static class SavingTrustManager implements X509TrustManager
   {
      private final X509TrustManager tm;
      private X509Certificate[] chain;

      SavingTrustManager(X509TrustManager tm)
      {
         this.tm = tm;
      }

      @Override
      public X509Certificate[] getAcceptedIssuers()
      {
         return new X509Certificate[]{};
      }

      @Override
      public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
      {
      }

      @Override
      public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
      {
         // Assigned before the delegate runs so that a rejected chain is still kept.
         this.chain = chain;
         tm.checkServerTrusted(chain, authType);
      }
   }

   /**
    * Accepts every server chain without checking it and keeps adding the certificates to a list.
    * Client chains are only logged.
    */
   public static class CertificateReaderTrustManager implements X509TrustManager
   {
      private LinkedList<X509Certificate> certificates;

      public CertificateReaderTrustManager() throws NoSuchAlgorithmException
      {
         SSLContext.getInstance("TLS");
         certificates = new LinkedList<>();
      }

      @Override
      public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException
      {
         for (X509Certificate x509Certificate : x509Certificates)
         {
            logger.debug(() -> "certificate downloader - x509Certificate = " + x509Certificate + " - " + authType);
         }
      }

      @Override
      public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException
      {
         certificates.addAll(Arrays.asList(x509Certificates));
         logger.debug(() -> "certificate downloader - Received " + x509Certificates.length + " certificates");
      }

      @Override
      public X509Certificate[] getAcceptedIssuers()
      {
         // Returns every server certificate collected so far, across all handshakes that used this
         // instance.
         X509Certificate[] certs = new X509Certificate[certificates.size()];
         certificates.toArray(certs);
         return certs;
      }
   }

   /**
    * Points both the trust store and the key store properties at the same file, with the same
    * password and the platform's default store type.
    */
   public Properties buildJdbcConnectionProps()
   {
      Properties jdbcProperties = new Properties();
      jdbcProperties.setProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType());
      jdbcProperties.setProperty("javax.net.ssl.trustStorePassword", keystorePassword);
      jdbcProperties.setProperty("javax.net.ssl.keyStorePassword", keystorePassword);
      jdbcProperties.put("javax.net.ssl.trustStore", keystorePath);
      jdbcProperties.put("javax.net.ssl.keyStore", keystorePath);
      return jdbcProperties;
   }
}
