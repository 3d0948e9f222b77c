// Stand-in for the maker's SDK (com.android.async.AsyncExecutor): runs tasks on a fixed number of
// background threads.
package com.android.async;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class AsyncExecutor {
    private static final AtomicInteger COUNT = new AtomicInteger();
    private final ExecutorService service;

    public AsyncExecutor(int threads) {
        service = Executors.newFixedThreadPool(Math.max(1, threads), task -> {
            // Daemon threads, so pending downloads never keep the process alive.
            Thread thread = new Thread(task, "AsyncExecutor-" + COUNT.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    public void execute(Runnable task) {
        service.execute(task);
    }
}
