/*
 * Tests the store's work that runs without a screen. The boot broadcast and the finishing of
 * device setup schedule the update job (id 24) and the statistics job (id 23). run starts a job by
 * hand and waits until it reports that it has finished. The update job fills the app_update
 * provider, posts a notification, and either keeps the user's "don't remind" choice or, with auto
 * update on, queues the download instead. The provider answers only the app itself holding its own
 * permission, and awaitTableWrites orders the checks after the writes queued on AsyncTask.
 */
package com.torsazo.ticwear.appstore;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torsazo.ticwear.appstore.download.AppDownloadManager;
import com.torsazo.ticwear.appstore.entity.AppItem;
import com.torsazo.ticwear.appstore.notification.NotiDisplayActivity;
import com.torsazo.ticwear.appstore.update.AppUpdateActivity;
import com.torsazo.ticwear.aw.appstore.R;
import com.torsazo.android.wearable.Node;
import com.torsazo.android.wearable.Wearable;
import com.torsazo.wear.info.AppInfo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Work without a screen: the boot and setup scheduling, the update and statistics jobs, the update provider and its prompt. */
public class BackgroundJobsTest extends StoreTestBase {
    /**
     * The update provider's table; each row holds a package, the server's version_code and
     * remind_enable.
     */
    private static final Uri UPDATES = Uri.parse("content://com.torsazo.wear.provider.appupdate/app_update");
    private static final String APP_UPDATE = "com.torsazo.ticwear.permission.APP_UPDATE";
    private static final String WEATHER = "com.torsazo.wear.weather";
    private final Context context = RuntimeEnvironment.getApplication();

    /** The app as it starts on a device whose setup is done. */
    public static class ProvisionedApp extends TestStoreApplication {
        @Override
        public void onCreate() {
            Settings.Global.putInt(getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
            super.onCreate();
        }
    }

    /** As a device does for the app's own signature permission. */
    @Before
    public void grantOwnPermission() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(APP_UPDATE);
    }

    /**
     * Installs the weather app at version 300, below the catalog's 320, signed as the catalog's
     * signer, and reports a connected Wi-Fi network as active.
     */
    private void installWeather300() {
        PackageInfo info = new PackageInfo();
        info.packageName = WEATHER;
        info.versionCode = 300;
        info.versionName = "3.0.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = WEATHER;
        info.signatures = new Signature[] {new Signature("developer 2".getBytes(StandardCharsets.UTF_8))}; // the catalog's signer
        shadowOf(context.getPackageManager()).installPackage(info);
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * onStartJob must return true, meaning the work goes on after it returns; the wait then lasts
     * until the job calls jobFinished.
     */
    private static void run(Class<? extends JobService> type, int jobId) {
        JobService job = Robolectric.setupService(type);
        assertTrue(job.onStartJob(new JobParameters(null, null, jobId, null, null, null, 0, false, false, false, null, null, null)));
        assertTrue(waitFor(() -> shadowOf(job).getIsJobFinished()));
    }

    /**
     * Job 24 is the update job, which is scheduled every 6 hours, as the boot test checks.
     */
    private static void runUpdateJob() throws InterruptedException {
        run(AppJobService.class, 24);
        awaitTableWrites();
    }

    /** AppUpdateHelper writes on AsyncTask's serial executor: waits for what it queued so far. */
    private static void awaitTableWrites() throws InterruptedException {
        // AsyncTask.execute queues on the serial executor, so the countdown runs only after every
        // task queued before it; the wait gives up after 10 seconds.
        CountDownLatch written = new CountDownLatch(1);
        AsyncTask.execute(written::countDown);
        assertTrue(written.await(10, TimeUnit.SECONDS));
    }

    private List<String> rows(Uri uri) {
        List<String> out = new ArrayList<>();
        try (Cursor c = context.getContentResolver().query(uri, null, null, null, null)) {
            while (c.moveToNext()) {
                // Each row becomes "package code remind=N" so that whole tables compare as short
                // lists of strings.
                out.add(c.getString(c.getColumnIndex("package_name")) + " " + c.getInt(c.getColumnIndex("version_code"))
                        + " remind=" + c.getInt(c.getColumnIndex("remind_enable")));
            }
        }
        return out;
    }

    private Notification updateNotification() {
        // Gives null when no update notification is posted; the auto-update case relies on that.
        return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(4133);
    }

    private JobInfo pending(int id) {
        return context.getSystemService(JobScheduler.class).getPendingJob(id);
    }

    @Test
    @Config(application = ProvisionedApp.class)
    public void bootOnAProvisionedDeviceHasBothJobsScheduledAndLeavesTheRestoreReminderOff() {
        // A non-zero value that the boot handling resets to 0, which marks that the broadcast has
        // been handled.
        SettingsPrefs.setLastLoadDataTime(12345L);
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(waitFor(() -> SettingsPrefs.getLastLoadDataTime() == 0L));

        // Update job: every 6 hours, on an unmetered network only; statistics job: daily and
        // persisted.
        assertEquals(TimeUnit.HOURS.toMillis(6), pending(24).getIntervalMillis());
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, pending(24).getNetworkType());
        assertEquals(TimeUnit.DAYS.toMillis(1), pending(23).getIntervalMillis());
        assertTrue(pending(23).isPersisted());
        // On boot of a set-up device, the restore reminder must stay off.
        assertFalse(SettingsPrefs.isNeedRemindUserRestoreApps());
    }

