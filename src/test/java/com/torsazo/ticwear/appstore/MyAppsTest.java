/*
 * Opens the my-apps screens of MainActivity under Robolectric against the shared test store
 * server. Tests install old versions of packages in the shadow package manager, or bind accounts
 * whose install history is seeded through AppEventReporter, then read a screen's list as strings.
 * The activity field is built by the first openMyApps call in a test and reused by later calls,
 * and unbind resets AccountInfo after each test. Clicks go through view holders or through the
 * clickable ancestor of a text. queued reads AppDownloadManager's list, so a test can check which
 * packages an action sent to download and in what order.
 */
package com.torsazo.ticwear.appstore;

import android.app.Fragment;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.clockwork.home.localedition.packages.client.CompanionPackage;
import com.google.android.clockwork.home.localedition.packages.client.b_2;
import com.torsazo.ticwear.appstore.download.AppDownloadManager;
import com.torsazo.ticwear.appstore.entity.AppInfo2;
import com.torsazo.ticwear.appstore.entity.AppItem;
import com.torsazo.ticwear.appstore.ui.applist.DownloadingFragment;
import com.torsazo.ticwear.appstore.ui.applist.MyAppsFragment;
import com.torsazo.ticwear.appstore.ui.list.AppListAdapter;
import com.torsazo.ticwear.appstore.ui.list.ListItem;
import com.torsazo.ticwear.appstore.utils.AppEventReporter;
import com.torsazo.ticwear.aw.appstore.R;
import com.torsazo.wear.info.AccountInfo;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My apps, from the account tab: updates, installed apps, the account's apps not on this watch, and restore. */
public class MyAppsTest extends StoreTestBase {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Null until a test builds it; openMyApps builds it only when it is null, so a second call
     * works from the same activity.
     */
    private MainActivity activity;

    @After
    public void unbind() {
        // Undoes what the tests do to the shared AccountInfo: one test turns availability off and
        // others bind an account.
        AccountInfo.getInstance(context).setAvailable(true);
        AccountInfo.getInstance(context).logout();
    }

    /** Weather Now at 300 and Stopwatch at 5, both older than the catalog's; the store itself at its current version. */
    private void installOldVersions() {
        install("com.torsazo.wear.weather", 300);
        install("com.torsazo.wear.stopwatch", 5);
        // Sets the store's own package to versionCode 101 in the shadow package manager.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionCode = 101;
    }

    /** Binds a new account whose install history on the server holds the packages, through the app's own report. */
    private void bindAccountThatInstalled(String... packages) {
        // A fresh wwid from nanoTime each time, so this account's history on the server holds only
        // the packages reported below.
        String wwid = "wwid-" + System.nanoTime();
        AccountInfo.getInstance(context).bind(wwid, "uid", "ann@example.com", "Ann", null, "session");
        for (String pkg : packages) {
            AppInfo2 info = new AppInfo2();
            info.apkPackageName = pkg;
            // Counts this package's install_success reports first and waits for one more, so each
            // report has reached the server before the next one is sent or a screen is opened.
            int before = server.count("install_success", pkg);
            AppEventReporter.reportInstall(info, null);
            assertTrue(waitFor(() -> server.count("install_success", pkg) == before + 1));
        }
    }

