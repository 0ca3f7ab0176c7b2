/*
 * Tells whether a job id is still scheduled with a JobScheduler, on every platform version.
 */
package com.torsazo.ticwear.appstore.utils;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.os.Build;

import java.util.List;

public class JobSchedulerUtil {
    public static boolean isJobPending(JobScheduler jobScheduler, int jobId) {
        // getPendingJob exists from N on; older versions scan the whole list of pending jobs for a
        // matching id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return jobScheduler.getPendingJob(jobId) != null;
        } else {
            List<JobInfo> allPendingJobs = jobScheduler.getAllPendingJobs();
            for (JobInfo jobInfo : allPendingJobs) {
                if (jobInfo.getId() == jobId) {
                    return true;
                }
            }
            return false;
        }
    }
}
