/*
 * Tightens POSIX permissions on Linux only. One method replaces a single file's permissions with a
 * given string. The other walks a whole tree and clears the others' bits of each entry.
 */
package com.seldania.sanscreen.acquisition.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * File permission helpers of the acquisition unit. Off Linux they do nothing.
 */
public class FileUtils {

    private static final Logger logger = LogManager.getLogger(FileUtils.class);

    private FileUtils() {
    }

    /** Sets exactly the given permissions, e.g. "rw-rw----". */
    public static void restrictFilePermissions(File file, String posixPerms) throws IOException {
        if (SystemUtil.isLinux()) {
            // fromString needs nine rwx characters and throws IllegalArgumentException otherwise.
            Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString(posixPerms));
        }
    }

    /** Takes every access by others away from the directory and everything below it. */
    public static void restrictAcqHomePermissions(String acqHome) {
        if (!SystemUtil.isLinux()) {
            return;
        }
        try (Stream<Path> paths = Files.walk(Path.of(acqHome))) {
            // A for loop, not forEach, lets the checked IOException of each call leave the loop.
            for (Path path : (Iterable<Path>) paths::iterator) {
                // Setting permissions through a link would change its target, which may lie
                // outside the tree.
                if (Files.isSymbolicLink(path)) {
                    continue;
                }
                Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(path);
                // Owner and group bits stay, so rwxrwxrwx becomes rwxrwx---.
                permissions.remove(PosixFilePermission.OTHERS_READ);
                permissions.remove(PosixFilePermission.OTHERS_WRITE);
                permissions.remove(PosixFilePermission.OTHERS_EXECUTE);
                Files.setPosixFilePermissions(path, permissions);
            }
        } catch (IOException e) {
            logger.error("Failed to restrict permissions of " + acqHome, e);
            System.out.println("Failed to restrict permissions of " + acqHome + ": " + e.getMessage());
        }
    }
}
