/*
 * Finds the newest persisted TLS context, changes key store passwords by running the JDK keytool
 * as child processes, and runs external commands with a timeout. loadCurrentContext reads every
 * context file in the tokens directory and returns the newest one whose token parses. The public
 * updateKeyStorePassword copies the key store to a temporary file, runs keytool -storepasswd on
 * the copy, re-imports each key entry from the original under the new password, and then moves the
 * copy over the destination. Every keytool call passes through executeKeyToolCommand into
 * executeCommand. executeCommand starts the process a ProcessSpec describes, drains its output on
 * a StreamConsumer thread and logs the command with passwords masked.
 */
package com.soltevo.oci.security.tool.tls;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.seldania.sanscreen.acquisition.util.SystemUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;


/**
 * Helper class for common TLS crypto operations.
 */
public final class TlsUtils {
    private static final Logger logger = LogManager.getLogger();
    /**
     * This is the wait limit for each keytool run. DEFAULT_TIMEOUT_SECONDS is what a
     * ProcessSpec.Builder uses when no timeout is set.
     */
    private static final long KEY_TOOL_TIMEOUT_SECONDS = 30L;
    private static final int DEFAULT_TIMEOUT_SECONDS = 15;


    private TlsUtils() {
    }

    /**
     * Loads the most current {@code TlsContext} instance from the persistent store.
     */
    public static Optional<TlsContext> loadCurrentContext() throws IOException {
        logger.info("Loading current TLS context");
        Path oneTimeTokensDir = getOneTimeTokensDir();
        // Creating the directory first means a fresh install lists an empty directory and returns
        // an empty Optional instead of failing with NoSuchFileException.
        Files.createDirectories(oneTimeTokensDir);
        logger.info("oneTimeTokensDir is " + oneTimeTokensDir);
        try (Stream<Path> stream = Files.list(oneTimeTokensDir)) {
            // Unreadable files drop out as empty Optionals. Sorting is stateful, so every file is
            // parsed before any context is built, newest creationTimeMs first. fromData then runs
            // lazily until one succeeds: with times 300 (bad token), 200 and 100, the context from
            // 200 is returned. Ties keep listing order, which Files.list does not define.
            return stream
                .filter(path -> Files.isRegularFile(path))
                .filter(TlsContext::isContextFileName)
                .map(TlsUtils::loadContextData)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .sorted(Comparator.comparingLong(TlsContextData::getCreationTimeMs).reversed())
                .map(TlsContext::fromData)
                .filter(Objects::nonNull)
                .findFirst();
        }
    }

    private static Optional<TlsContextData> loadContextData(Path contextFile) {
        logger.info("load context data " + contextFile);
        try (InputStream in = Files.newInputStream(contextFile)) {
            // This is a plain mapper, unlike the lenient one in OneTimeToken. A context file with
            // an unrecognized property throws JsonMappingException, which is an IOException, so
            // the file is logged and skipped. Missing fields keep their defaults, so a file
            // without creationTimeMs sorts as 0, the oldest.
            ObjectMapper mapper = new ObjectMapper();
            return Optional.of(mapper.readValue(in, TlsContextData.class));
        } catch (IOException e) {
            logger.error(String.format("Failed to load %s: %s", contextFile, e.getMessage()), e);
        }

        return Optional.empty();
    }

