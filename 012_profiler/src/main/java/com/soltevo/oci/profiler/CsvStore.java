/*
 * Buffers profiler samples in a bounded queue and writes them as comma-separated lines from one
 * background thread. When the current file grows past a size limit, it rolls to a new timestamped
 * file and deletes the oldest files beyond a count. store() wraps each value as a KeyValueEntry or
 * MapEntry and offers it to the queue. QueueHandler runs on a single-thread executor built by
 * SingleThreadFactory; it polls the queue and calls write(), which asks setCurrentFile() for an
 * open file before appending. The queue, executor, handler and open file are shared fields that
 * setProperty() may replace while the handler runs, and shutdown() stops the handler before
 * closing the file.
 */
package com.soltevo.oci.profiler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Store values in comma delimited files. This class will write tuples to a comma delimited file in the given path.
 * Each line will be appended with the tuple. The class will keep up to a certain number of files, deleting older
 * files.
 */
public class CsvStore implements ProfilerStore {
    /** The default file prefix for log file names. */
    public static final String DEFAULT_FILE_PREFIX = "profiler";
    /** The default file size. */
    public static final Integer DEFAULT_FILE_SIZE = 10 * 1024 * 1024;
    /** The default number of old files. */
    public static final Integer DEFAULT_OLD_FILES = 10;
    /** The default queue size. */
    public static final Integer DEFAULT_QUEUE_SIZE = 100;
    /** The default thread priority for writing records. */
    public static final Integer DEFAULT_THREAD_PRIORITY = 4;

    private final Format dateFormat;
    private final Format integerFormat;
    private final Format decimalFormat;
    private final char columnSeparator = ',';
    private final char lineSeparator = '\n';
    private final Logger logger;

    /**
     * When null, file names are built without a parent, so files are created relative to the
     * process's working directory.
     */
    private File path;
    private String filePrefix;
    /**
     * Byte threshold: a file is replaced only once its length is strictly greater, so a file can
     * end up larger by the lines written before the next check.
     */
    private int fileSize;
    /**
     * Number of prefix-matching files kept when setCurrentFile prunes the directory.
     */
    private int oldFileCount;
    private int queueSize;
    private int threadPriority;
    private Queue<Entry> queue;
    private ExecutorService executor;
    private QueueHandler queueHandler;
    private File file;
    /**
     * The stream and channel are opened together by newFile and closed together by closeFile; all
     * rows go through the channel.
     */
    private FileOutputStream stream = null;
    private FileChannel channel = null;

    /**
     * Uses no path, so files go to the working directory, together with the default prefix, size,
     * file count, queue size and priority.
     */
    public CsvStore() {
        // The fields are zero-padded from year down to milliseconds, so file names sorted as
        // strings also sort by creation time.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS");
        integerFormat = new DecimalFormat("#");
        // The integer pattern prints no fraction or grouping, e.g. 1536L gives 1536. The decimal
        // one keeps at most three fraction digits, e.g. 12.34567 gives 12.346 and 2.5 gives 2.5.
        decimalFormat = new DecimalFormat("#.###");
        logger = Logger.getLogger(getClass().getName());
        init(null, DEFAULT_FILE_PREFIX, DEFAULT_FILE_SIZE, DEFAULT_OLD_FILES, DEFAULT_QUEUE_SIZE,
                DEFAULT_THREAD_PRIORITY);
    }

    /**
     * A null argument leaves the matching field at its Java default rather than the DEFAULT_
     * constant, and oldFileCount is taken only when positive.
     */
    public CsvStore(File path, String filePrefix, Integer fileSize, Integer oldFileCount, Integer queueSize,
            Integer threadPriority) {
        dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS");
        integerFormat = new DecimalFormat("#");
        decimalFormat = new DecimalFormat("#.###");
        logger = Logger.getLogger(getClass().getName());
        init(path, filePrefix, fileSize, oldFileCount, queueSize, threadPriority);
    }

