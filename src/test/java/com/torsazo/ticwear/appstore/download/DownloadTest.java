/*
 * Opens an app's detail page in MainActivity, presses install, and follows the download through
 * the store server, the checksum check, the installer sessions and the notifications. The
 * HeldSession shadow records each committed install session instead of ending it, so the test
 * decides when and how each install ends by sending the stored status receiver. The downloader
 * works in a service the system must start, so until() starts any such service on each pass of its
 * wait. Set-up gives the device Wi-Fi and a signed-in account; teardown signs out and marks the
 * watch not connected.
 */
package com.torsazo.ticwear.appstore.download;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.liulishuo.filedownloader.services.FileDownloadService;
import com.torsazo.ticwear.appstore.MainActivity;
import com.torsazo.ticwear.appstore.StoreTestBase;
import com.torsazo.ticwear.appstore.TestStoreApplication;
import com.torsazo.ticwear.appstore.database.AppDaoMaster;
import com.torsazo.ticwear.appstore.database.LocalApp;
import com.torsazo.ticwear.appstore.database.LocalAppDao;
import com.torsazo.ticwear.appstore.database.helper.AppDbHelper;
import com.torsazo.ticwear.aw.appstore.R;
import com.torsazo.wear.info.AccountInfo;
import com.torsazo.wear.util.WearUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageInstaller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Downloading an app from its detail page: fetched from the store, checked, installed one at a time. */
@Config(shadows = DownloadTest.HeldSession.class)
public class DownloadTest extends StoreTestBase {
    /**
     * The server lives for the whole class, so its counts per package add up across tests; each
     * counted package is used in one test only.
     */
    private static final String WEATHER = "com.torsazo.wear.weather";
    private static final String STOPWATCH = "com.torsazo.wear.stopwatch";
    private static final String NOTES = "com.notes.quick";
    private static final String MUSIC = "com.torsazo.wear.neteasemusic.aw";
    private static final String KEEP = "com.gotokeep.androidwear";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity =
            (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    /**
     * Kept so a test can send a new intent to the same activity, as the first test does for the
     * second app.
     */
    private ActivityController<MainActivity> main;

    /** Committed install sessions wait here until the test finishes them as the platform would. */
    @Implements(PackageInstaller.Session.class)
    public static class HeldSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * Static because Robolectric creates the shadow instances; copy-on-write so the list can
         * be read while entries are added.
         */
        static final List<IntentSender> committed = new CopyOnWriteArrayList<>();

        @Implementation
        protected void commit(IntentSender statusReceiver) {
            // No status is sent, so the app waits for the install result until finishInstall sends
            // it.
            committed.add(statusReceiver);
        }
    }

    @Before
    public void setUp() {
        // Cleared because the static list outlives each test.
        HeldSession.committed.clear();
        setNetwork(ConnectivityManager.TYPE_WIFI);
        // Each test starts on Wi-Fi with this account bound.
        AccountInfo.getInstance(app).bind("ww-dl", "u-dl", "loader", "Loader", null, "session-dl");
    }

    @After
    public void tearDown() {
        AccountInfo.getInstance(app).logout();
        // Reset after every test so the next one starts not connected.
        WearUtils.setConnected(false);
    }

