/*
 * Builds 7z and zip archives from files on disk, extracts matching entries from a zip, checks
 * whether a zip can be read, and deletes directory trees. Every zip builder opens a
 * ZipArchiveOutputStream with Zip64 forced on and reuses one CHUNK_SIZE buffer across all entries.
 * Each file goes through addFileToArchive, which reads the file twice: first for its CRC-32, then
 * to copy its bytes. The builders differ in how they derive entry names from a map of base
 * directory to file paths, and backslashes are turned into forward slashes before any path becomes
 * an entry name.
 */
package com.soltevo.oci.platform.common.util;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.archivers.zip.Zip64Mode;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileUtil {
    public static final String REGISTRY_OUTPUT_PREFIX = "registry_";
    /**
     * Size of the read buffer shared by every copy loop in this class, and of the
     * BufferedOutputStream used during extraction.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private static final int CHUNK_SIZE = 8192;

    private static final Logger logger = LogManager.getLogger();

    /**
     * Writes each map entry as a 7z entry named by its key, with content from its File value.
     * Entries follow the map's keySet order, so a HashMap gives no fixed order. The 7z file is
     * closed by try-with-resources even if reading a source file fails.
     */
    public static void toSevenZFile(Map<String, File> nameToFile, File output) throws IOException {
        try (SevenZOutputFile sevenZOutputFile = new SevenZOutputFile(output)) {
            byte[] buffer = new byte[CHUNK_SIZE];

            for (String name : nameToFile.keySet()) {
                File fileToArchive = nameToFile.get(name);
                try (FileInputStream fileInputStream = new FileInputStream(fileToArchive)) {
                    // The entry is created only after the input stream has opened, so a missing
                    // file throws before any entry is put into the archive.
                    SevenZArchiveEntry archiveEntry = sevenZOutputFile.createArchiveEntry(fileToArchive, name);
                    sevenZOutputFile.putArchiveEntry(archiveEntry);

                    int length;
                    while ((length = fileInputStream.read(buffer)) > -1) {
                        sevenZOutputFile.write(buffer, 0, length);
                    }
                    sevenZOutputFile.closeArchiveEntry();
                }
            }
        }
    }

    @SuppressWarnings("unused")
    public static void toZip(List<String> fileNames, File zipFile) throws IOException {
        // Puts all files under an empty base, so zipIt names each entry by the file's bare name
        // with no prefix; for example, "/tmp/a/report.csv" becomes "report.csv".
        Map<String, Collection<String>> baseToFilePaths = new HashMap<>();
        baseToFilePaths.put("", fileNames);
        zipIt(baseToFilePaths, zipFile, false);
    }

    public static void toZip(Map<String, Collection<String>> baseToFilePaths, File zipFile) throws IOException {
        // Passing false for useFullPath names each entry as the base plus the file's bare name;
        // the file paths themselves are opened as given, not resolved against the base.
        zipIt(baseToFilePaths, zipFile, false);
    }

    /**
     * Unlike zipIt, each file name here is resolved against its base directory to find the file on
     * disk, and the name itself, with backslashes normalized, becomes the entry name. For example,
     * base "/data" with file "logs/a.txt" reads "/data/logs/a.txt" and stores the entry
     * "logs/a.txt".
     */
    public static void toZipRelative(Map<String, Collection<String>> baseToFileNames, File zipFile) throws IOException {
        ZipArchiveOutputStream zipOut = null;

        try {
            zipOut = new ZipArchiveOutputStream(zipFile);
            // Forces Zip64 records for every entry, so sizes and offsets beyond the classic zip
            // limits do not cause an error.
            zipOut.setUseZip64(Zip64Mode.Always);

            byte[] buffer = new byte[CHUNK_SIZE];

            for (Map.Entry<String, Collection<String>> fileEntry : baseToFileNames.entrySet()) {
                String baseDir = fileEntry.getKey();
                // A null or empty base is rejected here, while zipIt accepts one. The exception is
                // thrown inside the try, so the finally still closes the partly written archive.
                if (baseDir == null || baseDir.isEmpty()) {
                    throw new IllegalArgumentException("base dir cannot be null or empty");
                }
                Collection<String> fileNames = fileEntry.getValue();
                baseDir = getNormalizedPath(baseDir);
                // Ensures exactly one separator between base and file name; for example, "/data"
                // becomes "/data/".
                if (!baseDir.endsWith("/")) {
                    baseDir = baseDir + "/";
                }
                for (String fileName : fileNames) {
                    File file = new File(baseDir + fileName);
                    // Missing files are skipped with only a debug log, so the archive can hold
                    // fewer entries than requested.
                    if (!file.exists()) {
                        logger.debug(() -> "Skipping " + fileName + "; file does not exist");
                        continue;
                    }
                    // file name is already relative to root
                    String entryName = getNormalizedPath(fileName);
                    addFileToArchive(zipOut, buffer, file, entryName);
                }
            }
        } finally {
            // close rethrows any failure from finishing the archive; if the try has already
            // thrown, the exception from close is the one the caller receives.
            close(zipOut);
        }
    }

    /**
     * Names each entry from the base key plus either the file's bare name or, when useFullPath is
     * true, the whole file path with slashes normalized. A null or empty base adds no prefix. With
     * base "reports" and file "x/a.csv", false gives "reports/a.csv" and true gives
     * "reports/x/a.csv".
     */
    private static void zipIt(Map<String, Collection<String>> baseToFileNames, File zipFile, boolean useFullPath)
            throws IOException {
        ZipArchiveOutputStream zipOut = null;

        try {
            zipOut = new ZipArchiveOutputStream(zipFile);
            zipOut.setUseZip64(Zip64Mode.Always);

            byte[] buffer = new byte[CHUNK_SIZE];

            for (Map.Entry<String, Collection<String>> fileEntry : baseToFileNames.entrySet()) {
                String baseDir = fileEntry.getKey();
                Collection<String> fileNames = fileEntry.getValue();
                // The length is taken before normalizing, so it doubles as the null-or-empty test
                // for the base; normalizing never changes the length, because each backslash
                // becomes one slash.
                int baseDirLength = (baseDir != null) ? baseDir.length() : 0;
                baseDir = (baseDir != null) ? getNormalizedPath(baseDir) : null;
                if (baseDirLength > 0 && !baseDir.endsWith("/")) {
                    baseDir = baseDir + "/";
                }
                for (String fileName : fileNames) {
                    // The file path is opened as given, independent of the base key, which shapes
                    // only the entry name.
                    File file = new File(fileName);
                    if (!file.exists()) {
                        logger.debug(() -> "Skipping " + fileName + "; file does not exist");
                        continue;
                    }
                    String filePath = useFullPath ? getNormalizedPath(fileName) : file.getName();
                    String entryName = (baseDirLength > 0) ? (baseDir + filePath) : filePath;
                    addFileToArchive(zipOut, buffer, file, entryName);
                }
            }
        } finally {
            close(zipOut);
        }
    }

    /**
     * Combines three sources into one archive, in this order. Loose files are named by base plus
     * bare file name. Whole directory trees get entries prefixed by their map key. Single files
     * are stored with their map key as the entry name. directories must not be null; files may be
     * null and is then skipped.
     */
    public static void toZip(Map<String, Collection<String>> baseToFileNames, Map<String, File> directories,
                             Map<String, File> files, File zipFile) throws IOException {
        ZipArchiveOutputStream zipOut = null;
        try {
            zipOut = new ZipArchiveOutputStream(zipFile);
            zipOut.setUseZip64(Zip64Mode.Always);

            byte[] buffer = new byte[CHUNK_SIZE];

            for (Map.Entry<String, Collection<String>> fileEntry : baseToFileNames.entrySet()) {
                String baseDir = fileEntry.getKey();
                Collection<String> fileNames = fileEntry.getValue();
                int baseDirLength = (baseDir != null) ? baseDir.length() : 0;
                baseDir = (baseDir != null) ? getNormalizedPath(baseDir) : null;
                if (baseDirLength > 0 && !baseDir.endsWith("/")) {
                    baseDir = baseDir + "/";
                }
                for (String fileName : fileNames) {
                    File file = new File(fileName);
                    if (!file.exists()) {
                        logger.debug(() -> "Skipping " + fileName + "; file does not exist");
                        continue;
                    }
                    String entryName = (baseDirLength > 0) ? baseDir + file.getName() : file.getName();
                    addFileToArchive(zipOut, buffer, file, entryName);
                }
            }

            for (Map.Entry<String, File> entry : directories.entrySet()) {
                String basePath = entry.getKey();
                // An empty key puts the directory's contents at the archive root. Any other key
                // gets a trailing slash, so "conf" becomes "conf/" and its file becomes
                // "conf/app.xml".
                if (!basePath.isEmpty() && !basePath.endsWith("/")) {
                    basePath = basePath + "/";
                }
                File baseDirectory = entry.getValue();
                addDirectoryToArchive(basePath, baseDirectory, zipOut, buffer);
            }

            if (files != null) {
                for (Map.Entry<String, File> entry : files.entrySet()) {
                    // These entries skip the exists check used above; a missing file fails canRead
                    // and is skipped with a warning by addFileToArchive.
                    addFileToArchive(zipOut, buffer, entry.getValue(), getNormalizedPath(entry.getKey()));
                }
            }
        } finally {
            close(zipOut);
        }
    }

    public static void toZip(Map<String, Collection<String>> baseToFileNames, Map<String, File> directories,
                             File zipFile) throws IOException {
        // Same as the four-argument form, with no individually named files.
        toZip(baseToFileNames, directories, null, zipFile);
    }

    /**
     * Recursively adds every non-directory under baseDir, extending the entry prefix with each
     * subdirectory name; basePath "conf/" and file "sub/app.xml" give "conf/sub/app.xml". Empty
     * directories produce no entry. A baseDir that is not a directory raises IOException, which
     * aborts the whole archive.
     */
    private static void addDirectoryToArchive(String basePath, File baseDir, ZipArchiveOutputStream zipOut,
                                              byte[] buffer) throws IOException {
        if (!baseDir.isDirectory()) {
            throw new IOException(baseDir.getAbsolutePath() + " is not a directory");
        }

        File[] files = baseDir.listFiles();
        for (File file : files) {
            if (file.isDirectory()) {
                addDirectoryToArchive(
                        basePath + file.getName() + "/",
                        file,
                        zipOut,
                        buffer);
            } else {
                addFileToArchive(zipOut, buffer, file, basePath + file.getName());
            }
        }
    }

    /**
     * Sets the CRC-32, size and modification time on the entry before putArchiveEntry, which takes
     * a first full read of the file to compute the CRC; a second read then copies the bytes.
     * Unreadable files are skipped with a warning instead of failing the archive.
     */
    private static void addFileToArchive(ZipArchiveOutputStream zipOut, byte[] buffer, File file, String entryName) throws IOException {
        if (!file.canRead()) {
            logger.warn("Skipping " + file.getAbsolutePath());
            return;
        }
        logger.debug(() -> "Archiving " + file.getAbsolutePath() + " to " + entryName);

        // Compute a CRC-32 value for the file contents
        CRC32 crc = new CRC32();
        try (InputStream fileInputStream = new FileInputStream(file)) {
            crc.reset();
            int length;
            while ((length = fileInputStream.read(buffer)) != -1) {
                crc.update(buffer, 0, length);
            }
        }

        ZipArchiveEntry zipEntry = new ZipArchiveEntry(entryName);
        zipEntry.setCrc(crc.getValue());
        zipEntry.setSize(file.length());
        zipEntry.setTime(file.lastModified());
        zipOut.putArchiveEntry(zipEntry);

        try (InputStream fileInputStream = new FileInputStream(file)) {
            int length;
            while ((length = fileInputStream.read(buffer)) > -1) {
                zipOut.write(buffer, 0, length);
            }
        }

        zipOut.closeArchiveEntry();
    }

    /**
     * Exceptions from close are logged at debug level and rethrown.
     */
    private static void close(Closeable closeable) throws IOException {
        try {
            // A null argument, as when the output stream constructor threw, is ignored.
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception e) {
            logger.debug(() -> "Exception while closing " + closeable, e);
            throw e;
        }
    }

    /**
     * Extracts each entry whose whole name matches the regex, since String.matches needs a full
     * match, into targetPath. It creates parent directories as needed, overwrites existing files
     * and copies the entry's time onto each file. Returns true only if at least one file entry was
     * written; matching directory entries alone leave it false.
     */
    public static boolean fromZip(String zipPath, String targetPath, String extractFileNameMatchExpression)
            throws IOException {
        ZipFile zipIn = null;
        OutputStream bufferedOutputStream = null;
        InputStream inputStream;
        try {
            boolean didSomeWork = false;
            zipIn = new ZipFile(zipPath);

            Enumeration<ZipArchiveEntry> entries = zipIn.getEntries();
            while (entries.hasMoreElements()) {
                ZipArchiveEntry entry = entries.nextElement();
                String entryName = entry.getName();

                if (entryName.matches(extractFileNameMatchExpression)) {
                    // Backslashes become slashes, so names that use them are also treated as
                    // nested by the contains("/") test below.
                    entryName = getNormalizedPath(entryName);
                    File targetFile = new File(targetPath, entryName);

                    // Skip entries that would be extracted outside the target directory
                    String targetDirPath = new File(targetPath == null ? "" : targetPath).getCanonicalPath() + File.separator;
                    // Canonical paths resolve "..", so for target "/out" the entry "../etc/x"
                    // becomes "/etc/x", which lacks the "/out/" prefix and is skipped. The
                    // trailing separator keeps a sibling such as "/outside/x" from passing the
                    // prefix test.
                    if (!targetFile.getCanonicalPath().startsWith(targetDirPath)) {
                        logger.warn("Skipping " + entryName + "; entry is outside the target directory");
                        continue;
                    }

                    // Directory entries only create the directory and never set didSomeWork.
                    if (entry.isDirectory()) {
                        if (!targetFile.isDirectory() && !targetFile.mkdirs()) {
                            throw new IOException("Failed to create directory: " + targetFile.getPath());
                        }
                        continue;
                    }

                    // Check if entryName contains a "/" to determine if we have to make parent directories
                    if (entryName.contains("/")) {
                        // For a name with no slash, the parent is targetPath itself; it is not
                        // created here, so writing fails if it does not exist.
                        File parentFile = targetFile.getParentFile();
                        if (!parentFile.isDirectory() && !parentFile.mkdirs()) {
                            throw new IOException("Failed to create directory: " + parentFile.getPath());
                        }
                    }
                    byte[] data = new byte[CHUNK_SIZE];
                    FileOutputStream fos = null;
                    inputStream = null;
                    bufferedOutputStream = null;

                    try {
                        inputStream = zipIn.getInputStream(entry);
                        fos = new FileOutputStream(targetFile);
                        bufferedOutputStream = new BufferedOutputStream(fos, CHUNK_SIZE);
                        int count;
                        while ((count = inputStream.read(data, 0, CHUNK_SIZE)) != -1) {
                            bufferedOutputStream.write(data, 0, count);
                        }
                        // Flushing here lets write errors surface as IOException, because the
                        // closeQuietly calls below swallow any error from close.
                        bufferedOutputStream.flush();
                        didSomeWork = true;
                    } finally {
                        // Closing the buffered stream also closes fos, so the later close of fos
                        // does nothing more.
                        IOUtils.closeQuietly(bufferedOutputStream);
                        IOUtils.closeQuietly(fos);
                        IOUtils.closeQuietly(inputStream);
                    }
                    //noinspection ResultOfMethodCallIgnored
                    targetFile.setLastModified(entry.getTime());
                }
            }
            return didSomeWork;
        } finally {
            IOUtils.closeQuietly(zipIn);
        }
    }

    /**
     * Converts backslashes to forward slashes; for example, "a\b\c.txt" becomes "a/b/c.txt". A
     * null path throws NullPointerException.
     */
    private static String getNormalizedPath(String path) {
        if (path.contains("\\")) {
            return path.replace("\\", "/");
        } else {
            return path;
        }
    }

    /**
     * Counts the zip as valid if ZipFile can open it and list its entries without an IOException.
     * Entry contents are never read, so damaged data inside an entry is not detected.
     */
    public static boolean validateZip(File file) {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(file);
            Enumeration<ZipArchiveEntry> entries = zipFile.getEntries();
            while (entries.hasMoreElements()) {
                entries.nextElement();
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                if (zipFile != null) {
                    zipFile.close();
                }
            } catch (IOException e) {
                // ignored
            }
        }
    }

    /**
     * @param dir
     * @param removeDir true to remove the directory itself
     * @return list of files not removed
     */
    public static List<String> removeDir(File dir, boolean removeDir) {
        // Deletes depth first, so subdirectories are emptied before their own delete. Failed paths
        // are collected rather than thrown; a child that fails leaves its parent non-empty, so the
        // parent's path is listed too.
        List<String> failedFiles = new LinkedList<>();
        // A null or non-directory argument returns an empty list and deletes nothing.
        if (dir == null || !dir.isDirectory()) {
            return failedFiles;
        }
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile()) {
                    if (!f.delete()) {
                        failedFiles.add(f.getAbsolutePath());
                    }
                } else if (f.isDirectory()) {
                    failedFiles.addAll(removeDir(f, true));
                }
            }
        }
        // With removeDir false, the top directory is only emptied; nested directories are always
        // removed.
        if (removeDir && !dir.delete()) {
            failedFiles.add(dir.getAbsolutePath());
        }
        return failedFiles;
    }

    public static Collection<String> toPathCollection(Collection<File> files) {
        // The list is presized, and its order follows the iteration order of the input collection.
        Collection<String> pathCollection = new ArrayList<>(files.size());
        for (File file : files) {
            pathCollection.add(file.getAbsolutePath());
        }
        return pathCollection;
    }
}