    private void init(File path, String filePrefix, Integer fileSize, Integer oldFileCount, Integer queueSize,
            Integer threadPriority) {
        this.path = path;
        if (filePrefix != null) {
            this.filePrefix = filePrefix;
        }
        if (fileSize != null) {
            this.fileSize = fileSize;
        }
        if (oldFileCount != null && oldFileCount > 0) {
            this.oldFileCount = oldFileCount;
        }
        if (queueSize != null) {
            this.queueSize = queueSize;
        }
        if (threadPriority != null) {
            this.threadPriority = threadPriority;
        }

        // The queue is sized from the queueSize argument. The handler is submitted at once, but
        // until its run() sets isRunning, store() discards incoming entries.
        queue = new ArrayBlockingQueue<>(queueSize);
        executor = Executors.newSingleThreadExecutor(new SingleThreadFactory());
        queueHandler = new QueueHandler();
        executor.submit(queueHandler);
    }

    /**
     * Applies one named setting given as a string; unknown names are ignored. Invalid fileSize or
     * oldFileCount values are logged and leave the current value. A missing path directory is
     * created with its parents, and the path stays unchanged if creation fails.
     */
    @Override
    public void setProperty(String name, String value) {
        if ("path".equals(name)) {
            File newPath = new File(value);
            if (!newPath.exists()) {
                if (!newPath.mkdirs()) {
                    logger.log(Level.SEVERE, "Failed to create directory for profiler files: " + value);
                } else {
                    path = newPath;
                }
            } else {
                path = newPath;
            }
        } else if ("filePrefix".equals(name)) {
            if (value == null || value.length() == 0) {
                filePrefix = DEFAULT_FILE_PREFIX;
            } else {
                filePrefix = value;
            }
        } else if ("fileSize".equals(name)) {
            if (value == null) {
                logger.log(Level.SEVERE, "Invalid profiler file size: " + value);
            } else {
                try {
                    int newSize = Integer.parseInt(value);
                    if (newSize > 0) {
                        fileSize = newSize;
                    } else {
                        logger.log(Level.SEVERE, "Invalid profiler file size: " + value);
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Invalid profiler file size: " + value);
                }
            }
        } else if ("oldFileCount".equals(name)) {
            if (value == null) {
                logger.log(Level.SEVERE, "Invalid profiler old file count: " + value);
            } else {
                try {
                    int newSize = Integer.parseInt(value);
                    if (newSize > 0) {
                        // This runs before the new count is stored. setCurrentFile only re-lists
                        // and prunes when no file is open or the open one exceeds fileSize.
                        if (path != null && newSize < oldFileCount) {
                            setCurrentFile();
                        }
                        oldFileCount = newSize;
                    } else {
                        logger.log(Level.SEVERE, "Invalid profiler old file count: " + value);
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Invalid profiler old file count: " + value);
                }
            }
        } else if ("queueSize".equals(name)) {
            // A null value falls back to DEFAULT_QUEUE_SIZE; any other value is parsed as given.
            int newSize = DEFAULT_QUEUE_SIZE;
            if (value != null) {
                newSize = Integer.parseInt(value);
            } else {
                logger.log(Level.SEVERE, "Invalid profiler queue size: " + value);
            }
            if (newSize != queueSize) {
                queueSize = newSize;

                // create new queue and move any existing values to new queue
                Queue<Entry> newQueue = new ArrayBlockingQueue<>(queueSize);
                // poll takes the oldest entry first, and offer drops what no longer fits. With 80
                // pending entries and a new size of 50, the 50 oldest are kept.
                while (!queue.isEmpty()) {
                    newQueue.offer(queue.poll());
                }
                // The handler reads the queue field on every loop pass, so it switches to the new
                // queue on its next poll.
                queue = newQueue;
            }
        } else if ("threadPriority".equals(name)) {
            int newPriority = DEFAULT_THREAD_PRIORITY;
            if (value != null) {
                newPriority = Integer.parseInt(value);
            } else {
                logger.log(Level.SEVERE, "Invalid profiler thread priority: " + value);
            }

            // recreate executor to change priority and stop queue handler
            if (newPriority != threadPriority) {
                threadPriority = newPriority;
                // The old handler's flag is cleared so its loop ends; executor shutdown does not
                // interrupt it, so it exits after its current sleep or write.
                queueHandler.stop();
                executor.shutdown();
                // SingleThreadFactory reads threadPriority when it creates the thread, which is
                // why the field is assigned before the new executor is built.
                executor = Executors.newSingleThreadExecutor(new SingleThreadFactory());
                queueHandler = new QueueHandler();
                executor.submit(queueHandler);
            }
        }
    }

    @Override
    public int hashCode() {
        // The identity is the class name, the absolute path (empty when unset) and the prefix
        // joined by the separator, so stores aimed at the same directory and prefix hash alike.
        return (getClass().getName() + File.separator + (path == null ? "" : path.getAbsolutePath()) + File.separator +
                filePrefix).hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Only hash codes are compared, so any object whose hashCode matches counts as equal.
        return obj != null && hashCode() == obj.hashCode();
    }

    @Override
    public void store(String key, Object value) throws Exception {
        // Stamps the sample with the current wall-clock time in milliseconds.
        store(System.currentTimeMillis(), key, value);
    }

    @Override
    public void store(long timestamp, String key, Object value) throws Exception {
        // Entries are accepted only while the handler reports running. offer on a full
        // ArrayBlockingQueue returns false, so the sample is dropped instead of blocking the
        // caller.
        if (queueHandler != null && queueHandler.isRunning()) {
            Entry entry = new KeyValueEntry(timestamp, key, value);
            try {
                queue.offer(entry);
            } catch (Exception e) {
                // ignore sometimes this happens, but we don't care
            }
        }
    }

    @Override
    public void store(long timestamp, Map<String, Object> keyToValue) throws Exception {
        // The map is kept by reference and read later on the writer thread, so changes made to it
        // after this call appear in the written row.
        if (queueHandler != null && queueHandler.isRunning()) {
            Entry entry = new MapEntry(timestamp, keyToValue);
            try {
                queue.offer(entry);
            } catch (Exception e) {
                // ignore sometimes this happens, but we don't care
            }
        }
    }

    @Override
    public void shutdown() throws IOException {
        // The handler is stopped first so its loop stops writing. The file is then closed and
        // null-marked, and the executor shut down without interrupting the thread.
        if (queueHandler != null) {
            queueHandler.stop();
        }

        closeFile();

        if (executor != null) {
            executor.shutdown();
        }
    }

    @Override
    public void finalize() {
        try {
            shutdown();
        } catch (Exception e) {
            // ignore shutdown exception
        }
    }

    private void write(Entry entry) {
        // Runs on the handler thread. A false result means no file could be chosen, and the entry
        // is dropped.
        if (setCurrentFile()) {
            // write column names
            if (file.length() == 0) {
                List<String> headers = entry.getHeaders();
                if (headers != null) {
                    StringBuilder s = new StringBuilder();
                    for (String header : headers) {
                        if (s.length() > 0) {
                            s.append(columnSeparator);
                        }
                        s.append(header);
                    }
                    s.append(lineSeparator);
                    String line = s.toString();
                    // getBytes encodes with the platform default charset.
                    byte[] bytes = line.getBytes();
                    ByteBuffer buffer = ByteBuffer.wrap(bytes);

                    try {
                        channel.write(buffer);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Failed to write to " + file.getAbsolutePath() + ", line: " + line +
                                ", error: " + e.getMessage());
                        // Closing sets file to null, so the next write goes back through
                        // setCurrentFile to pick a file.
                        closeFile();
                    }
                }
            }

            // write line with values
            String line = entry.toString();
            byte[] bytes = line.getBytes();
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            try {
                channel.write(buffer);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Failed to write to " + file.getAbsolutePath() + ", line: " + line +
                        ", error: " + e.getMessage());
                closeFile();
            }
        }
    }

