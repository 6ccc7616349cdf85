/*
 * Gives the SDK one shared queue whose tasks run one after another, in the order they were
 * enqueued, on a single worker thread.
 */
package com.tormetia.appregistration.threading;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * One worker thread that runs the queued work in order, one piece at a time.
 */
public class BackgroundThreadQueue {
    private static BackgroundThreadQueue instance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "BackgroundThreadQueue");
            // A daemon thread does not keep the VM alive. A task that throws ends its thread, and
            // the executor starts a new one for later tasks.
            thread.setDaemon(true);
            return thread;
        }
    });

    public static synchronized BackgroundThreadQueue sharedInstance() {
        if (instance == null) {
            instance = new BackgroundThreadQueue();
        }
        return instance;
    }

    public void enqueue(Runnable runnable) {
        executor.execute(runnable);
    }
}
