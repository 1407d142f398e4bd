/*
 * Reports the total size in bytes of the files under a directory as a single-entry sample keyed by
 * the given item name. sample() calls folderSize(), which walks the tree with Files.walkFileTree
 * and adds up the size attribute of each visited non-directory entry. A failed walk leaves the
 * returned map empty.
 */
package com.soltevo.oci.profiler;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DirSizeSampler implements Sampler {
    private static final Logger logger = Logger.getLogger(DirSizeSampler.class.getCanonicalName());

    /**
     * Enables following symbolic links; walkFileTree then reports link cycles as visit failures,
     * which visitFileFailed logs and skips.
     */
    private static final Set<FileVisitOption> FILE_VISIT_OPTIONS = new HashSet<>();
    static {
        FILE_VISIT_OPTIONS.add(FileVisitOption.FOLLOW_LINKS);
    }

    private File dir;
    private String profileItemName;

    public DirSizeSampler(String profileItemName, File dir) {
        // Checked only at construction; if the directory is removed later, the walk fails at
        // sample time instead.
        if (!dir.isDirectory()) {
            throw new IllegalArgumentException(dir + " is not a directory");
        }
        this.dir = dir;
        this.profileItemName = profileItemName;
    }

    @Override
    public void shutdown() {
        // nothing to do on shutdown
    }

    @Override
    public Map<String, Object> sample() {
        Map<String, Object> profileData = new HashMap<>();

        try {
            // On IOException no entry is added, so callers get an empty map rather than an
            // exception.
            profileData.put(profileItemName, folderSize(dir.toPath()));
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Failed to get size for " + dir.getAbsolutePath(), e);
        }

        return profileData;
    }

    private long folderSize(Path path) throws IOException {
        // A mutable holder, since the anonymous visitor cannot assign to a local variable.
        final AtomicLong size = new AtomicLong(0L);

        // A depth of Integer.MAX_VALUE sets no limit. Only visitFile adds sizes, so the sizes of
        // directory entries themselves are not counted.
        Files.walkFileTree(path, FILE_VISIT_OPTIONS, Integer.MAX_VALUE, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                size.addAndGet(attrs.size());
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
                // Unreadable entries are logged at WARNING and skipped, so the total covers only
                // what could be read.
                logger.log(Level.WARNING, "skipped: " + file + ", e: " + exc.getMessage());
                return FileVisitResult.CONTINUE;
            }
        });

        return size.get();
    }
}