    @Test
    public void finishingSetupSchedulesTheJobsAndTurnsOnTheRestoreReminder() {
        // Before setup is done, no update job is scheduled.
        assertNull(pending(24));
        // Changing the global setting alone must schedule both jobs.
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
        assertTrue(waitFor(() -> pending(24) != null && pending(23) != null));

        // The separate setup-complete broadcast is what turns the restore reminder on.
        context.sendBroadcast(new Intent("com.torsazo.wear.setup.action.SETUP_COMPLETE"));
        assertTrue(waitFor(SettingsPrefs::isNeedRemindUserRestoreApps));
    }

    @Test
    public void updateJobWithThePhoneConnectedFillsTheProviderAndNotifiesThenQueuesTheDownloadWithAutoUpdate() throws Exception {
        installWeather300();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionCode = 101;
        // A connected phone peer, removed in the finally block so that later tests don't see it.
        Node phone = new Node("phone", true);
        Wearable.NodeApi.connectPeer(phone);
        try {
            // With auto update off, the job only records the update and notifies.
            SettingsPrefs.setAutoUpdate(false);
            runUpdateJob();
            // One row at the server's 320 with the reminder on, and no request for the preloaded
            // list.
            assertEquals(Arrays.asList(WEATHER + " 320 remind=1"), rows(UPDATES));
            assertTrue(server.requests().stream().noneMatch(r -> r.startsWith("GET /api/preloaded/")));
            assertEquals(context.getString(R.string.apps_update_title_suffix, 1),
                    updateNotification().extras.getString(Notification.EXTRA_TITLE));

            // The notification's wearable display intent, opened as an activity, must show one app
            // under the same title.
            Intent display = shadowOf(new NotificationCompat.WearableExtender(updateNotification()).getDisplayIntent()).getSavedIntent();
            NotiDisplayActivity shown = Robolectric.buildActivity(NotiDisplayActivity.class, display).setup().get();
            assertEquals(1, ((LinearLayout) shown.findViewById(R.id.app_container)).getChildCount());
            assertEquals(context.getString(R.string.apps_update_title_suffix, 1),
                    ((TextView) shown.findViewById(R.id.title_tv)).getText().toString());

            // the prompt's "don't remind" is kept while the server's version stays the same
            AppInfo info = new AppInfo();
            info.packageName = WEATHER;
            AppUpdateActivity prompt = Robolectric.buildActivity(AppUpdateActivity.class,
                    new Intent(context, AppUpdateActivity.class).putExtra("app_info", info)).setup().get();
            // Choosing skip and then cancel must close the prompt; the row's reminder is written
            // on AsyncTask, hence the wait.
            prompt.findViewById(R.id.layout_skip).performClick();
            prompt.findViewById(R.id.cancel_btn).performClick();
            assertTrue(prompt.isFinishing());
            awaitTableWrites();
            assertEquals(Arrays.asList(WEATHER + " 320 remind=0"), rows(UPDATES));
            // A new run with the same server version must keep remind=0.
            runUpdateJob();
            assertEquals(Arrays.asList(WEATHER + " 320 remind=0"), rows(UPDATES));

            // With auto update on, the job must queue the download and clear both the row and the
            // notification.
            SettingsPrefs.setAutoUpdate(true);
            runUpdateJob();
            List<String> queued = new ArrayList<>();
            for (AppItem item : AppDownloadManager.getInstance().getInnerAppList()) queued.add(item.getPackageName());
            assertEquals(Arrays.asList(WEATHER), queued);
            assertEquals(Arrays.asList(), rows(UPDATES));
            assertNull(updateNotification());
        } finally {
            Wearable.NodeApi.disconnectPeer(phone);
        }
    }

    @Test
    public void theProviderAnswersByRowAndRefusesOtherApps() {
        ContentValues values = new ContentValues();
        values.put("package_name", WEATHER);
        values.put("version_code", 320);
        values.put("remind_enable", 1);
        // insert returns the new row's URI, which can be queried by itself and reports the item
        // MIME type.
        Uri row = context.getContentResolver().insert(UPDATES, values);
        assertEquals(Arrays.asList(WEATHER + " 320 remind=1"), rows(row));
        assertEquals("vnd.android.cursor.item/ticwear.appupdate", context.getContentResolver().getType(row));

        // A caller with another uid must have the update refused with 0 rows changed; reset is
        // needed before the next check, which must see the row unchanged.
        ShadowBinder.setCallingUid(android.os.Process.myUid() + 1);
        values.put("remind_enable", 0);
        assertEquals(0, context.getContentResolver().update(UPDATES, values, null, null));
        ShadowBinder.reset();
        assertEquals(Arrays.asList(WEATHER + " 320 remind=1"), rows(UPDATES));
        // Without the permission, a query gets null instead of a cursor.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(APP_UPDATE);
        assertNull(context.getContentResolver().query(UPDATES, null, null, null, null));
    }

    @Test
    public void statisticsJobReportsTheInstalledApps() {
        installWeather300();
        run(AppStatisticService.class, 23);
        JSONObject weather = null;
        // Takes the latest report and finds the weather entry in it; if the entry is missing,
        // weather stays null and the next line fails.
        for (Object app : (JSONArray) server.reports().get(server.reports().size() - 1)) {
            if (WEATHER.equals(((JSONObject) app).getString("apk_package_name"))) weather = (JSONObject) app;
        }
        assertEquals(300, weather.getIntValue("version_code"));
        assertEquals("3.0.0", weather.getString("version_name"));
    }
}
