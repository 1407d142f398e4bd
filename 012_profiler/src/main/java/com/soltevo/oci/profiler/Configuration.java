package com.soltevo.oci.profiler;

import com.soltevo.oci.common.util.SystemUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.util.AbstractQueue;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;

/**
 * An instance of configuration contains parameters to the current run of the process. The parameters are loaded from
 * the &lt;NAME&gt;.properties file in the configuration directory and reloaded if the file changes. Parameters missing
 * from the file are looked up in system properties.<br>
 * <br>
 * Set configuration directory into <i>conf.&lt;NAME&gt;</i> (or <i>conf.default</i>) in case you need to use another
 * directory.
 *
 */
public class Configuration {

  /**
   * Listener if you need to remain informed of configuration file changes.
   */
  public interface Listener {
    public void reloaded();
  }

  private final String name;
  private final boolean cloudInsights;
  /**
   * The loader replaces this map rather than changing it, and the field is volatile, so readers
   * always see one complete map. It is empty until the constructor's first load.
   */
  private volatile Map<String, String> cache = new HashMap<String, String>(1, 1f);
  private final AbstractQueue<Listener> listeners = new ConcurrentLinkedQueue<Listener>();
  private final Logger logger = Logger.getLogger(getClass().getName());
  /**
   * Typed as Object so that the field itself does not name a commons-io type.
   */
  private Object fileChangeObserver;

  /**
   * Create a configuration whose parameters are read from name.properties located in the configuration directory,
   * falling back to system properties for parameters not found there.
   * 
   * @param name of the configuration; "default" when null
   */
  public Configuration(String name) {
    this(name, false);
  }

  /**
   * Create a configuration whose parameters are read from name.properties located in the configuration directory,
   * falling back to system properties for parameters not found there.
   * 
   * @param name of the configuration; "default" when null
   * @param cloudInsights whether the Cloud Insights configuration directory is used when no directory is set
   */
  public Configuration(String name, boolean cloudInsights) {

    this.cloudInsights = cloudInsights;
    if (name == null) {
      this.name = "default";
    }
    else {
      this.name = name;
    }
    // Load before setting up the watcher so that getters work as soon as construction ends. If the
    // file exists but cannot be read, load throws IllegalStateException and the constructor fails.
    load();

    File dir = new File(getDirectory());
    FileFilter fileFilter = new FileFilter() {

      // The watched path is fixed here. If the conf system properties change later, load reads a
      // different file, but this filter still matches the old one.
      private final File monitored = new File(getFile());

      @Override
      public boolean accept(File file) {
        return monitored.equals(file);
      }
    };

    try {
      fileChangeObserver = new FileAlterationObserver(dir, fileFilter);
      FileAlterationObserver observer = (FileAlterationObserver) fileChangeObserver;
      observer.addListener(new FileAlterationListenerAdaptor() {

        @Override
        public void onFileCreate(File file) {
          loadAndFire();
        }

        @Override
        public void onFileChange(File file) {
          loadAndFire();
        }

        @Override
        public void onFileDelete(File file) {
          loadAndFire();
        }

        // Reload first, then notify listeners in the order they were added, so each listener
        // already sees the new values. After a delete the cache becomes empty. If load throws, no
        // listener is called.
        private void loadAndFire() {
          load();
          Iterator<Listener> iterator = listeners.iterator();
          while (iterator.hasNext()) {
            iterator.next().reloaded();
          }
        }

      });
      FileAlterationMonitor monitor = new FileAlterationMonitor(1000, observer);
      monitor.setThreadFactory(r -> {
        Thread t = new Thread(r, "profiler-conf-monitor");
        t.setDaemon(true);
        return t;
      });
      monitor.start();
    }
    catch (Throwable e) {
      logger.log(Level.WARNING, "commons-io jar is not found. profiler configuration file will not be reloaded on change.");
    }
  }

  private void load() {
    // The new map is built apart from the cache and swapped in only at the end, so a failed load
    // keeps the previous values.
    Map<String, String> map = new HashMap<String, String>();
    String path = getFile();
    File f = new File(path);
    if (f.exists()) {
      Reader r = null;
      try {
        Properties props = new Properties();
        r = new FileReader(f);
        props.load(r);

        for (Map.Entry<Object, Object> entry : props.entrySet()) {
          String k = (String) entry.getKey();
          map.put(k, (String) entry.getValue());
        }

        StringWriter s = new StringWriter();
        PrintWriter p = new PrintWriter(s);
        props.list(p);
        logger.info("Loaded configuration from " + path);
      }
      catch (Exception e) {
        String msg = "Failed to load configuration file found from " + path;
        logger.log(Level.SEVERE, msg, e);
        throw new IllegalStateException(msg, e);
      }
      finally {
        if (r != null) {
          try {
            r.close();
          }
          catch (IOException ioe) {
            logger.log(Level.SEVERE, "Failed to shutdown reader for " + path);
          }
        }
      }
    }
    else {
      logger.info("No configuration file found in " + path);
    }
    cache = map;
  }

  /**
   * The lookup order is conf.<name>, then conf.default (skipped when the name is already
   * "default"), then the SystemUtil directory. System properties are read again on every call.
   */
  private String getDirectory() {
    String dir = System.getProperty("conf." + name);
    if (dir == null) {
      logger.log(Level.CONFIG, "conf." + name + " system property is not set");
    }
    if (dir == null && !"default".equals(name)) {
      dir = System.getProperty("conf.default");
      if (dir == null) {
        logger.log(Level.CONFIG, "conf.default system property is not set");
      }
    }
    if (dir == null) {
      dir = cloudInsights ? SystemUtil.getCloudInsightsConfDir() : SystemUtil.getConfDir();
    }
    return dir;
  }

