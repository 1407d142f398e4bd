/*
 * Stand-in for the Metrica metrics library (com.scriptedstuff.metrica.Metrica), which no registry
 * serves. The profiler's CassandraStore loads it by reflection and calls key(String), value(Object),
 * timestamp(String) and log(). Each log() records one key/value/timestamp: kept in memory
 * (logged()) and, when the system property metrica.file names a file, appended to it as a line
 * "key<TAB>value<TAB>timestamp". A metric logged without a timestamp gets the current epoch millis.
 */
package com.scriptedstuff.metrica;

import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

public class Metrica {

    private static final List<String[]> LOGGED = new ArrayList<>();

    private final String key;
    private Object value;
    private String timestamp;

    private Metrica(String key) {
        this.key = key;
    }

    public static Metrica key(String key) {
        return new Metrica(key);
    }

    public Metrica value(Object value) {
        this.value = value;
        return this;
    }

    public Metrica timestamp(String timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public void log() {
        String[] record = {key, String.valueOf(value), timestamp != null ? timestamp : String.valueOf(System.currentTimeMillis())};
        synchronized (LOGGED) {
            LOGGED.add(record);
            String file = System.getProperty("metrica.file");
            if (file != null) {
                try (FileWriter out = new FileWriter(file, true)) {
                    out.write(String.join("\t", record) + "\n");
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
    }

    /** The records logged so far in this JVM, oldest first, each {key, value, timestamp}. */
    public static List<String[]> logged() {
        synchronized (LOGGED) {
            return new ArrayList<>(LOGGED);
        }
    }
}
