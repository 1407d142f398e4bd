/*
 * Tests FileUtil's archive helpers on files in a JUnit temp directory. sources() lays out a small
 * tree, the tests write zip and 7z archives from it, and entryNames or SevenZFile read the
 * archives back to check entry names and contents. fromZip is checked both for filtering entries
 * by a regex on their names and for refusing an entry whose path leaves the target folder. Each
 * test builds its own files, so nothing is shared between tests beyond the per-test directory.
 */
package com.soltevo.oci.platform.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltevo.oci.platform.common.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilTest {
    @TempDir
    Path dir;

    /**
     * Creates dir/src/logs with two files and returns dir/src, so paths such as "logs/a.txt" are
     * relative to the returned root. Having a ".vault" file next to a ".txt" file lets the
     * extraction filter pick one of the two.
     */
    private Path sources() throws IOException {
        Path logs = Files.createDirectories(dir.resolve("src/logs"));
        Files.writeString(logs.resolve("a.txt"), "alpha");
        Files.writeString(logs.resolve("server.vault"), "vault data");
        return dir.resolve("src");
    }

    /**
     * Collects the entry names into a set, so the assertions ignore the order in which FileUtil
     * wrote them.
     */
    private static Set<String> entryNames(File zip) throws IOException {
        try (ZipFile zipFile = new ZipFile(zip)) {
            return Collections.list(zipFile.getEntries()).stream().map(ZipArchiveEntry::getName).collect(Collectors.toSet());
        }
    }

    @Test
    void zipWriteValidateAndExtractMatchingEntries() throws IOException {
        Path src = sources();
        File zip = dir.resolve("backup.zip").toFile();
        // The third relative path names no file, and the assertion below shows that toZipRelative
        // leaves it out instead of failing.
        FileUtil.toZipRelative(Map.of(src.toString(), List.of("logs/a.txt", "logs/server.vault", "logs/missing.txt")), zip);
        assertEquals(Set.of("logs/a.txt", "logs/server.vault"), entryNames(zip));
        assertTrue(FileUtil.validateZip(zip));

        Path out = dir.resolve("out");
        // The pattern ".*\\.vault" matches only "logs/server.vault", so out/logs/a.txt must not
        // appear after extraction.
        assertTrue(FileUtil.fromZip(zip.getPath(), out.toString(), ".*\\.vault"));
        assertEquals("vault data", Files.readString(out.resolve("logs/server.vault")));
        assertFalse(Files.exists(out.resolve("logs/a.txt")));

        File tree = dir.resolve("tree.zip").toFile();
        // The first map puts each listed file directly under the folder name given as its key
        // (base/a.txt). The second map walks a whole directory and keeps the relative paths under
        // its key (all/logs/...).
        FileUtil.toZip(Map.of("base", List.of(src.resolve("logs/a.txt").toString())), Map.of("all", src.toFile()), tree);
        assertEquals(Set.of("base/a.txt", "all/logs/a.txt", "all/logs/server.vault"), entryNames(tree));

        Path notZip = Files.writeString(dir.resolve("not.zip"), "plain text");
        // A plain text file is not a zip, so validateZip answers false rather than throwing.
        assertFalse(FileUtil.validateZip(notZip.toFile()));
    }

    @Test
    void extractSkipsAnEntryEscapingTheTargetFolder() throws IOException {
        File zip = dir.resolve("evil.zip").toFile();
        try (ZipArchiveOutputStream out = new ZipArchiveOutputStream(zip)) {
            out.putArchiveEntry(new ZipArchiveEntry("../escaped.txt"));
            out.write("x".getBytes(StandardCharsets.UTF_8));
            out.closeArchiveEntry();
        }
        Path target = Files.createDirectory(dir.resolve("target"));
        // fromZip reports false for the "../" entry, and the next assertion checks the parent
        // directory to show that nothing was written outside target.
        assertFalse(FileUtil.fromZip(zip.getPath(), target.toString(), ".*"));
        assertFalse(Files.exists(dir.resolve("escaped.txt")));

        // a directory entry, as zip tools write one before the files in it, becomes a directory
        File withDir = dir.resolve("dirs.zip").toFile();
        try (ZipArchiveOutputStream out = new ZipArchiveOutputStream(withDir)) {
            out.putArchiveEntry(new ZipArchiveEntry("d/"));
            out.closeArchiveEntry();
            out.putArchiveEntry(new ZipArchiveEntry("d/f.txt"));
            out.write("f".getBytes(StandardCharsets.UTF_8));
            out.closeArchiveEntry();
        }
        // Extracting "d/" and then "d/f.txt" succeeds as a whole, so a directory entry does not
        // count as a failed entry.
        assertTrue(FileUtil.fromZip(withDir.getPath(), target.toString(), ".*"));
        assertEquals("f", Files.readString(target.resolve("d/f.txt")));
    }

    @Test
    void sevenZipHoldsTheFilesUnderTheirNames() throws IOException {
        Path src = sources();
        File archive = dir.resolve("registry.7z").toFile();
        // The map key becomes the entry name inside the archive, independent of the source file's
        // own path.
        FileUtil.toSevenZFile(Map.of("registry/a.txt", src.resolve("logs/a.txt").toFile()), archive);
        try (SevenZFile sevenZ = SevenZFile.builder().setFile(archive).get()) {
            SevenZArchiveEntry entry = sevenZ.getNextEntry();
            assertEquals("registry/a.txt", entry.getName());
            // The buffer is sized from the entry's recorded size, so reading "alpha" takes exactly
            // five bytes.
            byte[] content = new byte[(int) entry.getSize()];
            sevenZ.read(content);
            assertEquals("alpha", new String(content, StandardCharsets.UTF_8));
        }
    }
}