  private String getFile() {
    // For example, directory "/opt/conf" and name "agent" give "/opt/conf/agent.properties".
    return getDirectory() + "/" + name + ".properties";
  }

  public void addListener(Listener listener) {
    // The queue is thread-safe and keeps duplicates, so a listener added twice is called twice per
    // reload.
    listeners.offer(listener);
  }

  /**
   * Return the parameter param value from cache or default value. This is the same as running
   * System.getProperty(param, defaultValue) but it first looks up configuration stored in
   * &lt;conf-directory&gt;/&lt;name&gt;.properties.
   * 
   * @param param to lookup
   * @param defaultValue to return whenever param does not exist
   * @return parameter value
   */
  public String getString(String param, String defaultValue) {
    // Any value in the file, even an empty string, is non-null and so hides the system property of
    // the same name.
    String value = cache.get(param);

    if (value == null) {
      value = System.getProperty(param, defaultValue);
    }
    return value;
  }

  public String getString(String param) {
    return getString(param, null);
  }

  /**
   * Return all parameter values whose key starts with prefix. Values are combined from the configuration file and
   * System properties; the configuration file value wins.
   * 
   * @param prefix Prefix to search for
   * @return matching parameters by key (possibly empty).
   */
  public Map<String, String> getStrings(String prefix) {

    // System properties go in first and file entries overwrite them, so the file wins on a shared
    // key. An empty prefix returns everything.
    Map<String, String> map = new HashMap<String, String>(cache.size());

    for (Map.Entry<Object, Object> entry : System.getProperties().entrySet()) {
      String key = (String) entry.getKey();
      if (key.startsWith(prefix)) {
        map.put(key, (String) entry.getValue());
      }
    }

    for (Map.Entry<String, String> entry : cache.entrySet()) {

      String key = entry.getKey();
      if (key.startsWith(prefix)) {
        map.put(key, entry.getValue());
      }
    }

    return map;
  }
  
  /**
   * Returns the default when the value is missing or unparsable; a parse failure is logged.
   * Integer.parseInt does not trim, so "5 " with a trailing space falls back to the default.
   */
  public int getInt(String param, int defaultValue) {

    String value = getString(param);
    int result = defaultValue;

    if (value != null) {
      try {
        result = Integer.parseInt(value);
      }
      catch (NumberFormatException e) {
        logger.log(Level.SEVERE, "Parameter: " + param + ", value: " + value + " cannot be parsed to int", e);
      }
    }
    
    return result;
  }

  /**
   * Throws a checked Exception when the value is missing or not an int.
   */
  public int getInt(String param) throws Exception {

    String value = getString(param);
    if (value == null) {
      throw new Exception("No value found for key " + param);
    }

    try {
      return Integer.parseInt(value);
    }
    catch (NumberFormatException e) {
      throw new Exception("Parameter: " + param + ", value: " + value + " cannot be parsed to int", e);
    }
  }

  /**
   * Boolean.parseBoolean never throws: any value other than "true" (ignoring case), such as "yes",
   * gives false, not the default.
   */
  public boolean getBoolean(String param, boolean defaultValue) {

    String value = getString(param);
    boolean result = defaultValue;
    if (value != null) {
      try {
        result = Boolean.parseBoolean(value);
      }
      catch (NumberFormatException e) {
        logger.log(Level.SEVERE, "Parameter: " + param + ", value: " + value + " cannot be parsed to boolean", e);
      }
    }
    
    return result;
  }

  public boolean getBoolean(String param) throws Exception{

    String value = getString(param);
    if (value == null) {
      throw new Exception("No value found for key " + param);
    }

    try {
      return Boolean.parseBoolean(value);
    }
    catch (NumberFormatException e) {
      throw new Exception("Parameter: " + param + ", value: " + value + " cannot be parsed to boolean", e);
    }
  }

  public long getLong(String param, long defaultValue) {

    String value = getString(param);
    if (value == null) return defaultValue;

    try {
      return Long.parseLong(value);
    }
    catch (NumberFormatException e) {
      logger.log(Level.SEVERE, "Parameter: " + param + ", value: " + value + " cannot be parsed to long", e);
      return defaultValue;
    }
  }

  public long getLong(String param) throws Exception{

    String value = getString(param);
    if (value == null) {
      throw new Exception("No value found for key " + param);
    }

    try {
      return Long.parseLong(value);
    }
    catch (NumberFormatException e) {
      throw new Exception("Parameter: " + param + ", value: " + value + " cannot be parsed to long", e);
    }
  }

  /**
   * Float.parseFloat trims whitespace and accepts forms such as "1e3" and "NaN".
   */
  public float getFloat(String param, float defaultValue) {

    String value = getString(param);
    if (value == null) return defaultValue;

    try {
      return Float.parseFloat(value);
    }
    catch (NumberFormatException e) {
      logger.log(Level.SEVERE, "Parameter: " + param + ", value: " + value + " cannot be parsed to float", e);
      return defaultValue;
    }
  }

  public float getFloat(String param) throws Exception{

    String value = getString(param);
    if (value == null) {
      throw new Exception("No value found for key " + param);
    }

    try {
      return Float.parseFloat(value);
    }
    catch (NumberFormatException e) {
      throw new Exception("Parameter: " + param + ", value: " + value + " cannot be parsed to float", e);
    }
  }
}
