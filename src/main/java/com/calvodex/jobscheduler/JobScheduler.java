/*
 * Runs queued jobs one at a time on a single worker thread between start and stop; a non-null
 * executor is what marks the scheduler as running.
 */
package com.calvodex.jobscheduler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class JobScheduler {
    private static ExecutorService executor;

    public static void start() {
        executor = Executors.newSingleThreadExecutor();
    }

    public static void stop() throws InterruptedException {
        executor.shutdown();
        // Waits up to one minute for queued jobs to finish, then clears the executor whether or
        // not they finished.
        executor.awaitTermination(1, TimeUnit.MINUTES);
        executor = null;
    }

    public static boolean isJobSchedulerRunning() {
        return executor != null;
    }

    static void execute(Runnable job) {
        // Requires start to have been called; otherwise the executor is null and this throws
        // NullPointerException.
        executor.execute(job);
    }
}
