/*
 * Runs a periodic background job with id 24 that, on an unmetered network, chains app-store checks
 * through Callback and reports the end of the run to the scheduler. onStartJob filters on job id
 * and network. When ConnectionState reports connected, only the app update check runs. Otherwise
 * the self-update check, then the preload check, then the app update check run, each started from
 * the previous step's onDone. The last onDone calls jobFinished without reschedule. scheduleAppJob
 * removes ids 20 to 22 and registers id 24 every six hours unless it is already pending.
 */
package com.torsazo.ticwear.appstore;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import com.torsazo.android.common.utils.Logger;
import com.torsazo.ticwear.appstore.task.AppPreloadManager;
import com.torsazo.ticwear.appstore.task.AppUpdateManager;
import com.torsazo.ticwear.appstore.utils.ConnectionUtil;
import com.torsazo.ticwear.appstore.utils.JobSchedulerUtil;
import com.torsazo.wear.common.state.ConnectionState;

import java.util.concurrent.TimeUnit;

public class AppJobService extends JobService {

    /**
     * Completion signal for one asynchronous step, and each step starts the next one from onDone.
     */
    public interface Callback {
        void onDone();
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        Logger.debug("AppJobService", "onStartJob");
        int jobId = params.getJobId();
        // Ids other than 24 are not handled, and returning false tells the system no work is
        // running for them.
        if (jobId != 24) {
            return false;
        }

        if (!ConnectionUtil.isUnmeteredNetwork(this)) {
            Logger.debug("AppJobService", "not wifi, job finished.");
            // The network is checked again even though the job requires NETWORK_TYPE_UNMETERED.
            // With no retry requested, the work waits for the next six-hour period.
            this.jobFinished(params, false);
            return false;
        }

        if (ConnectionState.isConnected()) {
            finishJob(params);
        } else {
            waitThenSync(params);
        }
        // Returning true keeps the job open until jobFinished is called from the last callback of
        // the chain, or until onStopJob.
        return true;
    }

    private void waitThenSync(final JobParameters params) {
        AppUpdateManager.checkSelfUpdateForJob(AppStoreApplication.getInstance(), new Callback() {
            @Override
            public void onDone() {
                syncAppList(params);
            }
        });
    }

    private void syncAppList(final JobParameters params) {
        AppPreloadManager.getInstance().checkPreloaded(AppStoreApplication.getInstance(), new Callback() {
            @Override
            public void onDone() {
                finishJob(params);
            }
        });
    }

    private void finishJob(final JobParameters params) {
        //start app download check
        AppUpdateManager.checkAppUpdate(AppStoreApplication.getInstance(), new AppJobService.Callback() {
            @Override
            public void onDone() {
                jobFinished(params, false);
            }
        });
    }


    @Override
    public boolean onStopJob(final JobParameters params) {
        Logger.debug("AppJobService", "onStopJob");
        // False asks the system not to retry this stopped run, and the periodic schedule still
        // brings the next one.
        return false;
    }

    //schedule check job
    public static void scheduleAppJob(Context context) {
        Logger.debug("AppJobService", "scheduleAppJob");
        JobScheduler jobScheduler =
                (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler == null) {
            Logger.debug("AppJobService", "jobScheduler is null");
            return;
        }
        //cancel old check job
        cancelJob(jobScheduler, 20);
        cancelJob(jobScheduler, 21);
        cancelJob(jobScheduler, 22);
        // Scheduling the same id again would replace the pending job and restart its period, so an
        // existing one is left alone. The cancels above still run on every call.
        if (JobSchedulerUtil.isJobPending(jobScheduler, 24)) {
            Logger.debug("AppJobService", "AppJobService was currently scheduled before");
            return;
        }

        //schedule new check job
        long period = TimeUnit.HOURS.toMillis(6);
        JobInfo job = new JobInfo.Builder(
                24,
                new ComponentName(context, AppJobService.class))
                .setPeriodic(period)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                .setRequiresCharging(false)
                .build();
        jobScheduler.schedule(job);
    }

    private static void cancelJob(JobScheduler jobScheduler, int jobId) {
        if (jobScheduler != null) {
            jobScheduler.cancel(jobId);
        }
    }
}
