/*
 * Provides static helpers for a command-line security tool: zipping and swapping vault directories
 * and fixing their POSIX owner, group and mode; logging in over mutual TLS to get a JWT; changing
 * key store and trust store passwords; and deciding whether the caller is privileged. Two volatile
 * static fields hold shared state. tlsContext must be set by initTlsContext before auLogin, the
 * password changes, getServerUrl or getAuUuid run. jwt is filled by auLogin and read by
 * CustomRequestInterceptor, so a login must succeed before intercepted requests go out. Proxy
 * settings come from system properties first and the vault second.
 */
package com.soltevo.oci.security.tool;

import com.google.common.base.Preconditions;
import com.soltevo.oci.common.vault.Vault;
import com.soltevo.oci.common.vault.VaultFactory;
import com.soltevo.oci.platform.common.util.FileUtil;
import com.soltevo.oci.platform.http.DomainHostnameVerifier;
import com.soltevo.oci.security.tool.tls.TlsContext;
import com.soltevo.oci.security.tool.tls.TlsUtils;
import com.seldania.sanscreen.acquisition.util.FileUtils;
import com.seldania.sanscreen.acquisition.util.SystemUtil;

import java.io.Console;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings("SpellCheckingInspection")
public class CommonUtils {

    private static final Logger logger = LogManager.getLogger(CommonUtils.class);

    /**
     * Prefix put before the cached JWT in the Authorization header; the trailing space separates
     * the scheme from the token.
     */
    private static final String BEARER = "Bearer ";

    /**
     * Published once by initTlsContext and read only through getTlsContext, which throws
     * IllegalStateException while this is still null; volatile so a value set on one thread is
     * seen by others.
     */
    private static volatile TlsContext tlsContext = null;
    /**
     * Raw Authorization header value from the last successful auLogin; getJwt throws until it is
     * set.
     */
    private static volatile String jwt = null;

    /**
     * Static helpers only, so no instances are created.
     */
    private CommonUtils() {
    }

