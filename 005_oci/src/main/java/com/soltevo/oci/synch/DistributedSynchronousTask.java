/*
 * Runs a Callable, or a void Task, only after this node holds a named Redis lock, then releases
 * the lock. One lazily created Redis pool per JVM is shared by all instances. A per-thread set of
 * held lock names lets a nested execute on the same thread skip Redis entirely. Acquisition
 * retries every RETRY_MS until the caller's wait runs out, and release deletes the key only while
 * it still holds this call's token.
 */
package com.soltevo.oci.synch;

import com.soltevo.oci.properties.ContainerInjectedProperties;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import redis.clients.jedis.JedisPooled;
import redis.clients.jedis.params.SetParams;

/**
 * Runs a task while holding a lock shared by every node: a Redis key set with NX and an expiry,
 * holding a random token, deleted only by its holder. The Redis server comes from the setting
 * synch.redis.url (environment SYNCH_REDIS_URL). A thread already holding the lock runs nested
 * tasks for it at once.
 */
public class DistributedSynchronousTask {

   public static final String REDIS_URL_PROPERTY = "synch.redis.url";
   public static final String DEFAULT_REDIS_URL = "redis://127.0.0.1:6379";
   /** The lock expires after this long even if its holder dies. */
   private static final long LEASE_MS = 60000L;
   /**
    * Pause between failed SET NX attempts.
    */
   private static final long RETRY_MS = 50L;
   private static final String KEY_PREFIX = "synch:lock:";
   /**
    * Compares and deletes in one atomic script. A key that expired and was taken by another node
    * keeps that node's token, so it is left alone.
    */
   private static final String RELEASE_SCRIPT =
         "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end";

   /**
    * Volatile, so that the double-checked creation in getRedis publishes a fully built pool to
    * other threads.
    */
   private static volatile JedisPooled redis;
   /**
    * Names of the locks this thread currently holds. The set is per thread, so re-entry never
    * spans threads.
    */
   private static final ThreadLocal<Set<String>> heldLocks = ThreadLocal.withInitial(HashSet::new);

   private final String lockName;

   @FunctionalInterface
   public interface Task {
      void run() throws Exception;
   }

   public DistributedSynchronousTask(String lockName) {
      this.lockName = lockName;
   }

   private static JedisPooled getRedis() {
      if (redis == null) {
         synchronized (DistributedSynchronousTask.class) {
            if (redis == null) {
               // The URL is read only once, on first use. Later changes to the property do not
               // reach the existing pool.
               redis = new JedisPooled(ContainerInjectedProperties.getString(REDIS_URL_PROPERTY, DEFAULT_REDIS_URL));
            }
         }
      }
      return redis;
   }

   /**
    * Runs the task under the lock and returns its result; throws TimeoutException when the lock is
    * not had within the wait.
    */
   public <T> T execute(Callable<T> task, long wait, TimeUnit timeUnit) throws Exception {
      Set<String> held = heldLocks.get();
      // This thread already holds the lock further up its stack. The task runs directly, and
      // releasing stays with the outer call.
      if (held.contains(lockName)) {
         return task.call();
      }
      String key = KEY_PREFIX + lockName;
      String token = UUID.randomUUID().toString();
      // The wait is measured from here. For example, 2 SECONDS becomes a deadline 2000 ms ahead.
      long deadline = System.currentTimeMillis() + timeUnit.toMillis(wait);
      // Jedis returns null when NX finds the key already present. The deadline is checked only
      // after a failed attempt, so a wait of 0 still tries once. A 1 s wait makes roughly twenty
      // attempts 50 ms apart.
      while (getRedis().set(key, token, SetParams.setParams().nx().px(LEASE_MS)) == null) {
         if (System.currentTimeMillis() >= deadline) {
            throw new TimeoutException(String.format("Lock %s not acquired within %d %s", lockName, wait, timeUnit));
         }
         Thread.sleep(RETRY_MS);
      }
      // Recorded only after Redis granted the key, so a timeout leaves the set untouched.
      held.add(lockName);
      try {
         return task.call();
      } finally {
         // Removed before the release call, so the thread stops counting itself as holder even if
         // the eval throws.
         held.remove(lockName);
         getRedis().eval(RELEASE_SCRIPT, Collections.singletonList(key), Collections.singletonList(token));
      }
   }

   public void execute(Task task, long wait, TimeUnit timeUnit) throws Exception {
      // Adapts the void Task to the Callable form and discards the null result.
      execute(() -> {
         task.run();
         return null;
      }, wait, timeUnit);
   }

}
