package com.syroren._internals.utility;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A serial queue: tasks run one at a time, in the order posted, on the queue's own thread.
 */
public class DispatchQueue {
    /**
     * Completions and listener callbacks run here.
     */
    public static final DispatchQueue main = new DispatchQueue("hmr-main");

    private final ExecutorService executor;

    public DispatchQueue(final String name) {
        executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, name);
                // A daemon thread does not keep the process alive; the executor is never shut
                // down.
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /**
     * A task that throws does not stop later tasks; the executor starts a fresh thread.
     */
    public void async(Runnable task) {
        executor.execute(task);
    }
}
