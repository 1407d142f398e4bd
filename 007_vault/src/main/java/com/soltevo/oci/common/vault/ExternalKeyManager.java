/*
 * Loads an RSA key pair from an external source by running an administrator-supplied executable
 * with a key id and the word "public" or "private". Before each run it checks that the file's
 * SHA3-256 hash still matches the registered one. Construction does all the work: the inputs are
 * checked, then the public key and then the private key are fetched and parsed from PEM or bare
 * Base64. The pair is then proven usable by an encrypt/decrypt round trip and a minimum size of
 * 2048 bits. A failure in any of these steps is logged and thrown as ExternalKeyManagerException,
 * so an instance exists only once its pair has passed those checks. Static helpers for hashing the
 * script, parsing a public key and getting an RSA KeyFactory also work without an instance.
 */
package com.soltevo.oci.common.vault;

import com.soltevo.oci.common.util.SystemUtil;

import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Retrieves keys for vault encryption from an external key source using a script provided by the administrator.
 */
public class ExternalKeyManager {
    private static final Logger logger = LogManager.getLogger(ExternalKeyManager.class);

    /**
     * Passed as the script's second argument, after the key id, to say which half of the pair it
     * should print.
     */
    private static final String KEY_TYPE_PUBLIC = "public";
    private static final String KEY_TYPE_PRIVATE = "private";

    /**
     * Drives the KeyFactory, the Cipher used for sizing, and the algorithm check in validateKeys.
     */
    public static final String EXTERNAL_KEY_ALGORITHM = "RSA";
    /**
     * Lower bound in bits, compared with the size derived from the cipher's output length.
     */
    public static final int EXTERNAL_KEY_SIZE_MIN = 2048;

    private static final String SCRIPT_HASH_ALGORITHM = "SHA3-256";

    /**
     * Read from conf/config.properties under the runtime directory; the value is in seconds and
     * converted to milliseconds.
     */
    private static final String EK_RETRIEVAL_SCRIPT_TIMEOUT_PROPERTY = "EK_RETRIEVAL_SCRIPT_TIMEOUT_SEC";
    private static final long EK_RETRIEVAL_SCRIPT_TIMEOUT_SEC_DEFAULT = 60; // 1 min

    /**
     * Both ids are passed unchanged as the script's first argument.
     */
    private final String publicKeyId;
    private final String privateKeyId;
    private final File keyRetrievalScript;
    /**
     * Expected Base64 SHA3-256 digest of the script bytes, compared with a fresh digest before
     * every run.
     */
    private final String keyRetrievalScriptHash;
    /**
     * Wait limit for each script run, in milliseconds; one construction runs the script twice,
     * once per key.
     */
    private final long keyRetrievalTimeout;
    /**
     * Set once during construction and never refreshed, so a key rotated at the source needs a new
     * instance.
     */
    private final PrivateKey privateKey;
    private final PublicKey publicKey;

    /**
     * Order matters: input checks come first so the script never runs with blank ids or an
     * unusable file, and validateKeys needs both keys assigned. The public key is fetched first,
     * so a bad public key fails before the private key is ever requested.
     */
    ExternalKeyManager(String publicKeyId, String privateKeyId, File scriptFile, String scriptHash,
                       long keyRetrievalTimeout) {
        this.publicKeyId = publicKeyId;
        this.privateKeyId = privateKeyId;
        this.keyRetrievalScript = scriptFile;
        this.keyRetrievalTimeout = keyRetrievalTimeout;
        this.keyRetrievalScriptHash = scriptHash;
        // throws exceptions on validation errors
        validateInput();
        publicKey = retrievePublicKey();
        privateKey = retrievePrivateKey();
        // throws exception on validation errors.
        validateKeys();
    }