    /**
     * Returns true once a file is open and reuses it while it is within fileSize. The condition is
     * checked without a lock and checked again inside synchronized(this), so the writer thread and
     * a setProperty caller do not both rotate.
     */
    private boolean setCurrentFile() {
        try {
            if (file == null || file.length() > fileSize) {
                synchronized (this) {
                    if (file == null || file.length() > fileSize) {
                        File[] files = null;
                        if (path != null) {
                            // Matches any name that starts with the prefix, whatever its
                            // extension.
                            files = path.listFiles(new FilenameFilter() {
                                @Override
                                public boolean accept(File dir, String name) {
                                    return name.startsWith(filePrefix);
                                }
                            });
                        }

                        File curFile = null;
                        // With no matching files, a new name such as
                        // prefix.yyyy-MM-dd_HH-mm-ss-SSS.csv is built under path, or relative when
                        // path is null.
                        if (files == null || files.length == 0) {
                            if (path == null) {
                                curFile = new File(filePrefix + "." +
                                        dateFormat.format(System.currentTimeMillis()) + ".csv");
                            } else {
                                curFile = new File(path, filePrefix +  "." +
                                        dateFormat.format(System.currentTimeMillis()) + ".csv");
                            }
                        } else {
                            // After sorting, the loop deletes the oldest names so that
                            // oldFileCount remain. For 12 files and a count of 10 it deletes
                            // files[0] and files[1], and the newest name becomes the current file.
                            Arrays.sort(files);
                            if (files.length > oldFileCount) {
                                for (int i = 0; i < files.length - oldFileCount; i++) {
                                    if (!files[i].delete()) {
                                        logger.log(Level.SEVERE, "Failed to delete old profiler file " +
                                                files[i].getAbsolutePath());
                                    }
                                }
                            }

                            curFile = files[files.length - 1];
                            // If the newest file is already over the limit, a fresh timestamped
                            // name is used instead.
                            if (curFile.length() > fileSize) {
                                closeFile();

                                if (path == null) {
                                    curFile = new File(filePrefix + "." +
                                            dateFormat.format(System.currentTimeMillis()) + ".csv");
                                } else {
                                    curFile = new File(path, filePrefix +  "." +
                                            dateFormat.format(System.currentTimeMillis()) + ".csv");
                                }
                            }
                        }

                        // Whatever was open is closed before the chosen file is opened; newFile
                        // appends when that file already exists.
                        closeFile();
                        newFile(curFile);
                    }
                }
            }

            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to set profiler file: " + e.getMessage());
            return false;
        }
    }

