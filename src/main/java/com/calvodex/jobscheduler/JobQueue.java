package com.calvodex.jobscheduler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class JobQueue {
    private static final Logger LOGGER = Logger.getLogger(JobQueue.class.getName());

    public static void addOneTimeJobToQueue(JobInput input, JobInputObjectStore store, JobExecutorEnum executor) {
        JobScheduler.execute(() -> {
            try {
                executor.execute(input, store);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Job " + executor + " failed", e);
            }
        });
    }
}