    @Test
    public void downloadIsCheckedThenInstalledOneAtATime() throws Exception {
        MainActivity activity = openDetail(WEATHER);
        // The install button is found by its label and pressed through the nearest ancestor that
        // has a click listener.
        press(activity.getWindow().getDecorView(), R.string.action_install);
        assertTrue(until(() -> HeldSession.committed.size() == 1));
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("GET /api/download/1501/1/?")));

        // A new intent to the same activity opens the second app's detail page while the first
        // install is still held.
        main.newIntent(detail(STOPWATCH));
        assertTrue(waitFor(() -> shown(activity.getWindow().getDecorView(), R.string.action_install) != null));
        press(activity.getWindow().getDecorView(), R.string.action_install);
        assertTrue(until(() -> server.count("download_success", STOPWATCH) == 1));
        // The second download has finished, but no second session is committed while the first is
        // open, so installs run one at a time.
        assertEquals(1, HeldSession.committed.size()); // waits for the first install

        // Success for session 0 lets the second install commit, posts the installed text under id
        // 1501 and reports install_success to the server.
        finishInstall(0, PackageInstaller.STATUS_SUCCESS);
        assertTrue(until(() -> HeldSession.committed.size() == 2));
        assertEquals(app.getString(R.string.noti_installed_content), notificationText(1501));
        assertTrue(waitFor(() -> server.count("install_success", WEATHER) == 1));

        // Failure for session 1 posts the install-failure text under id 1503.
        finishInstall(1, PackageInstaller.STATUS_FAILURE);
        assertTrue(waitFor(() -> app.getString(R.string.noti_install_fail_content).equals(notificationText(1503))));
        // the result of the store's own update reaches a store that holds no item for itself
        app.sendBroadcast(new Intent("com.torsazo.appstore.INSTALL_COMPLETE", Uri.fromParts("package", app.getPackageName(), null))
                .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, app.getPackageName())
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        // idle() runs the receiver now; the test fails if handling it throws or if the counts
        // below change.
        shadowOf(Looper.getMainLooper()).idle();
        // Each download was reported once, and the failed install sent no success.
        assertEquals(1, server.count("download_success", WEATHER));
        assertEquals(1, server.count("download_success", STOPWATCH));
        assertEquals(0, server.count("install_success", STOPWATCH));
    }

    @Test
    public void damagedDownloadIsRefused() {
        // The server serves this package damaged, so the checksum check fails.
        server.damage(NOTES);
        MainActivity activity = openDetail(NOTES);
        press(activity.getWindow().getDecorView(), R.string.action_install);
        assertTrue(until(() -> app.getString(R.string.noti_download_check_md5_fail_content).equals(notificationText(1507))));
        // The detail page shows the install button again after the refusal.
        assertTrue(waitFor(() -> shown(activity.getWindow().getDecorView(), R.string.action_install) != null));
        assertEquals(app.getString(R.string.noti_download_check_md5_fail_content), notificationText(1507));
        // No session was committed, so a refused file never reaches the installer.
        assertTrue(HeldSession.committed.isEmpty());
    }

    /** A store that kept 22 finished downloads of earlier runs, one a minute, the newest (id 9001) first. */
    public static class TwentyTwoEarlierDownloads extends TestStoreApplication {
        @Override
        public void onCreate() {
            // Rows are written into the app's database file before super.onCreate, so the app
            // starts with them stored.
            SQLiteDatabase db = new AppDbHelper(this, "torsazo-aw-appstore-db", null).getWritableDatabase();
            LocalAppDao dao = new AppDaoMaster(db).newSession().getLocalAppDao();
            for (int i = 1; i <= 22; i++) {
                // Row i has id 9000 + i and is i minutes old, so ids 9001 to 9022 run from newest
                // to oldest.
                dao.insertOrReplace(new LocalApp(9000 + i, "com.example.earlier" + i, i, 1, null, "Earlier " + i, null,
                        "1", 1, null, 1L, null, 0f, 0, System.currentTimeMillis() - i * 60000L));
            }
            db.close();
            super.onCreate();
        }
    }

    @Test
    @Config(application = TwentyTwoEarlierDownloads.class)
    public void aFailedDownloadKeepsTheTwentyNewestStoredEntries() {
        server.damage(NOTES);
        MainActivity activity = openDetail(NOTES);
        press(activity.getWindow().getDecorView(), R.string.action_install);
        assertTrue(until(() -> app.getString(R.string.noti_download_check_md5_fail_content).equals(notificationText(1507))));
        List<Long> kept = new ArrayList<>();
        // Reads every stored row after the failed download.
        for (LocalApp stored : ((TestStoreApplication) app).getDatabase().getLocalAppDao().loadAll()) {
            kept.add(stored.getOnlineId());
        }
        Collections.sort(kept);
        List<Long> newest = new ArrayList<>();
        for (long id = 9001; id <= 9020; id++) {
            newest.add(id);
        }
        // Of the 22 earlier rows and the failed one, only ids 9001 to 9020, the 20 newest earlier
        // ones, remain. The two oldest rows and the failed download's own row are gone.
        assertEquals(newest, kept);
    }

    @Test
    public void onMobileDataTheUserIsAskedFirst() {
        // The watch is marked connected before the switch to mobile data.
        WearUtils.setConnected(true);
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        MainActivity activity = openDetail(MUSIC);
        press(activity.getWindow().getDecorView(), R.string.action_install);
        assertTrue(waitFor(() -> dialogShowing(R.string.moile_data_title)));
        // The question comes before any download request for this app reaches the server.
        assertTrue(server.requests().stream().noneMatch(r -> r.startsWith("GET /api/download/1266/")));
        // Choosing the once option lets the download run on to the installer.
        press(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.string.moile_data_once);
        assertTrue(until(() -> HeldSession.committed.size() == 1));
    }

    @Test
    public void switchingToMobileDataPausesUntilTheUserAllowsIt() {
        MainActivity activity = openDetail(KEEP);
        // The monitor must be released before the held requests can go on, so the download cannot
        // finish before the network switch.
        synchronized (server) { // the download's requests wait in the store server meanwhile
            press(activity.getWindow().getDecorView(), R.string.action_install);
            setNetwork(ConnectivityManager.TYPE_MOBILE);
            // The connectivity broadcast makes the app notice the switch to mobile data.
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // until() is used inside the block, so the downloader's service is started while the
            // server is held.
            assertTrue(until(() -> dialogShowing(R.string.alert_4g_msg)));
        }
        // Once the dialog shows, the manager is paused and has no running task.
        assertTrue(AppDownloadManager.getInstance().isPaused());
        assertFalse(AppDownloadManager.getInstance().hasRunningTask());
        // Continuing resumes the download, which then reaches the installer.
        press(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.string.alert_4g_continue_download);
        assertTrue(until(() -> HeldSession.committed.size() == 1));
    }

    private Intent detail(String pkg) {
        // These extras make MainActivity open straight to that package's detail page.
        return new Intent(app, MainActivity.class).putExtra("intent_type", "intent_type_app_detail").putExtra("intent_type_app_pkg", pkg);
    }

    private MainActivity openDetail(String pkg) {
        main = Robolectric.buildActivity(MainActivity.class, detail(pkg)).setup();
        MainActivity activity = main.get();
        // The page is ready once the install label is visible.
        assertTrue(waitFor(() -> shown(activity.getWindow().getDecorView(), R.string.action_install) != null));
        return activity;
    }

    private boolean dialogShowing(int message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is checked, and only while it shows the message.
        return dialog != null && dialog.isShowing() && shown(dialog.getWindow().getDecorView(), message) != null;
    }

    private void press(View root, int label) {
        View view = shown(root, label);
        // Climbs from the label to the first ancestor with a click listener; a label that is not
        // shown makes this throw NullPointerException.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** Waits while the downloader runs: the system starts the in-process service the downloader asks for. */
    private boolean until(BooleanSupplier condition) {
        return waitFor(() -> {
            // The service is started before each check, so a download requested since the last
            // pass gets its service within one pass.
            startDownloadService();
            return condition.getAsBoolean();
        });
    }

    private void startDownloadService() {
        Intent started;
        // Drains every started-service intent; only the downloader's in-process service is built,
        // created and given a start command, and the others are dropped.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(FileDownloadService.SharedMainProcessService.class.getName())) {
                // startCommand(0, 1) passes no flags and start id 1.
                Robolectric.buildService(FileDownloadService.SharedMainProcessService.class, started).create().startCommand(0, 1);
            }
        }
    }

    private void finishInstall(int session, int status) throws IntentSender.SendIntentException {
        // session is the index in commit order; sending its receiver with EXTRA_STATUS delivers
        // the result the app waits for.
        HeldSession.committed.get(session).sendIntent(app, 0,
                new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status), null, null);
    }

    private String notificationText(int id) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(id);
        // Null when no notification has that id; otherwise its text as a String.
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private void setNetwork(int type) {
        // Replaces the active network with one of the given type, with subtype 0, available and
        // connected.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED));
    }

    private View shown(View root, int text) {
        return find(root, app.getString(text));
    }

    private static View find(View view, String text) {
        // Invisible subtrees are skipped, so a hidden label with the same text is never pressed.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The whole text must match. The search is depth first, so the first match in child order
        // wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
