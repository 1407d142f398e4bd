package com.soltevo.oci.synch;

import static com.soltevo.oci.TestSupport.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;

/**
 * The lock lives in Redis on 127.0.0.1:6379.
 */
class DistributedSynchronousTaskTest {

    @Test
    void lockHeldElsewhereTimesOutUntilReleased() throws Exception {
        String lock = unique("lock");
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        CompletableFuture<Void> holder = CompletableFuture.runAsync(() -> {
            try {
                new DistributedSynchronousTask(lock).execute(() -> {
                    held.countDown();
                    release.await();
                }, 5, TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertTrue(held.await(5, TimeUnit.SECONDS));

        assertThrows(TimeoutException.class,
                () -> new DistributedSynchronousTask(lock).execute(() -> "late", 300, TimeUnit.MILLISECONDS));

        release.countDown();
        holder.get(5, TimeUnit.SECONDS);
        assertEquals("free", new DistributedSynchronousTask(lock).execute(() -> "free", 1, TimeUnit.SECONDS));
    }
}
