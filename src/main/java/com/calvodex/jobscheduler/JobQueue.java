/*
 * Hands a one-time job to the scheduler, which runs the executor's work later on its worker
 * thread.
 */
package com.calvodex.jobscheduler;

public class JobQueue {
    public static void addOneTimeJobToQueue(JobInput input, JobInputObjectStore store, JobExecutorEnum executor) {
        JobScheduler.execute(() -> executor.execute(input, store));
    }
}
