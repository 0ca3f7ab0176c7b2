/*
 * Reports the list of installed apps once a day as a JSON POST. onStartJob accepts only job id 23
 * and moves the work to a background thread. It returns true, so the job stays open until one of
 * the Volley listeners calls jobFinished, on success or on error. scheduleStatisticJob registers
 * id 23 as persisted on any network and skips this when the job is already pending.
 */
package com.torsazo.ticwear.appstore;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.AsyncTask;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torsazo.android.common.utils.Logger;
import com.torsazo.ticwear.appstore.analytics.StoreLogTracker;
import com.torsazo.ticwear.appstore.network.ApiManager;
import com.torsazo.ticwear.appstore.utils.AppUtil;
import com.torsazo.ticwear.appstore.utils.JobSchedulerUtil;

import java.util.concurrent.TimeUnit;

public class AppStatisticService extends JobService {

    /**
     * One day is 86,400,000 ms.
     */
    private static final long PERIOD = TimeUnit.DAYS.toMillis(1);

    @Override
    public boolean onStartJob(final JobParameters params) {
        Logger.debug("AppStatisticService", "onStartJob");
        int jobId = params.getJobId();
        if (jobId != 23) {
            return false;
        }

        // AsyncTask.execute runs the lambda on a background thread, so building the JSON stays off
        // the main thread.
        AsyncTask.execute(() -> reportInstalledApps(params));
        return true;
    }

    private void reportInstalledApps(final JobParameters params) {
        String installedAppsJson = StoreLogTracker.getInstance().installedAppsJson();

        ApiManager.sendJsonRequest(Request.Method.POST,
                AppUtil.getReportMessageUrl(this),
                installedAppsJson,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Logger.debug("AppStatisticService", "report installed apps response: " + response);
                        // A response of any content counts as done, and no retry is requested.
                        jobFinished(params, false);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.debug("AppStatisticService", "report installed error: " + error.getMessage());
                        // A failed report is not retried. The next attempt comes with the next
                        // daily run.
                        jobFinished(params, false);
                    }
                });
    }

    @Override
    public boolean onStopJob(final JobParameters params) {
        Logger.debug("AppStatisticService", "onStopJob");
        // False means a stopped run is not rescheduled on its own. The request already sent is not
        // cancelled here.
        return false;
    }

    public static void scheduleStatisticJob(Context context) {
        Logger.debug("AppStatisticService", "scheduleAppStatisticJob");
        JobScheduler jobScheduler =
                (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler == null) {
            Logger.debug("AppStatisticService", "jobScheduler is null");
            return;
        }

        // Rescheduling id 23 would replace the pending job and restart its one-day period, so an
        // existing one is kept.
        if (JobSchedulerUtil.isJobPending(jobScheduler, 23)) {
            Logger.debug("AppStatisticService", "AppStatisticService was currently scheduled before");
            return;
        }

        // setPersisted(true) keeps this job across device reboots. The platform requires the
        // RECEIVE_BOOT_COMPLETED permission for that. The job in AppJobService is not persisted.
        JobInfo job = new JobInfo.Builder(
                23,
                new ComponentName(context, AppStatisticService.class))
                .setPeriodic(PERIOD)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setRequiresCharging(false)
                .build();
        jobScheduler.schedule(job);
    }
}