    /**
     * Zips the entries found directly inside backupRootDir/vaultDir into
     * filePrefix-yyyy-MM-dd-HH-mm-ss-SSS.zip under backupDir, or under the system vault backup
     * directory when backupDir is null. Entry names are relative to backupRootDir. The archive is
     * then limited to rw-rw---- and given the reference ownership via setOcisysOwner. Returns the
     * archive path.
     */
    public static Path backupVault(Path vaultDir, Path backupRootDir, String backupDir, String filePrefix) throws IOException {
        if(backupDir == null) {
            backupDir = SystemUtil.getVaultBackupDir().toFile().getAbsolutePath();
        }

        // The timestamp goes to the millisecond, so the two backups of a key rotation keep their own files.
        String backupFile = new File(backupDir, String.format(filePrefix + "-%s.zip", new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS").format(new Date()))).toString();
        // createDirectories does nothing when the directory already exists, so repeated backups
        // into one folder work.
        Files.createDirectories(Path.of(backupDir));

        // Only the immediate entries of the vault directory are listed, each as a path relative to
        // backupRootDir.
        List<String> contents = new ArrayList<>(vaultFiles(backupRootDir, vaultDir));
        // The key is the base directory that the relative names are resolved against; a single
        // base is used here.
        Map<String, Collection<String>> baseToFileNames = new HashMap<>();
        baseToFileNames.put(backupRootDir.toString(), contents);
        File backupFileObj = new File(backupFile);
        FileUtil.toZipRelative(baseToFileNames, backupFileObj);
        // Owner and group get read and write, others get nothing; this is applied before the
        // ownership change.
        FileUtils.restrictFilePermissions(backupFileObj, "rw-rw----");
        Path backupFilePath = backupFileObj.toPath();
        // On non-Linux systems setOcisysOwner returns without acting.
        setOcisysOwner(backupFilePath);
        return backupFilePath;
    }

    /**
     * Lists home.resolve(path) and cuts the home prefix plus one separator character from each
     * entry. For example home /opt/x and path vault turn /opt/x/vault/a.key into vault/a.key. The
     * cut relies on every listed path starting with home followed by a separator. A missing or
     * unreadable directory makes listFiles return null, which gives an empty list.
     */
    private static List<String> vaultFiles(Path home, Path path) {
        File[] serverVaultFiles = home.resolve(path).toFile().listFiles();
        return Arrays.stream(serverVaultFiles == null ? new File[0] : serverVaultFiles)
                .map(File::getPath)
                .map(filename -> filename.substring(home.toString().length() + 1))
                .collect(Collectors.toList());
    }

    /**
     * Recursive delete of the directory and everything below it through commons-io.
     */
    public static void deleteDir(Path path) throws IOException {
        org.apache.commons.io.FileUtils.deleteDirectory(path.toFile());
    }

    /**
     * Replaces the current vault with newVaultDir. On Linux it first reads the current owner and
     * group. It then backs the current vault up into the default backup directory, deletes it,
     * moves the new directory into its place and reapplies the saved owner, group and permissions.
     * Owner and group must be read before deleteDir removes the directory they come from.
     */
    public static void swapVault(Path currentVaultDir, Path backupRootDir, Path newVaultDir, String filePrefix) throws Exception {
        UserPrincipal currentVaultOwner = null;
        GroupPrincipal currentVaultGroup = null;
        if (SystemUtil.isLinux()) {
            currentVaultOwner = getOwner(currentVaultDir);
            currentVaultGroup = getGroup(currentVaultDir);
        }
        backupVault(currentVaultDir, backupRootDir, null, filePrefix);
        deleteDir(currentVaultDir);
        org.apache.commons.io.FileUtils.moveDirectory(newVaultDir.toFile(), currentVaultDir.toFile());
        // On non-Linux systems the principals stay null, and setOcisysOwner returns without using
        // them.
        setOcisysOwner(currentVaultDir, currentVaultOwner, currentVaultGroup);
    }

    /**
     * Each call asks VaultFactory for the vault at the system vault directory; getProxySetting and
     * the password changes call this repeatedly.
     */
    public static Vault getAuVault() {
        return VaultFactory.getVault(SystemUtil.getAuVaultDir());
    }

    /**
     * Files.getFileAttributeView returns null where POSIX attributes are unsupported, so callers
     * use this only on Linux.
     */
    public static UserPrincipal getOwner(Path filePath) throws IOException {
        PosixFileAttributeView view = Files.getFileAttributeView(filePath, PosixFileAttributeView.class);
        PosixFileAttributes attrs = view.readAttributes();
        return attrs.owner();
    }

    /**
     * Same lookup as getOwner, returning the group principal instead.
     */
    public static GroupPrincipal getGroup(Path filePath) throws IOException {
        PosixFileAttributeView view = Files.getFileAttributeView(filePath, PosixFileAttributeView.class);
        PosixFileAttributes attrs = view.readAttributes();
        return attrs.group();
    }

    public static void printHelp(Options options) {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp("securityadmin", Constants.HELP_HEADER, options, "\nPlease report issues to NetApp Support", true);
    }

    /**
     * Widens the output to 148 columns and uses AU_HELP_HEADER.
     */
    public static void printAuHelp(Options options) {
        HelpFormatter formatter = new HelpFormatter();
        formatter.setWidth(148);
        formatter.printHelp("securityadmin", Constants.AU_HELP_HEADER, options, "\nPlease report issues to NetApp Support", true);
    }

    /**
     * Picks the displayed command by operating system: the .bat launcher on Windows and the plain
     * script elsewhere, both followed by -pr.
     */
    public static void printAuProxyHelp(Options options) {
        HelpFormatter formatter = new HelpFormatter();
        if (System.getProperty("os.name").startsWith("Windows")) {
            formatter.printHelp("securityadmin.bat -pr", Constants.AU_HELP_HEADER, options, "\nPlease report issues to NetApp Support", true);
        } else {
            formatter.printHelp("securityadmin -pr", Constants.AU_HELP_HEADER, options, "\nPlease report issues to NetApp Support", true);
        }
    }

    /**
     * Builds the URL as auLoginUrl plus /rest/v1/au/login/ plus the tenant id, opens a
     * client-certificate HTTPS connection and issues a GET. A 200 response with a non-empty
     * Authorization header stores that header in jwt and returns SUCCESS. Every failure is logged
     * and mapped to SSL_ERROR, including setup errors, a non-200 status, a missing header and
     * network errors. SUCCESS and SSL_ERROR are the only values this method returns.
     */
    public static LoginStatus auLogin() {
        HttpURLConnection httpConnection = null;
        String loginUrl;
        SSLSocketFactory sslSocketFactory;
        // Failures here, such as no TLS context or unreadable stores, return before any connection
        // is opened.
        try {
            TlsContext tlsContext = getTlsContext();
            String auLoginUrl = tlsContext.getAuLoginUrl();
            String path = "/rest/v1/au/login/" + tlsContext.getTenantId();

            loginUrl = auLoginUrl + path;
            sslSocketFactory = setupSslFactory(tlsContext);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return LoginStatus.SSL_ERROR;
        }

        try {
            httpConnection = openHttpsConnection(new URL(loginUrl), sslSocketFactory);
            httpConnection.setRequestMethod("GET");
            // getResponseCode sends the request, so the status is known before any header is read.
            int responseCode = httpConnection.getResponseCode();
            logger.info("login url is " + loginUrl + " responseCode is " + responseCode);
            if (responseCode != 200) {
                String responseMessage = httpConnection.getResponseMessage();
                throw new Exception(String.format("Failed to login to Cloud Insights: %d %s", responseCode, responseMessage));
            }
            // Stored exactly as received; CustomRequestInterceptor later puts BEARER in front of
            // it.
            String jwt = httpConnection.getHeaderField("Authorization");
            if (StringUtils.isNotEmpty(jwt)) {
                // save the jwt to cache
                CommonUtils.jwt = jwt;
                return LoginStatus.SUCCESS;
            } else {
                throw new Exception("JWT missing from Authorization header");
            }
        } catch (Exception e) {
            logger.error("Failed to login: " + e.getMessage(), e);
            return LoginStatus.SSL_ERROR;
        } finally {
            // Runs on success and on failure, so the connection is released either way.
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }
    }

    /**
     * Builds a TLS context. Its key manager presents the client certificate from the key store,
     * and its trust manager checks the server against the trust store. It also sets the JVM-wide
     * javax.net.ssl.trustStore property to the trust store path, which affects any later default
     * SSL setup in the process.
     */
    private static SSLSocketFactory setupSslFactory(TlsContext tlsContext) throws Exception {
        System.setProperty("javax.net.ssl.trustStore", tlsContext.getAuTrustStoreFile().toAbsolutePath().toString());

        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // A null SecureRandom lets the provider choose its default randomness source.
            context.init(new KeyManager[]{getKeyManager(tlsContext.getAuKeyStoreFile(), tlsContext.getAuKeyStorePassword())},
                    new TrustManager[]{
                            getTrustManager(tlsContext.getAuTrustStoreFile(), tlsContext.getAuTrustStorePassword())
                    }, null);

            return context.getSocketFactory();
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            throw new Exception("Failed to load certificates", e);
        }
    }

    /**
     * Loads the trust store with the JVM default keystore type and returns the first trust manager
     * of the default algorithm, cast to X509TrustManager. Checked exceptions are wrapped in a
     * plain Exception.
     */
    private static X509TrustManager getTrustManager(Path trustStoreFile,
                                                    String trustStorePassword) throws Exception {
        try (InputStream in = Files.newInputStream(trustStoreFile)) {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(in, trustStorePassword.toCharArray());

            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(trustStore);
            return (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
        } catch (IOException | CertificateException | KeyStoreException | NoSuchAlgorithmException e) {
            throw new Exception(e);
        }
    }

    /**
     * The same password unlocks both the store and its private keys, so the two must match for
     * init to succeed.
     */
    private static X509KeyManager getKeyManager(Path keyStoreFile, String keyStorePassword) throws Exception {
        try (InputStream in = Files.newInputStream(keyStoreFile)) {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(in, keyStorePassword.toCharArray());

            KeyManagerFactory keyManagerFactory =
                    KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, keyStorePassword.toCharArray());
            return ((X509KeyManager) keyManagerFactory.getKeyManagers()[0]);
        } catch (IOException | CertificateException | KeyStoreException | NoSuchAlgorithmException e) {
            throw new Exception(e);
        }
    }

    /**
     * Reads five proxy settings through getProxySetting. A proxy is used only when both host and
     * port are non-empty. In that case the connection goes through an HTTP proxy at host:port, and
     * setAuthenticator may install credentials. The given socket factory is set on the connection
     * in both cases.
     */
    private static HttpURLConnection openHttpsConnection(URL url, SSLSocketFactory sslSocketFactory) throws IOException {
        String proxyHost = getProxySetting("au.proxy.host", "proxy_ip");
        String proxyPort = getProxySetting("au.proxy.port", "proxy_port");
        String proxyUser = getProxySetting("au.proxy.user", "proxy_user");
        String proxyPassword = getProxySetting("au.proxy.password", "proxy_password");
        String proxyDomain = getProxySetting("au.proxy.domain", "proxy_domain");
        // Sets the process-wide default hostname verifier, so it applies to every
        // HttpsURLConnection created afterwards, not only this one.
        HttpsURLConnection.setDefaultHostnameVerifier(new DomainHostnameVerifier());

        URLConnection urlConnection;
        if (!StringUtils.isEmpty(proxyHost) && !StringUtils.isEmpty(proxyPort)) {
            setAuthenticator(proxyHost, proxyPort, proxyUser, proxyPassword, proxyDomain);
            // A non-numeric port throws NumberFormatException, which auLogin turns into SSL_ERROR.
            final InetSocketAddress proxyAddress = new InetSocketAddress(proxyHost, Integer.parseInt(proxyPort));
            final Proxy proxy = new Proxy(Proxy.Type.HTTP, proxyAddress);
            urlConnection = url.openConnection(proxy);
            logger.info("Open http connection with proxy " + proxyAddress);
        } else {
            urlConnection = url.openConnection();
        }

        ((HttpsURLConnection) urlConnection).setSSLSocketFactory(sslSocketFactory);

        // The cast above requires an https URL; for a plain http URL openConnection returns a type
        // that is not HttpsURLConnection.
        return (HttpURLConnection) urlConnection;
    }

    /**
     * Parses with commons-cli; when stopAtNonOption is true, parsing stops at the first
     * unrecognised token and the rest stay as plain arguments. On a parse error it prints the
     * message and the help for helpOptions, then exits with status 1.
     */
    public static CommandLine parseCommandLine(Options mainOptions, Options helpOptions, boolean stopAtNonOption, String[] args) {
        try {
            return new DefaultParser().parse(mainOptions, args, stopAtNonOption);
        } catch (ParseException e) {
            System.out.println(e.getMessage());
            System.out.println();
            printAuHelp(helpOptions);
            System.exit(1);
        }
        return null;
    }

    /**
     * Lower-case names used in the password prompts and error messages.
     */
    public enum KeystoreType {

        TRUSTSTORE("truststore"),
        KEYSTORE("keystore");

        private final String name;

        KeystoreType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Prompts for a new password and a confirmation without echo. On the first try (isRetry
     * false), a password shorter than 6 characters or a mismatched confirmation prints a message
     * and returns null, so the caller asks once more. On the retry the same failures print a
     * message and exit with status 1. For example, entering abc on both tries prints the too-short
     * message and then ends the process.
     */
    private static String readKeystorePassword(Console console, boolean isRetry, KeystoreType keystoreType) {

        char[] newPassword = console.readPassword("Enter new " + keystoreType.getName() + " password: ");

        // readPassword returns null at end of console input, and that case is treated like a
        // too-short password.
        if (newPassword == null || newPassword.length < 6) {
            if (!isRetry) {
                System.out.println("Password is too short - must be at least 6 characters.");
                return null;
            } else {
                System.out.println("Failed to change the password of " + keystoreType.getName() + ". Password is too short - must be at least 6 characters.");
                System.exit(1);
            }
        } else {
            char[] confirmPassword = console.readPassword("Re-enter new " + keystoreType.getName() + " password: ");
            if (!Arrays.equals(newPassword, confirmPassword)) {
                if (!isRetry) {
                    System.out.println("The passwords entered don't match.");
                    return null;
                } else {
                    System.out.println("Failed to change the password of " + keystoreType.getName() + ". The passwords entered don't match.");
                    System.exit(1);
                }
            }
        }
        return String.valueOf(newPassword);
    }

    public static void changeTrustStorePassword() {
        changeTrustStorePassword(System.console());
    }

    /**
     * Reads a new password, allowing one retry. The trust store is rewritten under that password
     * into a uniquely named temporary file in the same directory, which is then moved over the
     * original. Only after the move is the new password stored in the vault under the context's
     * trust store password key. Any exception prints a message and exits with status 1.
     */
    public static void changeTrustStorePassword(Console console) {
        String newPassword = readKeystorePassword(console, false, KeystoreType.TRUSTSTORE);
        if (newPassword == null) {
            newPassword = readKeystorePassword(console, true, KeystoreType.TRUSTSTORE);
        }

        try {
            TlsContext tlsContext = getTlsContext();
            String oldPassword = tlsContext.getAuTrustStorePassword();
            Path oldTrustStoreFile = tlsContext.getAuTrustStoreFile();

            // Writing to a temporary file first leaves the original store untouched if
            // re-encryption fails.
            Path newTrustStoreFile = TlsUtils.createUniquePath(oldTrustStoreFile.getParent(), "trust-store-", ".tmp");
            TlsUtils.updateKeyStorePassword(oldTrustStoreFile, oldPassword, newTrustStoreFile, newPassword);
            // Same directory, so the move replaces the original in place; REPLACE_EXISTING is
            // required because the target exists.
            Files.move(newTrustStoreFile, oldTrustStoreFile, StandardCopyOption.REPLACE_EXISTING);

            // The vault is updated after the file, so it never receives a password for a store
            // that was not rewritten.
            getAuVault().store(tlsContext.getAuTrustStorePasswordKey(), newPassword);
        } catch (Exception e) {
            System.out.println("Failed to change the password of truststore. " + e.getMessage());
            System.exit(1);
        }
    }

    public static void changeKeyStorePassword() {
        changeKeyStorePassword(System.console());
    }

    /**
     * Encryption is left entirely to the vault returned by getAuVault.
     */
    public static String encryptPassword(String password) {
        return getAuVault().encrypt(password);
    }

    /**
     * Same flow as changeTrustStorePassword, applied to the key store: rewrite into a temporary
     * file, move it over the original, then update the vault. getKeyManager later opens this store
     * with the single stored password for both the store and its keys.
     */
    public static void changeKeyStorePassword(Console console) {
        String newPassword = readKeystorePassword(console, false, KeystoreType.KEYSTORE);
        if (newPassword == null) {
            newPassword = readKeystorePassword(console, true, KeystoreType.KEYSTORE);
        }

        try {
            TlsContext tlsContext = getTlsContext();
            String oldPassword = tlsContext.getAuKeyStorePassword();
            Path oldKeyStoreFile = tlsContext.getAuKeyStoreFile();
            Path newKeyStoreFile = TlsUtils.createUniquePath(oldKeyStoreFile.getParent(), "key-store-", ".tmp");
            TlsUtils.updateKeyStorePassword(oldKeyStoreFile, oldPassword, newKeyStoreFile, newPassword);
            Files.move(newKeyStoreFile, oldKeyStoreFile, StandardCopyOption.REPLACE_EXISTING);

            getAuVault().store(tlsContext.getAuKeyStorePasswordKey(), newPassword);
        } catch (Exception e) {
            System.out.println("Failed to change the password of keystore. " + e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Outcomes of a login attempt.
     */
    public enum LoginStatus {
        SUCCESS, SERVER_DOWN, SSL_ERROR, WRONG_CREDENTIALS
    }

    /**
     * On Linux, applies the given owner and group plus rwxrwx--- to targetPath and, for a
     * directory, to everything below it; others get no permissions. As root it changes owner,
     * group and mode. Otherwise it changes only group and mode, and only on paths whose owner name
     * equals the current user name.
     */
    public static void setOcisysOwner(Path targetPath, UserPrincipal user, GroupPrincipal group) throws IOException {
        if (SystemUtil.isLinux()) {
            String currentUserName = System.getProperty("user.name");
            Set<PosixFilePermission> permissions = new HashSet<>();
            permissions.add(PosixFilePermission.OWNER_EXECUTE);
            permissions.add(PosixFilePermission.OWNER_WRITE);
            permissions.add(PosixFilePermission.OWNER_READ);

            permissions.add(PosixFilePermission.GROUP_EXECUTE);
            permissions.add(PosixFilePermission.GROUP_WRITE);
            permissions.add(PosixFilePermission.GROUP_READ);

            List<Path> vaultFiles;
            if (Files.isDirectory(targetPath)) {
                if (isLinuxRootUser()) {
                    Files.setOwner(targetPath, user);
                    // NOFOLLOW_LINKS makes the group change act on a symbolic link itself, while
                    // setOwner and setPosixFilePermissions follow links to their targets.
                    Files.getFileAttributeView(targetPath, PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS).setGroup(group);
                    Files.setPosixFilePermissions(targetPath, permissions);
                } else {
                    if (getOwner(targetPath).getName().equals(currentUserName)) {
                        Files.getFileAttributeView(targetPath, PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS).setGroup(group);
                        Files.setPosixFilePermissions(targetPath, permissions);
                    }
                }

                // listFiles returns null for an unreadable directory, which is treated as having
                // no entries.
                File[] files = targetPath.toFile().listFiles();
                vaultFiles = Arrays.stream(files == null ? new File[0] : files)
                        .map(File::toPath)
                        .collect(Collectors.toList());

                for (Path path : vaultFiles) {
                    setOcisysOwner(path, user, group);
                }
            } else {
                // A regular file becomes a one-element list, so the loop below handles both cases.
                vaultFiles = Collections.singletonList(targetPath);
            }
            for (Path path : vaultFiles) {
                if (isLinuxRootUser()) {
                    Files.setOwner(path, user);
                    Files.getFileAttributeView(path, PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS).setGroup(group);
                    Files.setPosixFilePermissions(path, permissions);
                } else {
                    if (getOwner(path).getName().equals(currentUserName)) {
                        Files.getFileAttributeView(path, PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS).setGroup(group);
                        Files.setPosixFilePermissions(path, permissions);
                    }
                }

            }
        }
    }

    /**
     * On Linux, copies the owner and group of the system vault directory onto targetPath and
     * everything below it. Unlike the three-argument form, it tries the group change even when the
     * caller is neither root nor the owner, and it never changes permissions. The owner is changed
     * only when running as root.
     */
    public static void setOcisysOwner(Path targetPath) throws IOException {
        if (SystemUtil.isLinux()) {
            // The vault directory's owner and group are the reference ownership for backups and
            // vault files.
            Path vaultDir = SystemUtil.getAuVaultDir();
            PosixFileAttributeView view = Files.getFileAttributeView(vaultDir, PosixFileAttributeView.class);
            PosixFileAttributes attrs = view.readAttributes();
            UserPrincipal ocisys = attrs.owner();
            GroupPrincipal ocisysGroup = attrs.group();

            List<Path> serverVaultFiles;
            if (Files.isDirectory(targetPath)) {

                if (isLinuxRootUser()) {
                    Files.setOwner(targetPath, ocisys);
                }
                // A caller without rights on the path gets an IOException here, which ends the
                // whole walk.
                Files.getFileAttributeView(targetPath, PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS).setGroup(ocisysGroup);

                File[] files = targetPath.toFile().listFiles();
                serverVaultFiles = Arrays.stream(files == null ? new File[0] : files)
                        .map(File::toPath)
                        .collect(Collectors.toList());

                for (Path path : serverVaultFiles) {
                    setOcisysOwner(path);
                }
            } else {
                serverVaultFiles = Collections.singletonList(targetPath);
            }

            for (Path path : serverVaultFiles) {

                if (isLinuxRootUser()) {
                    Files.setOwner(path, ocisys);
                }

                Files.getFileAttributeView(path, PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS).setGroup(ocisysGroup);
            }
        }
    }

    /**
     * Apache HttpClient interceptor that adds an Authorization: Bearer header with the cached JWT
     * and an Accept-Encoding header to each request it processes. process throws
     * IllegalStateException if no login has succeeded yet.
     */
    public static class CustomRequestInterceptor implements HttpRequestInterceptor {

        private void addJwtTokenToHeader(HttpRequest request) {
            final String authHeader = BEARER + getJwt();
            request.addHeader("Authorization", authHeader);
        }

        private void addGzipEncodingHeader(HttpRequest request) {
            // Advertises gzip and deflate so the server may compress its responses.
            request.addHeader("Accept-Encoding", "gzip, deflate");
        }

        @Override
        public void process(final HttpRequest request, final HttpContext context) {
            addJwtTokenToHeader(request);
            addGzipEncodingHeader(request);
        }
    }

    /**
     * Returns the system property when it is set. Otherwise it looks vaultKey up in the vault and,
     * when found, copies the value into the system property so later calls skip the vault. A
     * setting missing from both gives null. An empty property still counts as set, and
     * openHttpsConnection then treats it as no proxy.
     */
    private static String getProxySetting(String systemKey, String vaultKey) {
        String property = System.getProperty(systemKey);
        if (property == null) {
            property = getAuVault().find(vaultKey);
            if (property != null) {
                System.setProperty(systemKey, property);
            }
        }
        return property;
    }

    @NotNull
    private static TlsContext getTlsContext() {
        // Reading the volatile field once into a local means the null check and the return see the
        // same value.
        TlsContext tlsContext = CommonUtils.tlsContext;
        Preconditions.checkState(tlsContext != null, "TLS context not initialized");
        return tlsContext;
    }

    @NotNull
    private static String getJwt() {
        // Same single-read pattern as getTlsContext, for the token stored by auLogin.
        String jwt = CommonUtils.jwt;
        Preconditions.checkState(jwt != null, "JWT not initialized");
        return jwt;
    }

    /**
     * Like getAuUuid, this requires initTlsContext to have run.
     */
    public static String getServerUrl() {
        return getTlsContext().getServerUrl();
    }

    public static String getAuUuid() {
        return getTlsContext().getAuUuid();
    }

    private static void setAuthenticator(String proxyHost, String proxyPort, String proxyUser, String proxyPassword, String proxyDomain) {
        Objects.requireNonNull(proxyHost, "The proxy host cannot be null");
        Objects.requireNonNull(proxyPort, "The proxy port cannot be null");

        if (StringUtils.isNotEmpty(proxyUser) && StringUtils.isNotEmpty(proxyPassword)) {
            // An empty list re-enables Basic authentication for HTTPS proxy tunnelling, which the
            // JDK disables by default.
            System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
            Authenticator authenticator = new Authenticator() {

                public PasswordAuthentication getPasswordAuthentication() {
                    if ((getRequestorType() == RequestorType.PROXY) &&
                            (getRequestingHost().equalsIgnoreCase(proxyHost)) &&
                            (Integer.parseInt(proxyPort) == getRequestingPort())) {
                        String username = proxyUser;
                        if (StringUtils.isNotEmpty(proxyDomain)) {
                            username = proxyDomain + "\\" + proxyUser;
                        }
                        return new PasswordAuthentication(username, proxyPassword.toCharArray());
                    } else {
                        return null;
                    }
                }
            };
            Authenticator.setDefault(authenticator);
        }
    }

    /**
     * Publishes the loaded context to the shared field. An empty result throws
     * IllegalStateException and leaves the field unchanged. This must run before any method that
     * calls getTlsContext.
     */
    public static void initTlsContext() throws IOException {
        tlsContext = TlsUtils.loadCurrentContext()
                .orElseThrow(() -> new IllegalStateException("TLS context not initialized. Please ensure the Acquisition Unit was successfully started at least once."));
    }

    /**
     * Runs whoami with a 3-second timeout and returns true only if some output line is exactly
     * root; empty output yields false.
     */
    public static boolean isLinuxRootUser() {
        List<String> result = SystemUtil.executeCommand(TimeUnit.SECONDS.toMillis(3), "whoami");
        for (String line : result) {
            if (line.equals("root")) {
                return true;
            }
        }
        return false;
    }

    /**
     * On Windows, being able to obtain the vault counts as privileged. Elsewhere root is
     * privileged. Any other caller must belong to the group that owns the vault directory, checked
     * by splitting each line of the groups output on spaces and looking for an exact name match.
     * For example, vault group g and output u g return true.
     */
    public static boolean isPrivilegedUser() {
        logger.info("Checking permissions");
        // Stays empty if the attributes cannot be read, so the denial message then names no group.
        String vaultOwnerGroup = "";
        if (SystemUtil.isWindows()) {
            try {
                getAuVault();
                return true;
            } catch (Exception e) {
                logger.error("Failed to load vault");
                return false;
            }
        } else if (isLinuxRootUser()) {
            return true;
        } else {
            Path vaultDir = SystemUtil.getAuVaultDir();
            PosixFileAttributeView view = Files.getFileAttributeView(vaultDir, PosixFileAttributeView.class);
            try {
                PosixFileAttributes attrs = view.readAttributes();
                vaultOwnerGroup = attrs.group().getName();
                List<String> result = SystemUtil.executeCommand(TimeUnit.SECONDS.toMillis(3), "groups");
                for (String line : result) {
                    String[] userGroups = line.split(" ");
                    for (String groupName : userGroups) {
                        if (groupName.equals(vaultOwnerGroup)) {
                            return true;
                        }
                    }
                }
            } catch (IOException e) {
                logger.error("Error in validating user: " + e.getMessage());
            }
        }
        logger.error("Access denied. You must be root, or member of " + vaultOwnerGroup + " group.");
        return false;

    }

    /**
     * Standalone entry point that prints the privilege check result.
     */
    public static void main(String[] args) {
        System.out.println(isPrivilegedUser());
    }
}