    public static void updateKeyStorePassword(
        Path oldKeyStoreFile,
        String oldPassword,
        Path newKeyStoreFile,
        String newPassword
    ) throws IOException {
        // Create a temp key store file from the source
        Path tmpKeyStoreFile = createUniquePath(newKeyStoreFile.getParent(), "ks-", ".tmp");
        // The temporary file sits in the destination's directory, so the final move stays within
        // one directory. On any failure the finally block removes it, and the destination is not
        // touched because the move is the last step.
        try {
            // Copy all attributes including permissions etc
            Files.copy(oldKeyStoreFile, tmpKeyStoreFile, StandardCopyOption.COPY_ATTRIBUTES);

            // Update the password for the entire tmp keystore
            updateKeyStorePassword(tmpKeyStoreFile, oldPassword, newPassword);

            // Load the old keystore using the old password
            KeyStore keyStore = loadKeyStore(oldKeyStoreFile, oldPassword);

            // Import all key aliases individually
            try {
                // Order matters here: the copy already has the new store password, so each import
                // can pass newPassword as -deststorepass. Aliases are read from the unchanged
                // original. Only key entries are re-imported, which sets their key password to
                // newPassword through -destkeypass; certificate-only entries stay as -storepasswd
                // left them.
                Enumeration<String> e = keyStore.aliases();
                while (e.hasMoreElements()) {
                    String alias = e.nextElement();
                    if (keyStore.isKeyEntry(alias)) {
                        importKeyStore(oldKeyStoreFile, oldPassword, tmpKeyStoreFile, newPassword, alias);
                    }
                }
            } catch (KeyStoreException e) {
                // The exception is wrapped so the method reports only IOException; the temporary
                // file is still deleted.
                throw new IOException("Failed to list aliases: " + e.getMessage(), e);
            }

            // Overwrite the destination keystore with the updated keystore file.
            Files.move(tmpKeyStoreFile, newKeyStoreFile, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            deleteQuietly(tmpKeyStoreFile);
        }
    }

    private static void updateKeyStorePassword(
        Path keyStoreFile,
        String oldPassword,
        String newPassword
    ) throws IOException {
         // The keytool lookup runs while the list is built, outside the try below, so a missing
         // keytool reaches the caller as an unwrapped FileNotFoundException.
         java.util.List<String> command = Arrays.asList(
             getKeyToolFile().toString(),
             "-storepasswd",
             "-keystore",
             keyStoreFile.toAbsolutePath().toString(),
             "-storepass",
             oldPassword,
             "-new",
             newPassword
         );
         // Both passwords are command-line arguments, so they are passed as masked values and
         // appear as ***** in the logged command.
         try {
            // keytool runs as a child process, not inside this JVM.
            executeKeyToolCommand(command, oldPassword, newPassword);
         } catch (Exception e) {
            throw new IOException("An exception occurred while updating keystore password", e);
         }
    }

    private static void importKeyStore(
        Path srcKeyStoreFile,
        String srcKeyStorePassword,
        Path destKeyStoreFile,
        String destKeyStorePassword,
        String alias
    ) throws IOException {

        // The source key is read with the store password as its key password, so this expects the
        // two to be equal in the source store. The alias keeps its name in the destination.
        java.util.List<String> command = Arrays.asList(
            getKeyToolFile().toString(),
            "-importkeystore",
            "-srckeystore",
            srcKeyStoreFile.toAbsolutePath().toString(),
            "-srcstorepass",
            srcKeyStorePassword,
            "-srckeypass",
            srcKeyStorePassword,
            "-srcalias",
            alias,
            "-destkeystore",
            destKeyStoreFile.toAbsolutePath().toString(),
            "-deststorepass",
            destKeyStorePassword,
            "-destkeypass",
            destKeyStorePassword,
            "-destalias",
            alias,
            "-noprompt");

        try {
            executeKeyToolCommand(command, srcKeyStorePassword, destKeyStorePassword);
            logger.info("Successfully imported key {}", alias);
        } catch (Exception e) {
            throw new IOException("An exception occurred while importing keystore", e);
        }
    }

    private static void executeKeyToolCommand(java.util.List<String> command, String... maskedArgs) throws IOException {
        // Runs with the 30-second keytool limit and puts the "[keytool]" prefix on each logged
        // output line.
        int status = TlsUtils.executeCommand(TlsUtils.ProcessSpec.builder()
            .command(command)
            .timeout(KEY_TOOL_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .mask(maskedArgs)
            .loggerPrefix("[keytool]")
            .build());

        // Any non-zero status fails, including the value executeCommand reports on timeout; the
        // details exist only in the logged process output.
        if (status != 0) {
            throw new IOException("Failed to execute keytool command, see logs for details");
        }
    }

    @VisibleForTesting
    static Path getKeyToolFile() throws FileNotFoundException {
        // Tries the Unix name and then the Windows name under the running JVM's java.home/bin,
        // returning the first that is a regular file, so the keytool used matches the JVM in use.
        List<String> keyToolNames = List.of("keytool", "keytool.exe");
        Path javaBinDir = Path.of(System.getProperty("java.home"), "bin");
        for (String keyToolName : keyToolNames) {
            Path keyToolFile = javaBinDir.resolve(keyToolName);
            if (Files.isRegularFile(keyToolFile)) {
                return keyToolFile;
            }
        }

        throw new FileNotFoundException("keytool not found in: " + javaBinDir);
    }

    public static Path getOneTimeTokensDir() {
        // Resolves to R/conf/tokens under the AU runtime dir R, the same root that TlsContext uses
        // for key store paths.
        return Path.of(SystemUtil.getAuRuntimeDir()).resolve(Path.of("conf", "tokens"));
    }

    /**
     * Only builds a name such as dir/ks-<random UUID>.tmp. Nothing is created on disk and
     * existence is not checked, so uniqueness rests on the random UUID. A null prefix or suffix is
     * left out.
     */
    public static Path createUniquePath(Path dir, String prefix, String suffix) {
        StringBuilder name = new StringBuilder();
        if (prefix != null) {
            name.append(prefix);
        }

        name.append(UUID.randomUUID());

        if (suffix != null) {
            name.append(suffix);
        }

        return dir.resolve(name.toString());
    }

    /**
     * Null and already-absent files are ignored and delete errors are only logged, so a finally
     * block that calls this never replaces an exception already in flight.
     */
    public static void deleteQuietly(Path file) {
        if (file != null) {
            try {
                Files.deleteIfExists(file);
            } catch (IOException e) {
                logger.warn("Failed to delete file: {}", file);
            }
        }
    }

    /**
     * Uses the JVM's default key store type. A wrong password or a corrupt file surfaces from load
     * as IOException, and the other checked errors are wrapped into one too.
     */
    static KeyStore loadKeyStore(Path keyStoreFile, String password) throws IOException {
        try (InputStream in = Files.newInputStream(keyStoreFile)) {
            KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
            keystore.load(in, password.toCharArray());
            return keystore;
        } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException e) {
            throw new IOException("Failed to load key store: " + e.getMessage(), e);
        }
    }

    /**
     * Executes an external process and waits up to the spec's timeout for it to exit.
     */
    public static int executeCommand(ProcessSpec spec) throws IOException {
        long startTimeNs = System.nanoTime();
        java.util.List<String> command = spec.getCommand();

        logger.info("Executing command '{}'...", spec.commandToString());

        // Create the process. Redirect the stderr to stdout to get all output in the same stream.
        Process process = new ProcessBuilder()
            .command(command)
            .directory(spec.getWorkingDir())
            .redirectErrorStream(true)
            .start();

        // The output stream is closed on exit, and destroy in the finally block kills a process
        // that is still running after a timeout or interruption.
        try (InputStream processOut = process.getInputStream()) {
            // Consume the stdout of the process in the background to prevent the blocking of the process
            StreamConsumer outputConsumer = new StreamConsumer(processOut, spec.getLoggerPrefix());
            Thread outputConsumerThread = new Thread(outputConsumer, "Process Output Consumer");
            outputConsumerThread.start();

            int exitValue;

            // Wait for the process to finish executing for a certain amount of time
            try {
                long timeout = spec.getTimeout();
                TimeUnit timeoutUnit = spec.getTimeoutUnit();
                // Waits at most the spec's timeout, for example 30 seconds for keytool; done is
                // false if the process is still running by then.
                boolean done = process.waitFor(timeout, timeoutUnit);
                // After a normal exit, the join below reuses the same timeout, so one call can
                // last up to twice the spec's timeout.
                if (done) {
                    exitValue = process.exitValue();
                    // Join the output consumer only if process is done. Otherwise if process times
                    // out, there is no defined end of stream and the output consumer will always
                    // time out as well.
                    outputConsumerThread.join(timeoutUnit.toMillis(timeout));
                } else {
                    // No exit value is read here because the process is still alive. The fixed
                    // status marks the timeout, and executeKeyToolCommand treats it as failure
                    // like any other non-zero status.
                    logger.warn("Timed out executing command '{}'", spec.commandToString());
                    // Exit status reported on timeout
                    exitValue = 4;
                }
            } catch (InterruptedException e) {
                // Interruption is converted to InterruptedIOException so the method declares only
                // IOException; the finally block still destroys the process.
                throw new InterruptedIOException(e.getMessage());
            }

            long durationNs = System.nanoTime() - startTimeNs;
            logger.info(
                    "Executed command '{}' in {} ms",
                    spec.commandToString(),
                    TimeUnit.NANOSECONDS.toMillis(durationNs));

            return exitValue;
        } finally {
            // Destroy the process in the finally block to ensure a timely resource cleanup.
            process.destroy();
        }
    }

    /**
     * Captures the settings for spawning a new process.
     */
    public static class ProcessSpec {
        /**
         * All fields are final and the collections are copied into immutable ones, so a built spec
         * cannot change.
         */
        private final java.util.List<String> command;
        private final File workingDir;
        private final long timeout;
        private final TimeUnit timeoutUnit;
        private final String loggerPrefix;
        private final Map<String, String> argumentMasks;

        private ProcessSpec(
            java.util.List<String> command,
            File workingDir,
            long timeout,
            TimeUnit timeoutUnit,
            String loggerPrefix,
            Map<String, String> argumentMasks
        ) {
            // List.copyOf and Map.copyOf throw NullPointerException for any null element, key or
            // value, so a null argument or masked value fails the build.
            this.command = List.copyOf(command);
            this.workingDir = workingDir;
            this.timeout = timeout;
            this.timeoutUnit = timeoutUnit;
            this.loggerPrefix = loggerPrefix;
            this.argumentMasks = Map.copyOf(argumentMasks);
        }

        public java.util.List<String> getCommand() {
            return command;
        }

        public File getWorkingDir() {
            return workingDir;
        }

        public long getTimeout() {
            return timeout;
        }

        public TimeUnit getTimeoutUnit() {
            return timeoutUnit;
        }

        public String getLoggerPrefix() {
            return loggerPrefix;
        }

        /**
         * Replaces only whole arguments that equal a masked string: with mask("pw"), the command
         * [keytool, -storepass, pw] logs as "keytool -storepass *****".
         */
        public String commandToString() {
            return command.stream()
                .map(arg -> argumentMasks.getOrDefault(arg, arg))
                .collect(Collectors.joining(" "));
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            /**
             * The defaults are an empty command, which build rejects, no working directory, and
             * DEFAULT_TIMEOUT_SECONDS seconds.
             */
            private java.util.List<String> command = List.of();
            private File workingDir = null;
            private long timeout = DEFAULT_TIMEOUT_SECONDS;
            private TimeUnit timeoutUnit = TimeUnit.SECONDS;
            private String loggerPrefix = null;
            private final Map<String, String> argumentMasks = new HashMap<>();

            public Builder command(java.util.List<String> command) {
                this.command = List.copyOf(command);
                return this;
            }

            public Builder timeout(long timeout, TimeUnit timeoutUnit) {
                this.timeout = timeout;
                this.timeoutUnit = timeoutUnit;
                return this;
            }

            public Builder loggerPrefix(String loggerPrefix) {
                this.loggerPrefix = loggerPrefix;
                return this;
            }

            /**
             * Each given value is masked as *****; a null array is ignored.
             */
            public Builder mask(String ... args) {
                if (args != null) {
                    for (String arg : args) {
                        mask(arg, "*****");
                    }
                }

                return this;
            }

            public Builder mask(String arg, String maskValue) {
                argumentMasks.put(arg, maskValue);
                return this;
            }

            public ProcessSpec build() {
                Preconditions.checkArgument(!command.isEmpty(), "Command not specified");
                // Zero or negative timeouts are rejected. When workingDir is unset it falls back
                // to the JVM's user.dir.
                Preconditions.checkArgument(timeout > 0L, "Timeout not specified");

                return new ProcessSpec(
                    command,
                    workingDir == null ? SystemUtils.getUserDir() : workingDir,
                    timeout,
                    timeoutUnit,
                    loggerPrefix,
                    argumentMasks
                );
            }
        }
    }

    /**
     * Drains a process's output on its own thread and logs each line at info level.
     */
    private static class StreamConsumer implements Runnable {
        private final InputStream inputStream;
        private final String loggerPrefix;

        StreamConsumer(InputStream inputStream, String loggerPrefix) {
            this.inputStream = Objects.requireNonNull(inputStream);
            // A blank prefix becomes empty; otherwise it is trimmed and followed by one space, so
            // "[keytool]" logs lines as "[keytool] ...".
            if (StringUtils.isBlank(loggerPrefix)) {
                this.loggerPrefix = "";
            } else {
                this.loggerPrefix = loggerPrefix.trim() + " ";
            }
        }

        @Override
        public void run() {
            // Reads with the platform default charset until end of stream. An IOException is
            // logged rather than thrown because nothing on this thread could handle it.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    inputStream,
                    Charset.defaultCharset()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    logger.info("{}{}", loggerPrefix, line);
                }
            } catch (IOException e) {
                logger.error("Error consuming process output: " + e.getMessage(), e);
            }
        }
    }
}
