/*
 * Holds the one Profiler shared by the application and builds it from the "profiler"
 * configuration. The first getProfiler call creates the configuration, loads the profiler class
 * and its stores, and registers a reload listener and a JVM shutdown hook. Later calls return the
 * same instance, whatever flag they pass. load instantiates the configured classes by reflection
 * and falls back to NoopProfiler on failure, so the field is not null after loading. setProfiler
 * and restart replace the instance under the class lock.
 */
package com.soltevo.oci.profiler;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Profiler registry.
 */
public class ProfilerRegistry {
    private static final Logger logger = Logger.getLogger(ProfilerRegistry.class.getName());
    /**
     * Volatile so the unlocked read in getProfiler sees a fully set reference; every write happens
     * under the class lock.
     */
    private static volatile Profiler profiler;
    private static Configuration conf;
    /**
     * The flag passed to the first getProfiler call, reused by restart.
     */
    private static boolean cloudInsights;

    private static void initWithConfig(Configuration configuration) {
        conf = configuration;
        load();
        // The listener reloads under the class lock so it cannot interleave with getProfiler,
        // setProfiler or restart. A null configuration gets no listener.
        if (conf != null) {
            conf.addListener(new Configuration.Listener() {
                @Override
                public void reloaded() {
                    synchronized (ProfilerRegistry.class) {
                        load();
                    }
                }
            });
        }
        // The hook reads the field at exit time, so it shuts down whichever profiler is current
        // then. Each call of this method, including the one in every restart, adds another
        // listener and another hook.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                profiler.shutdown();
            }
        });
    }

    private static Configuration getConfiguration(boolean cloudInsightsAU) {
        try {
            if (!cloudInsightsAU) {
                return new Configuration("profiler");
            } else {
                return new Configuration("profiler", true);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to load profiler configuration", e);
            // A null configuration makes load fail on its first read; the failure is logged and
            // NoopProfiler is installed.
            return null;
        }
    }

    private ProfilerRegistry() {
    }

    public static Profiler getProfiler(boolean cloudInsightsAU) {
        // Double-checked lookup: the volatile read avoids locking once a profiler exists, and the
        // second check under the lock lets only one caller initialise.
        Profiler current = profiler;
        if (current == null) {
            synchronized (ProfilerRegistry.class) {
                if (profiler == null) {
                    cloudInsights = cloudInsightsAU;
                    initWithConfig(getConfiguration(cloudInsightsAU));
                }
                current = profiler;
            }
        }
        return current;
    }

    public static Profiler getProfiler() {
        return getProfiler(false);
    }

    public static Profiler getCloudInsightsProfiler() {
        return getProfiler(true);
    }

    /**
     * Sets the profiler service used across the application.
     *
     * @param profilerService
     * @throws ProfilerException
     */
    public static synchronized void setProfiler(Profiler profilerService) throws ProfilerException {
        try {
            // If the old profiler's shutdown throws, the new one is not set and the exception is
            // wrapped in a ProfilerException. A null argument ends with NoopProfiler installed by
            // the finally block.
            if (profiler != null) {
                profiler.shutdown();
            }

            profiler = profilerService;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to load profiler", e);
            throw new ProfilerException(e);
        } finally {
            if (profiler == null) {
                logger.log(Level.WARNING, "Loading noop profiler");
                profiler = new NoopProfiler();
            }
        }
    }

    private static void load() {
        try {
            String className = conf.getString("profiler.class", NoopProfiler.class.getName());

            // If the class matches the running profiler, nothing is rebuilt, so a reload changes
            // stores or enabled keys only when profiler.class changes as well.
            if (profiler != null && profiler.getClass().getName().equals(className)) {
                return;
            }

            if (profiler != null) {
                logger.info("Stopping profiler " + profiler.getClass().getName());
                profiler.shutdown();
            }

            Profiler profilerService = null;

            try {
                // Needs a public no-argument constructor. Any failure, including a class that does
                // not implement Profiler, is logged and NoopProfiler is used instead.
                profilerService = (Profiler) Class.forName(className).newInstance();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Failed to instantiate profiler " + className, e);
            }

            if (profilerService == null) {
                profilerService = new NoopProfiler();
            }

            logger.info("Profiler: " + profilerService.getClass().getName());
            // set up the stores
            String stores = conf.getString("profiler.stores");

            if (stores != null) {
                // Only the values of the profiler.key.enable entries are used as key names.
                Set<String> enabledKeys = new HashSet<String>(conf.getStrings("profiler.key.enable").values());

                // profiler.stores is a comma-separated list of class names; a store that fails to
                // build or register is skipped, and the others still load.
                for (String storeClass : stores.split(",")) {
                    storeClass = storeClass.trim();
                    try {
                        ProfilerStore store = (ProfilerStore) Class.forName(storeClass).newInstance();
                        logger.info("Profiler store: " + store.getClass().getName());
                        Map<String, String> properties = conf.getStrings(storeClass);

                        for (Map.Entry<String, String> entry : properties.entrySet()) {
                            try {
                                // Strips the store class name and one separator character from the
                                // property key: with storeClass a.b.FileStore, the key
                                // a.b.FileStore.dir becomes dir. A key too short for that throws,
                                // and only that property is skipped.
                                String key = entry.getKey().substring(storeClass.length() + 1, entry.getKey().length());
                                String value = entry.getValue();
                                store.setProperty(key, value);
                                logger.info("store." + key + "=" + value);
                            } catch (Exception x) {
                                logger.log(Level.SEVERE, "Failed to load profiler property " + entry.getKey(), x);
                            }
                        }

                        // register the store with the profile service
                        profilerService.addStore(store);
                        // The same key set is passed again after each store is added.
                        profilerService.enableKeys(enabledKeys);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Failed to instantiate profiler data store " + storeClass, e);
                    }
                }
            }
            // The new profiler becomes visible only here, after all its stores are attached.
            profiler = profilerService;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to load profiler", e);
        } finally {
            if (profiler == null) {
                logger.log(Level.SEVERE, "Loading noop profiler");
                profiler = new NoopProfiler();
            }
        }
    }

    /**
     * Shut down and restart the profiler.
     */
    public static synchronized void restart() {
        profiler.shutdown();
        // Clearing the field makes load skip its same-class check, so the profiler and its stores
        // are rebuilt even when the class name is unchanged.
        profiler = null;
        initWithConfig(getConfiguration(cloudInsights));
    }
}
