package com.zalvotor.actor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A small executor-backed actor system: start() creates a pool of daemon threads sized to the
 * processors, shutdownWithActors stops it.
 */
public class ActorSystem {

    private final String name;
    private ExecutorService executor;

    public ActorSystem(final String theName) {
        this.name = theName;
    }

    /**
     * Returns false when the system is already running.
     */
    public synchronized boolean start() {
        // A pool that was shut down may be replaced: start() after shutdownWithActors builds a new
        // one instead of returning false.
        if (executor != null && !executor.isShutdown()) {
            return false;
        }
        AtomicInteger count = new AtomicInteger();
        ThreadFactory factory = runnable -> {
            Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
            // Daemon threads do not keep the JVM alive, so an unstopped system does not block
            // exit.
            thread.setDaemon(true);
            return thread;
        };
        // At least two threads, even on a single-processor machine.
        executor = Executors.newFixedThreadPool(Math.max(2, Runtime.getRuntime().availableProcessors()), factory);
        return true;
    }

    /**
     * Lets running work finish and accepts no more; with await, returns only once every thread has
     * ended (or the calling thread is interrupted).
     */
    public void shutdownWithActors(final boolean await) {
        ExecutorService current;
        // Reads the executor under the lock that start() writes it with, then waits outside it so
        // start() is not blocked meanwhile.
        synchronized (this) {
            current = executor;
        }
        if (current == null) {
            return;
        }
        current.shutdown();
        if (await) {
            try {
                // Waits in one-second slices until the pool has terminated.
                while (!current.awaitTermination(1, TimeUnit.SECONDS)) {
                    // keep waiting until the pool has drained
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see it.
                Thread.currentThread().interrupt();
            }
        }
    }
}