    /**
     * Takes the timeout from the runtime configuration file, falling back to 60 seconds.
     */
    public ExternalKeyManager(String publicKeyId, String privateKeyId, File scriptFile, String scriptHash) {
        this(publicKeyId, privateKeyId, scriptFile, scriptHash, getScriptTimeout());
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    /**
     * Each check throws at the first failure, so later checks can assume the earlier ones passed.
     */
    private void validateInput() {
        if (!SystemUtil.isLinux()) {
            // support is limited to linux based OS; this is only logged, not enforced.
            logger.error("External key management is not supported in {}. External key management is supported only in " +
                            "Linux operating systems.",
                    SystemUtil.getOperatingSystem());
        }
        // isBlank rejects null, empty and whitespace-only ids alike.
        if (StringUtils.isBlank(privateKeyId) || StringUtils.isBlank(publicKeyId)) {
            throw new ExternalKeyManagerException("Private key id and public key id are required for external key management.");
        }
        if (!keyRetrievalScript.exists() || !keyRetrievalScript.isFile()) {
            throw new ExternalKeyManagerException("Key retrieval script " + keyRetrievalScript.getName() +
                    " does not exists.");
        }
        if (!keyRetrievalScript.canRead()) {
            throw new ExternalKeyManagerException("Key retrieval script " + keyRetrievalScript.getName() +
                    " does not have read permissions.");
        }
        if (!keyRetrievalScript.canExecute()) {
            throw new ExternalKeyManagerException("Key retrieval script " + keyRetrievalScript.getName() +
                    " does not have execute permissions.");
        }
        // Only presence is checked here; the value is compared with the file's actual digest in
        // validateScriptHash at each retrieval.
        if (StringUtils.isBlank(keyRetrievalScriptHash)) {
            throw new ExternalKeyManagerException("Key retrieval script hash must be specified.");
        }
    }

    /**
     * Validate public and private key as follows:
     * 1. Check if the public key is of supported algorithm type, currently only RSA is supported (only logged).
     * 2. Validate the keys can be used for encryption & decryption by encrypting some random text and making sure it
     * decrypts to same value using private key.
     * 3. Check if the public key size is supported (2048 bits or greater).
     **/
    private void validateKeys() {
        // Only logs; a non-RSA key still fails later, when the RSA cipher cannot be initialised
        // with it.
        if (!EXTERNAL_KEY_ALGORITHM.equals(publicKey.getAlgorithm())) {
            logger.error("Invalid key algorithm {}. Only RSA keys are supported.", publicKey.getAlgorithm());
        }

        // A random 36-character UUID string gives a fresh probe on each construction.
        String toEncrypt = UUID.randomUUID().toString();
        String encrypted;
        try {
            encrypted = VaultUtils.encrypt(publicKey, toEncrypt);
        } catch (Exception exe) {
            // The cause is logged with the key id, while the thrown message stays generic.
            logger.error(String.format("Error encrypting using public key id %s. Error message: %s.", publicKeyId,
                            exe.getMessage()),
                    exe);
            throw new ExternalKeyManagerException("Error validating external key.");
        }
        String decrypted;
        try {
            decrypted = VaultUtils.decrypt(privateKey, encrypted);
        } catch (Exception exe) {
            logger.error(String.format("Error decrypting using private key id %s. Error message : %s.", privateKeyId,
                            exe.getMessage()),
                    exe);
            throw new ExternalKeyManagerException("Error validating external key.");
        }

        // A pair whose calls both succeed but whose halves do not belong together is stopped here.
        if (!toEncrypt.equals(decrypted)) {
            logger.error(String.format("Validating encryption & decryption using public key id %s, private key id %s " +
                            "failed. Decrypted text does not math the original text that was encrypted.", publicKeyId,
                    privateKeyId));
            throw new ExternalKeyManagerException("Error validating external key.");
        }
        // check key size
        int keySize;
        // For RSA the cipher's output length is the modulus length in bytes whatever the input, so
        // an empty input yields the key size: a 2048-bit key gives 256 bytes, and 256 * 8 = 2048.
        try {
            Cipher cipher = Cipher.getInstance(EXTERNAL_KEY_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            keySize = cipher.getOutputSize(0) * 8;
        } catch (Exception exe) {
            logger.error("Error determining the key size.", exe);
            throw new ExternalKeyManagerException("Error determining the key size.");
        }

        // E.g. a 1024-bit key yields 128 * 8 = 1024, which is below 2048 and rejected.
        if (keySize < EXTERNAL_KEY_SIZE_MIN) {
            logger.error("Invalid key size {}. Key size of {} and greater is supported.", keySize,
                    EXTERNAL_KEY_SIZE_MIN);
            throw new ExternalKeyManagerException(
                    String.format(
                            "Invalid key size %d. Key size of %d and greater is supported.",
                            keySize,
                            EXTERNAL_KEY_SIZE_MIN));
        }
    }

    private PrivateKey retrievePrivateKey() {
        // Logged with an AUDIT prefix before the script runs, so each attempt is recorded even if
        // it fails.
        logger.info(String.format("AUDIT: retrieve private key for %s from script file %s", privateKeyId,
                keyRetrievalScript.getAbsolutePath()));
        return toPrivateKey(retrieveKey(privateKeyId, KEY_TYPE_PRIVATE));
    }

    private PublicKey retrievePublicKey() {
        logger.info(String.format("AUDIT: retrieve public key for %s from  sript file %s", publicKeyId,
                keyRetrievalScript.getAbsolutePath()));
        return toPublicKey(retrieveKey(publicKeyId, KEY_TYPE_PUBLIC));
    }

    /**
     * Expects an X.509 SubjectPublicKeyInfo body; only InvalidKeySpecException is caught and
     * turned into ExternalKeyManagerException here.
     */
    public static PublicKey toPublicKey(String keyMaterial) {
        KeyFactory keyFactory = getKeyFactory();
        try {
            PublicKey publicKey =
                    keyFactory.generatePublic(new X509EncodedKeySpec(decodePem(keyMaterial)));
            return publicKey;
        } catch (InvalidKeySpecException exe) {
            logger.error(String.format("Error parsing public key material (%s).", exe.getMessage()), exe);
            throw new ExternalKeyManagerException("Error parsing public key material.");
        }
    }

    /**
     * Expects a PKCS#8 body; any exception, including a Base64 error from decodePem, becomes
     * ExternalKeyManagerException.
     */
    private PrivateKey toPrivateKey(String keyMaterial) {
        KeyFactory keyFactory = getKeyFactory();
        try {
            PrivateKey privateKey =
                    keyFactory.generatePrivate(new PKCS8EncodedKeySpec(decodePem(keyMaterial)));
            return privateKey;
        } catch (Exception exe) {
            logger.error(String.format("Error parsing private key material (%s)", exe.getMessage()), exe);
            throw new ExternalKeyManagerException("Error parsing private key material.");
        }
    }

    /**
     * The hash is recomputed right before each run, so a script edited between the public and
     * private fetches is caught at the second one. ProcessBuilder passes the absolute path, key id
     * and key type as separate arguments with no shell in between, and blank output counts as
     * failure.
     */
    private String retrieveKey(String keyId, String keyType) {
        validateScriptHash(); // make sure the script has not changed
        String key = executeCommand(keyRetrievalTimeout,
                keyRetrievalScript.getAbsolutePath(),
                keyId,
                keyType);
        if (StringUtils.isBlank(key)) {
            logger.error("Key retrieval script {} did not return a key.", keyRetrievalScript.getAbsolutePath());
            throw new ExternalKeyManagerException("Key retrieval script did not return a key.");
        }
        return key;
    }

    private void validateScriptHash() {
        String scriptHash = createKeyRetrievalScriptHash(keyRetrievalScript);
        // Compares Base64 strings exactly, so the registered value must be in the form
        // createKeyRetrievalScriptHash produces.
        if (!keyRetrievalScriptHash.equals(scriptHash)) {
            logger.error("Key retrieval script file {}, has changed, please re-register the script. Expected " +
                    "hash: {},actual hash: {}.", keyRetrievalScript.getAbsolutePath(), keyRetrievalScriptHash,
                    scriptHash);
            throw new ExternalKeyManagerException(String.format("Script file %s, has changed, please re-register the " +
                    "script.", keyRetrievalScript.getAbsolutePath()));
        }
    }

    /**
     * Reads the whole file and Base64-encodes its SHA3-256 digest: 32 bytes become a 44-character
     * string ending in one '='. Being static, it needs no instance.
     */
    public static String createKeyRetrievalScriptHash(File keyRetrievalScript) {
        byte[] content;
        try {
           content = Files.readAllBytes(keyRetrievalScript.toPath());
        } catch (Exception exe) {
            logger.error(String.format("Error reading script file %s.", keyRetrievalScript.getAbsolutePath()), exe);
            throw new ExternalKeyManagerException(String.format("Error reading script file %s.",
                    keyRetrievalScript.getAbsolutePath()));
        }
        try {
            return new String(Base64.getEncoder().encode(
                    MessageDigest.getInstance(SCRIPT_HASH_ALGORITHM).digest(content)),
                    StandardCharsets.UTF_8);
        } catch (Exception exe) {
            logger.error(String.format("Error computing hash on script file %s.",
                    keyRetrievalScript.getAbsolutePath()), exe);
            throw new ExternalKeyManagerException(String.format("Error computing hash on script file %s.",
                    keyRetrievalScript.getAbsolutePath()));
        }
    }

    /**
     * Each call asks the JCA for a new RSA KeyFactory; a JDK without RSA support yields
     * ExternalKeyManagerException naming the Java home.
     */
    public static KeyFactory getKeyFactory() {
        try {
            KeyFactory keyFactory = KeyFactory.getInstance(EXTERNAL_KEY_ALGORITHM);
            return keyFactory;
        } catch (NoSuchAlgorithmException exe) {
            logger.error(String.format("%s key algorithm not supported in jdk %s.", EXTERNAL_KEY_ALGORITHM,
                            SystemUtil.getJavaHome()),
                    exe);
            throw new ExternalKeyManagerException(String.format("%s key algorithm not supported in jdk %s.",
                    EXTERNAL_KEY_ALGORITHM, SystemUtil.getJavaHome()));
        }
    }

    /**
     * Removes line feeds, then everything up to and including the BEGIN marker, then the END
     * marker and all after it. Input without markers passes through unchanged apart from line
     * feeds. E.g. '-----BEGIN PUBLIC KEY-----\nAB\nCD\n-----END PUBLIC KEY-----\n' becomes 'ABCD'
     * before Base64 decoding.
     */
    private static byte[] decodePem(String keyMaterial) {
        // strip new lines and pem header if it exists
        String publicKeyIn = keyMaterial.replaceAll("\n", "").replaceAll(".*?-----BEGIN .+?-----", "")
                .replaceAll("-----END .+?-----.*", "");
        return Base64.getDecoder().decode(publicKeyIn);
    }

    /**
     * Executes command with argument and returns its response.
     *
     * @param timeout command execution timeout in millis.
     * @param cmd     command to execute.
     * @return the response from the command.
     * @throws ExternalKeyManagerException if the command times out or the command exits with non-zero exit value.
     */
    private static String executeCommand(long timeout, String... cmd) {

        Process exec;
        try {
            logger.info("Executing command {}.", Arrays.toString(cmd));
            // Standard error is kept apart from standard output, so only what the script prints to
            // stdout becomes the key.
            exec = new ProcessBuilder(cmd)
                    .redirectErrorStream(false)
                    .start();
        } catch (Throwable exe) {
            logger.error("Unable to execute command " + Arrays.toString(cmd), exe);
            throw new ExternalKeyManagerException("Unable to execute command " + Arrays.toString(cmd));
        }
        try {
            // waitFor returns false when the limit passes with the process still running; the
            // process is then killed before the exception is thrown.
            if (!exec.waitFor(timeout, TimeUnit.MILLISECONDS)) {
                logger.error("Timeout ({} sec) waiting for response from process {},  command {}.",
                        TimeUnit.MILLISECONDS.toSeconds(timeout), exec.pid(), Arrays.toString(cmd));
                exec.destroyForcibly();
                throw new ExternalKeyManagerException("Timeout wait for response from command " + Arrays.toString(cmd));
            }
        } catch (InterruptedException interruptedException) {
            // An interrupt also kills the child process before failing.
            logger.error("Interrupted wait for response from process {},  command {}, .", exec.pid(),
                    Arrays.toString(cmd));
            exec.destroyForcibly();
            throw new ExternalKeyManagerException(String.format("Interrupted wait for response from process %d.",
                    exec.pid()));
        }

        logger.info("Command {} returned exit code {}.", Arrays.toString(cmd), exec.exitValue());

        // A non-zero exit fails even if the script printed something.
        if (exec.exitValue() != 0) {
            logger.error("Command {} returned a non zero exit value {}.", Arrays.toString(cmd), exec.exitValue());
            throw new ExternalKeyManagerException("Failed to execute command " + Arrays.toString(cmd));
        }
        try (InputStream reader = exec.getInputStream()) {
            // Bytes become a String in the platform default charset; a trailing line feed from the
            // script is later removed by decodePem.
            return new String(reader.readAllBytes());
        } catch (Exception e) {
            logger.error("Failed to read output from command " + Arrays.toString(cmd), e);
            throw new ExternalKeyManagerException("Failed to read output from command " + Arrays.toString(cmd));
        }
    }

    /**
     * @return the script timeout in milliseconds.
     */
    private static long getScriptTimeout() {
        // The path is the runtime directory plus conf/config.properties, built with the platform
        // separator. A missing or unreadable file, or a non-numeric value, falls back to the
        // default, and an absent property gets it through getProperty. E.g. ' 30 ' is trimmed to
        // 30 and returns 30000 ms, while no value returns 60000 ms.
        File configFile = new File(SystemUtil.getAuRuntimeDir(),
                String.format("conf%sconfig.properties", File.separatorChar));
        try (FileReader reader = new FileReader(configFile)) {
            Properties config = new Properties();
            config.load(reader);
            return TimeUnit.SECONDS.toMillis(Long.parseLong(StringUtils.trim(config.getProperty(
                    EK_RETRIEVAL_SCRIPT_TIMEOUT_PROPERTY, String.valueOf(EK_RETRIEVAL_SCRIPT_TIMEOUT_SEC_DEFAULT)))));
        } catch (Exception exe) {
            logger.warn(
                    String.format("Error reading %s property from %s, using default timeout of %d sec.",
                            EK_RETRIEVAL_SCRIPT_TIMEOUT_PROPERTY, configFile.getAbsolutePath(),
                            EK_RETRIEVAL_SCRIPT_TIMEOUT_SEC_DEFAULT), exe);
            return TimeUnit.SECONDS.toMillis(EK_RETRIEVAL_SCRIPT_TIMEOUT_SEC_DEFAULT);
        }
    }
}