    /**
     * Closes the channel and then the stream, logging failures. Setting file to null marks that no
     * file is open, so setCurrentFile will choose again.
     */
    private void closeFile() {
        if (channel != null) {
            try {
                channel.close();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Failed to shutdown channel to " + file.getAbsolutePath() + ": " +
                        e.getMessage());
            }
        }
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Failed to shutdown output stream to " + file.getAbsolutePath() + ": " +
                        e.getMessage());
            }
        }
        file = null;
    }

    /**
     * Opens in append mode when the file exists, so a restart continues the newest file. The file
     * field is set only after the stream and channel open, so on failure it stays as it was.
     */
    private void newFile(File file) {
        try {
            if (file.exists()) {
                stream = new FileOutputStream(file, true);
            } else {
                stream = new FileOutputStream(file);
            }
            channel = stream.getChannel();
            logger.info("Profiler file: " + file.getAbsolutePath());
            this.file = file;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to create profiler output stream to " + file.getAbsolutePath() + ": " +
                    e.getMessage());
        }
    }

    /**
     * A queued row: getHeaders gives the column names for a new file or null, and toString gives
     * the whole line with its trailing newline.
     */
    private interface Entry {
        List<String> getHeaders();
    }

    private class KeyValueEntry implements Entry {
        private final long timestamp;
        private final String key;
        private final Object value;

        KeyValueEntry(long timestamp, String key, Object value) {
            this.timestamp = timestamp;
            this.key = key;
            this.value = value;
        }

        @Override
        public List<String> getHeaders() {
            return null;
        }

        /**
         * Builds the columns formatted time, raw milliseconds, key and value. A Double or Float
         * keeps up to three decimals and any other Number is printed whole. For key heap and value
         * 1536L the row ends in ",heap,1536", and a non-numeric value leaves the last column
         * empty.
         */
        @Override
        public String toString() {
            StringBuilder s = new StringBuilder();
            s.append(dateFormat.format(timestamp)).append(columnSeparator).append(timestamp).append(columnSeparator).
                    append(key).append(columnSeparator);
            if (value instanceof Double || value instanceof Float) {
                s.append(decimalFormat.format(value));
            } else if (value instanceof Number) {
                s.append(integerFormat.format(value));
            }
            return s.append(lineSeparator).toString();
        }
    }

    private class MapEntry implements Entry {
        private final long timestamp;
        private final Map<String, Object> keyToValue;

        MapEntry(long timestamp, Map<String, Object> keyToValue) {
            this.timestamp = timestamp;
            this.keyToValue = keyToValue;
        }

        @Override
        public List<String> getHeaders() {
            // The header is time, timestamp, then the map's keys in its iteration order, the same
            // order in which toString emits the values.
            List headers = new LinkedList();
            headers.add("time");
            headers.add("timestamp");
            headers.addAll(keyToValue.keySet());
            return headers;
        }

        @Override
        public String toString() {
            StringBuilder s = new StringBuilder();
            s.append(dateFormat.format(timestamp)).append(columnSeparator).append(timestamp);
            // Values are appended by plain string conversion, without the number formats; a null
            // value prints as "null".
            for (Object value : keyToValue.values()) {
                s.append(columnSeparator).append(value);
            }
            return s.append(lineSeparator).toString();
        }
    }

    /*
     * A thread factory that creates a single priority thread.
     */
    private class SingleThreadFactory implements ThreadFactory {
        private final ThreadGroup group;
        private final String namePrefix;

        /**
         * The thread group comes from the security manager when one is installed, otherwise from
         * the thread creating the store.
         */
        SingleThreadFactory() {
            SecurityManager s = System.getSecurityManager();
            group = (s != null) ? s.getThreadGroup() :
                    Thread.currentThread().getThreadGroup();
            namePrefix = "profiler-csv-thread";
        }

        @Override
        public Thread newThread(Runnable r) {
            // The name is fixed and stack size 0 lets the JVM choose. The thread is forced
            // non-daemon, so it keeps the JVM alive until shutdown, and its priority is read from
            // the outer field at creation.
            Thread t = new Thread(group, r,
                    namePrefix,
                    0);
            if (t.isDaemon())
                t.setDaemon(false);
            t.setPriority(threadPriority);
            return t;
        }
    }

    private class QueueHandler implements Runnable {
        /**
         * Cleared by stop() from a caller's thread and read by the loop; it becomes true only when
         * run() begins.
         */
        private boolean isRunning = false;

        @Override
        public void run() {
            isRunning = true;
            // Pause in milliseconds when the queue is empty and after an error.
            long sleep = 1000;

            while (isRunning) {
                try {
                    // The queue field is re-read on each pass so a replacement from setProperty
                    // takes effect.
                    if (queue != null) {
                        // wait for next entry to write
                        Entry entry = queue.poll();
                        if (entry == null) {
                            Thread.sleep(sleep);
                            continue;
                        }

                        // write entry if the service is still running
                        if (isRunning) {
                            write(entry);
                            Thread.yield();
                        }
                    } else {
                        Thread.sleep(sleep);
                    }
                } catch (Exception e) {
                    // A failed pass is logged, followed by a one-second pause before the loop
                    // tries again.
                    logger.log(Level.SEVERE, "Failed to write to profiler file: " + e.getMessage());

                    // sleep for a bit and wait for more events
                    try {
                        Thread.sleep(sleep);
                    } catch (InterruptedException e1) {
                        // ignore sleep interruption
                    }
                }
            }
        }

        boolean isRunning() {
            return isRunning;
        }

        /**
         * Only clears the flag; the loop exits after its current sleep or write finishes.
         */
        void stop() {
            isRunning = false;
        }
    }
}
