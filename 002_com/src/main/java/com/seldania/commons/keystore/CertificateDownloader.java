/*
 * Trusts a TLS server by saving its certificate chain into a keystore file, then builds socket
 * factories and JDBC properties from that same file. downloadIfNeeded loads or creates the
 * keystore and handshakes through SavingTrustManager, which records the chain the server sent
 * before handing it to the real check. If the handshake fails, it stores every certificate in the
 * chain under an alias built from the host and rewrites the file. loadCertificates reads the file
 * without a create fallback, so it needs downloadIfNeeded or an existing file first.
 * CertificateReaderTrustManager is a separate collector that these methods do not use.
 */
package com.seldania.commons.keystore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.LinkedList;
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

public class CertificateDownloader
{

	private static final Logger logger = LogManager.getLogger(CertificateDownloader.class);

	/**
	 * Path of the keystore file that every method reads or writes; the same password both opens
	 * and stores the keystore and is exported by buildJdbcConnectionProps.
	 */
	private final String keystorePath;
	private final String keystorePassword;

	public CertificateDownloader(String keystorePath, String keystorePassword)
	{
		this.keystorePath = keystorePath;
		this.keystorePassword = keystorePassword;
	}

	/**
	 * Loads or creates a keystore of the default type and checks the connection to the given host and port. If the server certificate is
	 * already trusted nothing is changed, otherwise the server certificate chain is added to the keystore and the keystore is saved.
	 *
	 * @param host
	 * @param port Negative value means default port of 443(https)
	 * @param timeout
	 * @throws CertificateDownloaderException
	 */
	public void downloadIfNeeded(String host, int port, int timeout) throws CertificateDownloaderException
	{
		KeyStore keyStore;

		try
		{
			// Only negative ports are replaced, so zero is passed through to the connect call
			// unchanged.
			if (port < 0)
			{
				port = 443;
			}
			// The JVM default store type is used here, in loadCertificates and in
			// buildJdbcConnectionProps, so a file written here is read back with the same type.
			keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

			// keystore location is passed in the constructor.
			if (new File(keystorePath).exists())
			{
				if (logger.isDebugEnabled())
				{
					logger.debug("CertificateDownloader - reading existing keystore.");
				}
				InputStream in = Files.newInputStream(Paths.get(keystorePath));
				keyStore.load(in, keystorePassword.toCharArray());
				in.close();
			}
			else
			{
				if (logger.isDebugEnabled())
				{
					logger.debug("CertificateDownloader - creating new keystore.");
				}
				// Loading a null stream initializes an empty keystore; the password only matters
				// later, when store writes the file.
				keyStore.load(null, keystorePassword.toCharArray());
			}

			SSLContext context;
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// Initializing from the loaded keystore means only certificates already in the file
			// decide whether the handshake succeeds; the first manager is cast on the assumption
			// that it is an X509TrustManager.
			tmf.init(keyStore);
			X509TrustManager defaultTrustManager = (X509TrustManager)tmf.getTrustManagers()[0];
			// The wrapper keeps the chain even when the delegate rejects it, which is what lets
			// the code below install an untrusted chain after the handshake throws.
			SavingTrustManager tm = new SavingTrustManager(defaultTrustManager);
			context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[]
			{
				tm
			}, null);
			SSLSocketFactory factory = context.getSocketFactory();

			if (logger.isDebugEnabled())
			{
				logger.debug("CertificateDownloader - Opening connection to" + host + ":" + port + "...");
			}
			SSLSocket socket = (SSLSocket)factory.createSocket();
			// The same timeout in milliseconds limits the TCP connect and each read during the
			// handshake; zero means no limit for either.
			socket.connect(new InetSocketAddress(host, port), timeout);
			socket.setSoTimeout(timeout);
			try
			{
				if (logger.isDebugEnabled())
				{
					logger.debug("CertificateDownloader - Starting SSL handshake...");
				}
				// A successful handshake returns early and skips the store step, so a server that
				// is already trusted leaves the file untouched.
				socket.startHandshake();
				if (logger.isDebugEnabled())
				{
					logger.debug("CertificateDownloader - No errors, certificate is already trusted");
				}
				return;
			}
			catch (SSLException e)
			{
				// not valid certificate, download certificate and install it
				logger.info("CertificateDownloader - Need to download and install certificate for IP " + host + ", port " + port);
			}
			finally
			{
				// The close runs both on the early return and after an SSLException; other
				// IOExceptions from the handshake still close the socket and then reach the outer
				// catch.
				socket.close();
			}

			X509Certificate[] chain = tm.chain;
			// A null chain means checkServerTrusted was never called, because the handshake failed
			// before the server certificate was checked.
			if (chain == null)
			{
				throw new CertificateDownloaderException("Could not obtain server certificate chain from server " + host);
			}

			// reading the certificate;
			MessageDigest sha1 = MessageDigest.getInstance("SHA1");
			// The digests are only fed while debug logging is on, and digest() resets each one so
			// the next certificate starts fresh.
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			for (int i = 0; i < chain.length; i++)
			{
				X509Certificate cert = chain[i];
				if (logger.isDebugEnabled())
				{
					logger.debug("CertificateDownloader - " + (i + 1) + " Subject " + cert.getSubjectDN());
					logger.debug("CertificateDownloader -   Issuer  " + cert.getIssuerDN());
					sha1.update(cert.getEncoded());
					logger.debug("CertificateDownloader -   SHA1    " + toHexString(sha1.digest()));
					md5.update(cert.getEncoded());
					logger.debug("CertificateDownloader -   MD5     " + toHexString(md5.digest()));

				}

				// Aliases are the host plus the one-based position: host h with a
				// three-certificate chain gives h-1, h-2 and h-3. Running again for the same host
				// overwrites those trusted entries instead of adding duplicates.
				String alias = new StringBuilder(host).append('-').append((i + 1)).toString();
				keyStore.setCertificateEntry(alias, cert);

				if (logger.isDebugEnabled())
				{
					logger.debug("CertificateDownloader - certificate was added to key store using alias '" + alias + "'");
				}
			}
		}
		catch (IOException e)
		{
			throw new CertificateDownloaderException(e.getMessage(), e);
		}
		catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | KeyManagementException e)
		{
			throw new CertificateDownloaderException("Failed to install certificate", e);
		}

		// Reached only after the chain was added; the whole keystore, earlier entries included, is
		// written over the file at keystorePath.
		try (OutputStream out = Files.newOutputStream(Paths.get(keystorePath)))
		{
			keyStore.store(out, keystorePassword.toCharArray());
		}
		catch (NoSuchAlgorithmException | IOException | CertificateException | KeyStoreException e)
		{
			throw new CertificateDownloaderException("Failed to save key store", e);
		}
	}

	/**
	 * Returns a socket factory that trusts exactly the certificates in the keystore file; a
	 * missing file surfaces as a CertificateDownloaderException wrapping the IOException.
	 */
	public SSLSocketFactory loadCertificates() throws CertificateDownloaderException
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("CertificateDownloader - Loading certificates!");
		}

		KeyStore keyStore;

		try
		{
			InputStream in;
			in = Files.newInputStream(Paths.get(keystorePath));
			keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			keyStore.load(in, keystorePassword.toCharArray());
			in.close();

			SSLContext context;
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(keyStore);
			X509TrustManager defaultTrustManager = (X509TrustManager)tmf.getTrustManagers()[0];
			// The recorded chain is never read here, so trust decisions come from the delegate
			// alone.
			SavingTrustManager tm = new SavingTrustManager(defaultTrustManager);
			context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[]
			{
				tm
			}, null);
			return context.getSocketFactory();
		}
		catch (NoSuchAlgorithmException | IOException | CertificateException | KeyStoreException | KeyManagementException e)
		{
			throw new CertificateDownloaderException("Failed to load certificates", e);
		}

	}

	/**
	 * Keeps the chain most recently passed to checkServerTrusted and then delegates; client checks
	 * are unsupported, and it reports no accepted issuers.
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
		public void checkClientTrusted(X509Certificate[] chain, String authType)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
		{
			// Assigning before delegating keeps the chain even when the delegate throws
			// CertificateException.
			this.chain = chain;
			this.tm.checkServerTrusted(chain, authType);
		}
	}

	private final static char[] HEXDIGITS = "0123456789abcdef".toCharArray();

	/**
	 * Writes each byte as two lowercase hex digits followed by a space, so the bytes 0x0A and 0xFF
	 * become "0a ff " with a trailing space.
	 */
	private static String toHexString(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder(bytes.length * 3);
		for (int b : bytes)
		{
			// Masking undoes sign extension, so byte -1 becomes 255 and indexes HEXDIGITS at 15
			// and 15 instead of a negative position.
			b &= 0xff;
			sb.append(HEXDIGITS[b >> 4]);
			sb.append(HEXDIGITS[b & 15]);
			sb.append(' ');
		}
		return sb.toString();
	}

	/**
	 * An @{link X509TrustManager} that collects the certificates (chain) received from the server.
	 */
	public static class CertificateReaderTrustManager implements X509TrustManager
	{

		/**
		 * Chains from every server check are appended, so an instance that is reused returns the
		 * certificates of all the handshakes it has seen.
		 */
		private final LinkedList<X509Certificate> certificates;

		public CertificateReaderTrustManager() throws NoSuchAlgorithmException
		{
			super();
			SSLContext.getInstance("TLS");
			certificates = new LinkedList<X509Certificate>();
		}

		/**
		 * need not do anything here, as we are only interested in downloading the certificate(s)
		 */
		@Override
		public void checkClientTrusted(X509Certificate[] x509Certificates, String string)
		{
			if (logger.isDebugEnabled())
			{
				for (X509Certificate x509Certificate : x509Certificates)
				{
					logger.debug("certificate downloader - x509Certificate = " + x509Certificate + " - " + string);
				}
			}
		}

		/**
		 * just adds the received chain of certificates to the linked list, so we will be able to extract it
		 */
		@Override
		public void checkServerTrusted(X509Certificate[] x509Certificates, String string)
		{
			// Never throws, so every server chain is accepted and appended in the order received.
			certificates.addAll(Arrays.asList(x509Certificates));
			if (logger.isDebugEnabled())
			{
				logger.debug("certificate downloader - Received " + x509Certificates.length + " certificates");
			}
		}

		@Override
		public X509Certificate[] getAcceptedIssuers()
		{
			// The reported issuers are the collected server certificates, which stay empty until a
			// server check has run.
			X509Certificate[] certs = new X509Certificate[certificates.size()];
			certificates.toArray(certs);
			return certs;

		}
	}

	/**
	 * Builds a properties object with the keystore location and password properties
	 *
	 * @return Properties for use by a DB client to trust the keystore
	 */
	public Properties buildJdbcConnectionProps()
	{
		// The same path and password go under both the trust store and the key store keys, so one
		// file serves both roles, typed as the JVM default it was written with.
		Properties jdbcProperties = new Properties();

		jdbcProperties.setProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType());
		jdbcProperties.setProperty("javax.net.ssl.trustStorePassword", keystorePassword);
		jdbcProperties.setProperty("javax.net.ssl.keyStorePassword", keystorePassword);

		jdbcProperties.put("javax.net.ssl.trustStore", keystorePath);

		jdbcProperties.put("javax.net.ssl.keyStore", keystorePath);

		return jdbcProperties;
	}
}