    private Fragment top() {
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** From the account tab's "my apps", the entry with the given id; returns the screen it opens. */
    private Fragment openMyApps(int entry) {
        if (activity == null) {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertTrue(waitFor(() -> activity.findViewById(R.id.my_apps) != null));
            activity.findViewById(R.id.my_apps).performClick();
        }
        assertTrue(waitFor(() -> activity.findViewById(entry) != null));
        // Remembers the screen shown now, so the wait below ends once the click has replaced it.
        Fragment hub = top();
        activity.findViewById(entry).performClick();
        assertTrue(waitFor(() -> top() != hub));
        return top();
    }

    private static AppListAdapter adapter(Fragment screen) {
        return (AppListAdapter) ((RecyclerView) screen.getView().findViewById(R.id.recyclerView)).getAdapter();
    }

    /** The rows of a list screen: their types, and "type package version" for app rows. */
    private static List<String> rows(Fragment screen) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) screen.getView().findViewById(R.id.recyclerView)).getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            ListItem item = item(adapter, i);
            // A row without an app is its type alone; an app row adds the package and
            // wearVersionCode, as in "43 com.torsazo.wear.weather 320".
            out.add(item.app == null ? String.valueOf(item.type)
                    : item.type + " " + item.app.getPackageName() + " " + item.app.app.wearVersionCode);
        }
        return out;
    }

    /** Clicks the row that rows() shows as the given text. */
    private static void clickRow(Fragment screen, String row) {
        RecyclerView list = screen.getView().findViewById(R.id.recyclerView);
        final int at = rows(screen).indexOf(row);
        // Unlike click in HomeTest, this doesn't scroll, so the row must already be laid out to
        // get a view holder.
        assertTrue(waitFor(() -> list.findViewHolderForAdapterPosition(at) != null));
        list.findViewHolderForAdapterPosition(at).itemView.performClick();
    }

    /** Clicks the clickable view around the shown text. */
    private static boolean clickText(View root, String text) {
        // contentEquals compares the text's characters, so a styled CharSequence matches a plain
        // String.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            View v = root;
            while (!v.isClickable()) v = (View) v.getParent();
            return v.performClick();
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                // Depth first, and stops at the first matching text that was clicked.
                if (clickText(((ViewGroup) root).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static List<String> queued() {
        List<String> out = new ArrayList<>();
        // Package names in the order getInnerAppList returns them, which the tests compare as the
        // queue order.
        for (AppItem item : AppDownloadManager.getInstance().getInnerAppList()) out.add(item.getPackageName());
        return out;
    }

    /** What the system does with ApkInstaller's uninstall request: removes the package and reports success. */
    private void uninstalledBySystem(String pkg) throws Exception {
        IntentSender status = shadowOf(context.getPackageManager().getPackageInstaller()).getLastUninstalledStatusReceiver(pkg);
        shadowOf(context.getPackageManager()).deletePackage(pkg);
        status.sendIntent(context, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null);
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", pkg, null)));
        // Runs the main looper so that the status receiver and the receivers of the removal
        // broadcast have all run before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void onWifi() {
        // Sets the active network to connected Wi-Fi; the tests that queue downloads or run the
        // update job call this first.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void updatesListsTheOldVersionsAndUpdateAllQueuesBoth() {
        installOldVersions();
        Fragment updates = openMyApps(R.id.updates_view);
        assertTrue(waitFor(() -> adapter(updates).getItemCount() > 0));
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("POST /api/check_apps_version/")));
        // Two rows without an app, the two updates at the catalog's versions 320 and 6 rather than
        // the installed 300 and 5, then the "6" row.
        assertEquals(Arrays.asList("19", "10", "43 com.torsazo.wear.weather 320", "43 com.torsazo.wear.stopwatch 6", "6"),
                rows(updates));

        // Clicking the type-10 row queues both updates in list order, after which that row turns
        // into type 9.
        clickRow(updates, "10");
        assertEquals(Arrays.asList("com.torsazo.wear.weather", "com.torsazo.wear.stopwatch"), queued());
        assertTrue(waitFor(() -> rows(updates).get(1).equals("9")));
    }

    @Test
    public void installedListsThemAndUninstallRemovesOne() throws Exception {
        installOldVersions();
        // Opens the installed list with AccountInfo unavailable; unbind makes it available again.
        AccountInfo.getInstance(context).setAvailable(false);
        Fragment installed = openMyApps(R.id.all_apps_view);
        assertTrue(waitFor(() -> adapter(installed).getItemCount() > 0));
        assertTrue(rows(installed).containsAll(Arrays.asList("3 com.torsazo.wear.weather 320", "3 com.torsazo.wear.stopwatch 6")));

        clickRow(installed, "3 com.torsazo.wear.weather 320");
        // clickText is called inside the wait, so the wait ends on the first poll where the detail
        // view has the uninstall text and the click took effect.
        assertTrue(waitFor(() -> top() != installed && top().getView() != null
                && clickText(top().getView(), context.getString(R.string.action_uninstall))));
        uninstalledBySystem("com.torsazo.wear.weather");
        // Two backs leave the detail and installed screens; openMyApps keeps the existing
        // activity, so it needs the entry on screen again.
        activity.onBackPressed();
        activity.onBackPressed();
        Fragment again = openMyApps(R.id.all_apps_view);
        assertTrue(waitFor(() -> adapter(again).getItemCount() > 0));
        assertFalse(rows(again).contains("3 com.torsazo.wear.weather 320"));
        assertTrue(rows(again).contains("3 com.torsazo.wear.stopwatch 6"));
    }

    @Test
    public void uninstallOfAPackageTheStoreDoesNotListIsTakenWithoutACrash() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The broadcast names a package that no list holds, and the test passes if the activity is
        // still running after the looper has run.
        context.sendBroadcast(new Intent("com.torsazo.appstore.UNINSTALL_COMPLETE", Uri.fromParts("package", "com.example.sideloaded", null))
                .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, "com.example.sideloaded")
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void olderMyAppsGroupsUpdatesUpToDateAndPhoneApps() {
        installOldVersions();
        // Two companion packages, one of them also installed; the finally block empties the list
        // so later tests see none.
        b_2.setCompanionPackages(Arrays.asList(new CompanionPackage("com.gotokeep.androidwear", null),
                new CompanionPackage("com.torsazo.wear.weather", null)));
        try {
            // The intent_type extra opens MyAppsFragment directly, without going through the
            // account tab.
            activity = Robolectric.buildActivity(MainActivity.class,
                    new Intent(context, MainActivity.class).putExtra("intent_type", "intent_type_my_app")).setup().get();
            assertTrue(waitFor(() -> top() instanceof MyAppsFragment && rows(top()).size() > 1));
            // Type-11 rows separate the groups: the two old versions after the type-10 row, then
            // the store itself at 101, then the companion package that isn't installed. Weather,
            // though also a companion package, is listed only once, in the first group.
            assertEquals(Arrays.asList("19", "11", "10", "3 com.torsazo.wear.weather 320", "3 com.torsazo.wear.stopwatch 6",
                    "11", "3 com.torsazo.ticwear.aw.appstore 101", "11", "3 com.gotokeep.androidwear 6429"), rows(top()));
        } finally {
            b_2.setCompanionPackages(new ArrayList<>());
        }
    }

    @Test
    public void theUpdateJobWithoutThePhoneChecksItselfThenPreloadsThenQueuesTheUpdates() {
        installOldVersions();
        onWifi();
        int before = server.requests().size();
        AppJobService job = Robolectric.setupService(AppJobService.class);
        // onStartJob returning true means the work goes on after it returns, so the next line
        // waits for the job to report itself finished.
        assertTrue(job.onStartJob(new JobParameters(null, null, 24, null, null, null, 0, false, false, false, null, null, null)));
        assertTrue(waitFor(() -> shadowOf(job).getIsJobFinished()));
        List<String> checks = new ArrayList<>();
        for (String request : server.requests().subList(before, server.requests().size())) {
            // Keeps the method and path of each check or preload request by cutting at '?', so
            // every such request must carry a query.
            if (request.contains("/api/check_app") || request.contains("/api/preloaded/")) checks.add(request.substring(0, request.indexOf('?')));
        }
        // Order matters: the job checks the store's own version first, then asks for preloads,
        // then checks the installed apps.
        assertEquals(Arrays.asList("GET /api/check_app_version/", "GET /api/preloaded/", "POST /api/check_apps_version/"), checks);
        assertEquals(Arrays.asList("com.torsazo.wear.weather", "com.torsazo.wear.stopwatch"), queued());
    }

    @Test
    public void notInstalledListsTheAccountsOtherAppsAndInstallsAll() {
        installOldVersions();
        onWifi();
        // The history holds weather, which is installed, and two packages that are not.
        bindAccountThatInstalled("com.torsazo.wear.weather", "com.notes.quick", "com.torsazo.wear.heartrate");
        Fragment notInstalled = openMyApps(R.id.not_on_watch_apps);
        assertTrue(waitFor(() -> adapter(notInstalled).getItemCount() > 0));
        // Only the two packages not on the watch are listed, heartrate first, at versions 21 and
        // 8; weather is left out.
        assertEquals(Arrays.asList("19", "42", "3 com.torsazo.wear.heartrate 21", "3 com.notes.quick 8", "6"), rows(notInstalled));

        // The type-42 row queues both packages in list order.
        clickRow(notInstalled, "42");
        assertEquals(Arrays.asList("com.torsazo.wear.heartrate", "com.notes.quick"), queued());
    }

    @Test
    public void restoreOffersTheAccountsAppsOnAWatchWithNone() {
        bindAccountThatInstalled("com.notes.quick", "com.torsazo.wear.heartrate");
        context.sendBroadcast(new Intent("com.torsazo.wear.setup.action.SETUP_COMPLETE"));
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        assertTrue(waitFor(() -> shadowOf(notifications).getNotification(4136) != null));

        // The notification's content intent is what a tap would start, so the activity is built
        // from it.
        Intent tap = shadowOf(shadowOf(notifications).getNotification(4136).contentIntent).getSavedIntent();
        activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(texts(dialog, new ArrayList<>()).contains(context.getString(R.string.restore_apps_title)));

        // Installing from the dialog queues both packages in this order and then opens
        // DownloadingFragment.
        clickText(dialog, context.getString(R.string.restore_apps_install));
        assertEquals(Arrays.asList("com.torsazo.wear.heartrate", "com.notes.quick"), queued());
        assertTrue(waitFor(() -> top() instanceof DownloadingFragment));
        Fragment downloading = top();
        assertTrue(waitFor(() -> texts(downloading.getView(), new ArrayList<>()).containsAll(Arrays.asList("Heart Rate", "Quick Notes"))));
        // Once the names show, the loading placeholder must be gone.
        assertEquals(View.GONE, downloading.getView().findViewById(R.id.placeholder_loading).getVisibility());
    }
}
