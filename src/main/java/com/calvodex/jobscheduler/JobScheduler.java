package com.calvodex.jobscheduler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

// Runs queued one-time jobs, one at a time, on the scheduler's own thread.
public class JobScheduler {
    private static ExecutorService executor;

    public static synchronized void start() {
        executor = Executors.newSingleThreadExecutor();
    }

    // Waits for the queued jobs to finish.
    public static synchronized void stop() throws InterruptedException {
        executor.shutdown();
        executor.awaitTermination(1, TimeUnit.MINUTES);
        executor = null;
    }

    public static synchronized boolean isJobSchedulerRunning() {
        return executor != null;
    }

    static synchronized void execute(Runnable job) {
        executor.execute(job);
    }
}
