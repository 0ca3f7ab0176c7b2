/*
 * Shared set-up for the Robolectric tests. One store server is started for each test class before
 * any of its tests run, and its base URL is published as the appstore.server system property.
 * After the class, the server is stopped and the property cleared. Before each test the device
 * gets free storage and the downloader is unbound. The static helpers run the main looper until a
 * condition holds, register installed packages, and read app rows and visible texts out of a
 * running UI for assertions.
 */
package com.torsazo.ticwear.appstore;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.wearable.view.RecyclerViewMergeAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.liulishuo.filedownloader.FileDownloader;
import com.torsazo.ticwear.appstore.server.StoreServer;
import com.torsazo.ticwear.appstore.ui.list.AppListAdapter;
import com.torsazo.ticwear.appstore.ui.list.ListItem;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Base of the Robolectric tests: the store server replacement on a free port, which the app reaches through appstore.server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestStoreApplication.class)
public abstract class StoreTestBase {
    /**
     * Static so the class-level start and stop hooks and the tests share one server; a test may
     * replace it after stopping it, and stopServer then stops whichever instance is current.
     */
    protected static StoreServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StoreServer.start();
        // Set right after start so the property carries the base URL of the running server before
        // any test builds the app.
        System.setProperty("appstore.server", server.baseUrl());
    }

    /**
     * Free storage on the device (Robolectric reports none), which the downloader checks before writing an APK. The
     * downloader's statics outlive a test: its service went with the previous test's app, and its events go to the
     * main looper one by one, since Robolectric drops queued messages between tests.
     */
    @Before
    public void prepareDevice() {
        // Registers 1 << 20 (1,048,576) blocks on the root path as total, free and available
        // alike.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        // Unbinding drops the link to the previous app's service, so the downloader binds afresh
        // for this test's app.
        FileDownloader.getImpl().unBindService();
        FileDownloader.disableAvoidDropFrame();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        // Cleared so a later class does not pick up the URL of a stopped server.
        System.clearProperty("appstore.server");
    }

    /** Runs the main looper, advancing its clock, until the condition holds; false after 15 s. */
    public static boolean waitFor(BooleanSupplier condition) {
        // The deadline is wall time, not looper time, so a condition that never holds costs a real
        // 15 s.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // idleFor runs every message due within the next 50 ms of looper time, so delayed
            // posts and timeouts in the app fire without a real wait.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            // The real sleep gives background threads time to finish and post their results to the
            // looper before the next check.
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure instead of looping on.
                return false;
            }
        }
        return false;
    }

    /** Installs the package at the version code through Robolectric's package manager. */
    public static void install(String pkg, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        // The version name mirrors the code as text, so installing version code 3 gives version
        // name "3".
        info.versionName = String.valueOf(versionCode);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The names of the app rows of that type in the list. */
    public static List<String> apps(RecyclerView list, int type) {
        List<String> names = new ArrayList<>();
        // The adapter null check sits in the loop condition, so a list with no adapter yet yields
        // an empty list instead of failing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            if (item(list.getAdapter(), i).type == type) {
                // Each row of the requested type is taken to carry an app; its app.app.name is
                // read.
                names.add(item(list.getAdapter(), i).app.app.name);
            }
        }
        return names;
    }

    /** The list row at the position, as the app's list adapter holds it (also behind a merge adapter). */
    public static ListItem item(RecyclerView.Adapter<?> adapter, int position) {
        // With a merge adapter, the global position is mapped to the child adapter that holds it
        // and to the position inside that child. Every child is cast to AppListAdapter, so a merge
        // holding another adapter type fails with ClassCastException.
        if (adapter instanceof RecyclerViewMergeAdapter) {
            RecyclerViewMergeAdapter merge = (RecyclerViewMergeAdapter) adapter;
            return ((AppListAdapter) merge.getAdapterForPosition(position)).getItem(merge.getChildPosition(position));
        }
        return ((AppListAdapter) adapter).getItem(position);
    }

    /** The texts of the shown text views under the view, in layout order. */
    public static List<String> texts(View view, List<String> out) {
        // A view that is not VISIBLE hides its whole subtree, so nothing beneath an invisible or
        // gone group is collected.
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        // Empty texts are skipped, so blank labels never appear in the result.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            // Children are visited depth first in index order. out is both filled and returned, so
            // a caller can pass a new list and use the result directly.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}
