/*
 * Each test binds an account or leaves it unbound, starts MainActivity under Robolectric and
 * drives the account tab by clicking its entries, using waitFor to wait out asynchronous loads and
 * server calls. open returns the screen pushed into content_frame, and shown lays a view out at a
 * fixed size before collecting its texts. The logout after every test keeps one test's account
 * from leaking into the next.
 */
package com.torsazo.ticwear.appstore;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.liulishuo.filedownloader.services.FileDownloadService;
import com.torsazo.ticwear.appstore.entity.AppInfo2;
import com.torsazo.ticwear.appstore.ui.mylike.MyLikeFragment;
import com.torsazo.ticwear.appstore.download.DownloadTest;
import com.torsazo.ticwear.appstore.ui.settings.AboutFragment;
import com.torsazo.ticwear.appstore.ui.settings.UpdateSettingsFragment;
import com.torsazo.ticwear.appstore.utils.AppEventReporter;
import com.torsazo.ticwear.aw.appstore.R;
import com.torsazo.wear.info.AccountInfo;
import com.torsazo.wear.login.LoginHelper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account tab as MainActivity opens it: the bound account, likes, update settings, about and sign-out. */
public class AccountTest extends StoreTestBase {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void signOut() {
        AccountInfo.getInstance(context).logout();
    }

    private void bind() {
        // The first value is the key that the server's likes are looked up by in the likes test.
        AccountInfo.getInstance(context).bind("wwid-77", "uid-77", "fan@mail.example", "Fan", null, "session-77");
    }

    private MainActivity start() {
        return start(new Intent(context, MainActivity.class));
    }

    private MainActivity start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The tab counts as built once the about entry can be found.
        assertTrue(waitFor(() -> activity.findViewById(R.id.action_about) != null));
        return activity;
    }

    /** Clicks an entry of the tab and waits for the screen it pushes to show its view. */
    private <T extends Fragment> T open(MainActivity activity, int entry, Class<T> type) {
        activity.findViewById(entry).performClick();
        // Waits both for the pushed fragment to be on top and for its view to exist, since either
        // can lag behind the click.
        assertTrue(waitFor(() -> type.isInstance(top(activity)) && top(activity).getView() != null));
        return type.cast(top(activity));
    }

    private static Fragment top(MainActivity activity) {
        // Returns null when no screen has been pushed, which the retail test relies on.
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static List<String> shown(View view) {
        // A fixed 320 by 2000 layout lets lists create their rows before their texts are read.
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 320, 2000);
        return texts(view, new ArrayList<>());
    }

    /** The system starts the in-process service the downloader asks for. */
    private void startDownloadService() {
        Intent started;
        // Drains every started service intent; only the downloader's shared-process service is
        // created and sent a start command, and the rest are dropped.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(FileDownloadService.SharedMainProcessService.class.getName())) {
                Robolectric.buildService(FileDownloadService.SharedMainProcessService.class, started).create().startCommand(0, 1);
            }
        }
    }

    @Test
    public void likesListTheAppsTheServerKeepsForTheUser() {
        bind();
        AppInfo2 weather = new AppInfo2();
        weather.apkPackageName = "com.torsazo.wear.weather";
        AppEventReporter.reportCollect(weather, null);
        // The like must reach the server before the activity starts, or the list could load
        // without it.
        assertTrue(waitFor(() -> server.likes("wwid-77").contains(1501)));

        MainActivity activity = start();
        assertEquals("Fan", ((TextView) activity.findViewById(R.id.nick_tv)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.account_view).getVisibility());

        MyLikeFragment likes = open(activity, R.id.my_like, MyLikeFragment.class);
        assertTrue(waitFor(() -> shown(likes.getView()).contains("Weather Now")));
        // The server also knows other apps, so this checks the list holds only the liked one.
        assertFalse(shown(likes.getView()).contains("Weather Radar"));
    }

    @Test
    public void withoutAccountTheTabOffersSignIn() {
        MainActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.account_view).getVisibility());

        activity.findViewById(R.id.login_view).performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginHelper.ACTION_LOGIN, login.getAction());
    }

    @Test
    public void retailModeShowsADemoAccountAndIgnoresEveryEntry() {
        bind();
        // The retail category makes the tab show the demo name in place of the bound account.
        MainActivity activity = start(new Intent(context, MainActivity.class).addCategory("com.google.android.clockwork.RETAIL"));
        assertEquals(context.getString(R.string.retail_default_name),
                ((TextView) activity.findViewById(R.id.nick_tv)).getText().toString());

        activity.findViewById(R.id.my_like).performClick();
        activity.findViewById(R.id.action_about).performClick();
        activity.findViewById(R.id.action_sign_out).performClick();
        // Runs any posted work, so the checks that follow see whether a click pushed a screen or
        // opened a dialog.
        shadowOf(getMainLooper()).idle();
        assertNull(top(activity));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void autoUpdateSwitchChangesTheSettingTheUpdateJobReads() {
        MainActivity activity = start();
        UpdateSettingsFragment settings = open(activity, R.id.action_update, UpdateSettingsFragment.class);
        assertTrue(SettingsPrefs.isAutoUpdate());

        settings.getView().findViewById(R.id.not_auto_update_btn).performClick();
        assertFalse(SettingsPrefs.isAutoUpdate());
        settings.getView().findViewById(R.id.auto_update_btn).performClick();
        assertTrue(SettingsPrefs.isAutoUpdate());
    }

    @Test
    @Config(shadows = DownloadTest.HeldSession.class)
    public void aboutReportsLatestOrDownloadsTheNewerVersion() throws Exception {
        MainActivity activity = start();
        AboutFragment about = open(activity, R.id.action_about, AboutFragment.class);
        View view = about.getView();
        assertEquals("Version 1.0.0", ((TextView) view.findViewById(R.id.app_version_tv)).getText().toString());

        // At version code 101 the check reports the store as up to date; at 100 below, it goes on
        // to download and install.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionCode = 101;
        view.findViewById(R.id.update_view).performClick();
        assertTrue(waitFor(() -> context.getString(R.string.appstore_updated).equals(ShadowToast.getTextOfLatestToast())));

        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionCode = 100;
        view.findViewById(R.id.update_view).performClick();
        TextView update = view.findViewById(R.id.update_tv);
        assertTrue(waitFor(() -> {
            // Started services do not run by themselves here, so the downloader's service is
            // started on each poll until the label switches to installing.
            startDownloadService();
            return update.getText().toString().equals(context.getString(R.string.appstore_installing));
        }));
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("GET /api/download/9000/")));
    }

    @Test
    public void signOutClearsTheAccount() {
        bind();
        MainActivity activity = start();
        activity.findViewById(R.id.action_sign_out).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ViewGroup) dialog.findViewById(R.id.menu_view)).getChildAt(0).performClick();

        assertFalse(AccountInfo.getInstance(context).isLoggedIn());
        // The tab switches back to the sign-in view asynchronously, so it is waited for.
        assertTrue(waitFor(() -> activity.findViewById(R.id.login_view).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, activity.findViewById(R.id.account_view).getVisibility());
    }
}
