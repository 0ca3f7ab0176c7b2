/*
 * Tests the store's watch-face area under Robolectric against the test server: the catalog list,
 * banner and section pages, a face's preview with its buy or download action, applying an
 * installed face, and the user's own faces synced over the wearable data API. Most tests build
 * MainActivity into the activity field, then read the page in content_frame through top() or the
 * first shown fragment of a type through shown(). Rows are compared as "type package" strings from
 * rows(), and holder() scrolls and lays out the window so a row is bound before it is tapped. A
 * debug build pushes the area list as its own page, so openArea and openPreview set
 * FLAG_DEBUGGABLE only while building the activity.
 */
package com.torsazo.ticwear.appstore.ui.watchface;

import android.app.Application;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.service.wallpaper.WallpaperService;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.torsazo.android.wearable.DataItem;
import com.torsazo.android.wearable.DataMapItem;
import com.torsazo.android.wearable.PutDataMapRequest;
import com.torsazo.android.wearable.Wearable;
import com.torsazo.ticwear.appstore.MainActivity;
import com.torsazo.ticwear.appstore.SettingsPrefs;
import com.torsazo.ticwear.appstore.StoreTestBase;
import com.torsazo.ticwear.appstore.TestStoreApplication;
import com.torsazo.ticwear.appstore.WatchFaceActivity;
import com.torsazo.ticwear.appstore.click.AppStateManager;
import com.torsazo.ticwear.appstore.entity.AppInfo2;
import com.torsazo.ticwear.appstore.ui.detail.AppDetailFragment;
import com.torsazo.ticwear.appstore.ui.list.AppListAdapter;
import com.torsazo.ticwear.appstore.ui.list.ListItem;
import com.torsazo.ticwear.appstore.ui.sublist.SubListFragment;
import com.torsazo.ticwear.appstore.utils.AppEventReporter;
import com.torsazo.ticwear.appstore.utils.WatchFaceManager;
import com.torsazo.ticwear.appstore.view.WaveView;
import com.torsazo.ticwear.aw.appstore.R;
import com.torsazo.wear.info.AccountInfo;
import com.torsazo.wear.util.WearUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Watch faces: the list, a face's preview (buy or download), applying a face, and "my watch faces". */
@Config(qualifiers = "w320dp-h320dp-round-xhdpi")
public class WatchFaceTest extends StoreTestBase {
    private static final String TRIPLEX = "com.torsazo.ticwear.watchface.triplex";
    private static final String EARTH = "cn.appauthor.wristearth";
    private static final String BUILT_IN = "com.torsazo.ticwear.watchface";
    /**
     * Current MainActivity, set by openList and by the tests and read by top, shown and layout,
     * which all need one built; openPreview also uses it to tell whether the list is already open.
     */
    private MainActivity activity;

    /** The app as it starts on a watch linked to the maker's OS (the watch's own faces are reachable). */
    public static class LinkedWatchApp extends TestStoreApplication {
        @Override
        public void onCreate() {
            // Set before super.onCreate so the app's start-up already sees the watch linked;
            // unlink clears this static flag after each test.
            WearUtils.setConnected(true);
            super.onCreate();
        }
    }

    @After
    public void unlink() {
        WearUtils.setConnected(false);
        // The my-watch-faces test binds an account; logging out keeps it off the AccountInfo
        // singleton for later tests.
        AccountInfo.getInstance(RuntimeEnvironment.getApplication()).logout();
    }

    @Test
    public void watchFaceAreaListsTheCatalogFaces() {
        Application app = RuntimeEnvironment.getApplication();
        // The market action with from=home only starts another activity; openList builds
        // MainActivity from that started intent.
        Robolectric.buildActivity(WatchFaceActivity.class,
                new Intent("com.torsazo.ticwear.watchface.market.action.OPEN_WATCHFACE_MARKET").putExtra("from", "home")).setup();
        WatchFaceFragment list = openList(shadowOf(app).getNextStartedActivity());

        List<String> rows = rows(list);
        // The first row is the type-33 filter row and the type-15 row sits at index 3, while
        // catalog faces appear as type 30, 31 and 29 rows.
        assertEquals("33", rows.get(0));
        assertEquals(3, rows.indexOf("15"));
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("30 " + TRIPLEX, "30 " + EARTH, "31 cc.c_o_t.watchface.socialman",
                "31 com.torsazo.ticwear.watchface.animator", "29 com.torsazo.ticwear.watchface.eyes", "23", "24", "15")));
        // Opened this way, the list lives inside the view pager rather than as a page in
        // content_frame.
        assertEquals(R.id.view_pager, ((View) list.getView().getParent()).getId());

        // Tapping the type-15 row opens BannerHistoryFragment, whose four rows are of types 19,
        // 16, 16 and 6.
        holder(list.getView().findViewById(R.id.recyclerView), rows.indexOf("15")).performClick();
        assertTrue(waitFor(() -> top() instanceof BannerHistoryFragment && rows(top()).size() == 4));
        assertEquals(Arrays.asList("19", "16", "16", "6"), rows(top()).stream().map(row -> row.split(" ")[0]).collect(Collectors.toList()));
    }

    @Test
    public void watchFaceAreaWithABannerOpensItsTopic() {
        // A banner_id with the watch-face area intent opens that banner's topic directly: its
        // three faces in the server's order, then a type-6 row.
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("intent_type", "intent_type_watch_face_area").putExtra("banner_id", "26")).setup().get();
        assertTrue(waitFor(() -> top() instanceof BannerDetailFragment && rows(top()).size() == 4));
        assertEquals(Arrays.asList("20 " + EARTH, "20 " + TRIPLEX, "20 com.torsazo.ticwear.watchface.eyes", "6"), rows(top()));
    }

    @Test
    public void onceReadyTheTabListsSectionsUnderAStickyHeader() {
        // Marked ready before start; in that state the tab shows WatchFaceListFragment sections.
        AppStateManager.getInstance().markReady();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(waitFor(() -> shown(WatchFaceListFragment.class) != null && rows(shown(WatchFaceListFragment.class)).size() > 10));
        Fragment list = shown(WatchFaceListFragment.class);
        assertTrue(rows(list).toString(), rows(list).containsAll(Arrays.asList("19", "12", "14", "20 " + TRIPLEX, "20 " + EARTH, "4", "6")));

        RecyclerView rows = list.getView().findViewById(R.id.recyclerView);
        View header = list.getView().findViewById(R.id.static_header);
        TextView title = header.findViewById(R.id.title_tv);
        // Scrolls 30 pixels at a time, up to 80 steps (2400 pixels), laying the window out before
        // each step so the list binds rows, and stops once the sticky header is shown titled 最新上架.
        for (int i = 0; i < 80 && !(header.isShown() && "最新上架".equals(title.getText().toString())); i++) {
            layout();
            rows.scrollBy(0, 30);
        }
        assertTrue(header.isShown());
        // The header is tappable and opens that section's full SubListFragment of five rows, with
        // its faces as type 29.
        header.performClick();
        assertTrue(waitFor(() -> top() instanceof SubListFragment && rows(top()).size() == 5));
        assertTrue(rows(top()).containsAll(Arrays.asList("19", "29 " + TRIPLEX, "29 " + EARTH, "29 cc.c_o_t.watchface.socialman", "6")));
    }

    @Test
    public void previewOffersToBuyAPaidFaceAndToDownloadAFreeOne() {
        // The paid face's preview shows the payment layout with its price and hides the download
        // action; the free face shows the reverse.
        View paid = openPreview(EARTH);
        assertEquals(View.VISIBLE, paid.findViewById(R.id.payment_layout).getVisibility());
        assertEquals(View.GONE, paid.findViewById(R.id.action_layout).getVisibility());
        assertTrue(texts(paid, new ArrayList<>()).contains("¥2.33"));

        // Back returns to the list, so openPreview finds the activity set and skips building a new
        // one.
        activity.onBackPressed();
        View free = openPreview(TRIPLEX);
        assertEquals(View.GONE, free.findViewById(R.id.payment_layout).getVisibility());
        assertEquals(View.VISIBLE, free.findViewById(R.id.action_layout).getVisibility());
    }

    @Test
    public void applyingAnInstalledFaceSetsItOnTheWatch() {
        // Installs the face with a wallpaper service named after the package plus .Face, so the
        // store sees it installed and the action button applies it rather than downloading it.
        installFace(TRIPLEX, 25548851);
        // Granted before the tap; the broadcast checked below is the privileged set-watch-face
        // one.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.google.android.permission.SET_WATCH_FACE_PRIVILEGED");
        View preview = openPreview(TRIPLEX);

        preview.findViewById(R.id.action_btn).performClick();
        Intent set = lastBroadcast();
        assertEquals("com.google.android.wearable.watchface.action.SET_WATCH_FACE_PRIVILEGED", set.getAction());
        // The component must name the service that installFace registered.
        assertEquals(new ComponentName(TRIPLEX, TRIPLEX + ".Face"), set.getParcelableExtra("watch_face_component"));
    }

    @Test
    @Config(application = LinkedWatchApp.class)
    public void myWatchFacesListsDownloadedFacesAndTheWatchsOwn() {
        // A signed-in account and a reported download of TRIPLEX give the user a downloaded face
        // for my watch faces.
        AccountInfo.getInstance(RuntimeEnvironment.getApplication()).bind("ww-face", "u-face", "face", "Face", null, "session-face");
        AppInfo2 downloaded = new AppInfo2();
        downloaded.apkPackageName = TRIPLEX;
        AppEventReporter.reportDownload(downloaded, null);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until the server has logged exactly one download_success for TRIPLEX and the
        // wearable client is connected, since putDataItem below goes through that client.
        assertTrue(waitFor(() -> server.count("download_success", TRIPLEX) == 1 && WatchFaceManager.getInstance().getClient().isConnected()));
        // Puts a data item for the watch's own face Ocean with visibility 8; the tap below must
        // change that value to 0.
        PutDataMapRequest hidden = PutDataMapRequest.create("/watch_face/" + BUILT_IN + "/Ocean");
        hidden.getDataMap().putString("KEY_WATCH_FACE_PACKAGE", BUILT_IN);
        hidden.getDataMap().putString("KEY_WATCH_FACE_ACTIVITY", "Ocean");
        hidden.getDataMap().putString("KEY_WATCH_FACE_DISPLAYED_NAME", "Ocean");
        hidden.getDataMap().putInt("KEY_WATCH_FACE_VISIBILITY", 8);
        Wearable.DataApi.putDataItem(WatchFaceManager.getInstance().getClient(), hidden.asPutDataRequest());

        assertTrue(waitFor(() -> activity.findViewById(R.id.my_watch_face).getVisibility() == View.VISIBLE));
        activity.findViewById(R.id.my_watch_face).performClick();
        assertTrue(waitFor(() -> top() instanceof PurchaseListFragment && rows(top()).size() > 3));
        // Rows: a type-19 row, the downloaded face as type 20, the watch's own face as type 32,
        // and a type-6 row, so position 2 is the Ocean row.
        assertEquals(Arrays.asList("19", "20 " + TRIPLEX, "32", "6"), rows(top()));

        RecyclerView list = top().getView().findViewById(R.id.recyclerView);
        // The first tap on the Ocean row's status view must set its app status to 1 and write
        // visibility 0 back to Ocean's data item.
        holder(list, 2).findViewById(R.id.download_status_view).performClick();
        assertTrue(waitFor(() -> adapter(list).getItems().get(2).app.mAppStatus == 1));
        DataItem onWatch = null;
        // Keeps the data item whose path is Ocean's, the last one if several match.
        for (DataItem item : Wearable.DataApi.getDataItems(WatchFaceManager.getInstance().getClient()).await()) {
            onWatch = item.getUri().getPath().equals("/watch_face/" + BUILT_IN + "/Ocean") ? item : onWatch;
        }
        assertEquals(0, DataMapItem.fromDataItem(onWatch).getDataMap().getInt("KEY_WATCH_FACE_VISIBILITY"));
        // A second tap broadcasts Ocean's component in EXTRA_TEXT.
        holder(list, 2).findViewById(R.id.download_status_view).performClick();
        assertEquals(new ComponentName(BUILT_IN, "Ocean"), lastBroadcast().getParcelableExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void emptyRefreshBehindTheCachedListKeepsIt() {
        // Loads the area once so the server's faces are shown and saved, then has the server send
        // no face sections for the reload.
        List<String> loaded = rows(openArea());
        server.noFaceSections(true);
        try {
            // Only requests logged after this index count, so the wait proves a fresh load of the
            // sections was sent.
            int asked = server.requests().size();
            WatchFaceFragment cached = openArea();
            assertTrue(waitFor(() -> server.requests().subList(asked, server.requests().size()).stream()
                    .anyMatch(request -> request.startsWith("GET /api/v3/wearapphome/6/"))));
            // The result is not asserted; the call gives the empty answer about a second to arrive
            // before the rows are compared.
            long answered = System.currentTimeMillis() + 1000;
            waitFor(() -> System.currentTimeMillis() > answered);
            // The empty answer must neither clear the shown rows nor replace the saved copy, which
            // still holds TRIPLEX.
            assertEquals(loaded, rows(cached));
            assertTrue(SettingsPrefs.getLastLoadWatchfaceData().contains(TRIPLEX));
        } finally {
            // Restored in finally so a failed assertion does not leave the server sending no
            // sections to later tests.
            server.noFaceSections(false);
        }
    }

    @Test
    public void previewOfAPackageTheStoreDoesNotKnowOffersNothing() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opens the detail page for a package the server has no entry for, with 0 as its second
        // argument.
        activity.showFragment(WatchFaceDetailFragment.newInstance("com.example.unknown.face", 0));
        assertTrue(waitFor(() -> top() instanceof WatchFaceDetailFragment && top().getView() != null
                && top().getView().findViewById(R.id.action_layout) != null));
        // Neither the download action nor the payment layout may be shown.
        assertEquals(View.GONE, top().getView().findViewById(R.id.action_layout).getVisibility());
        assertEquals(View.GONE, top().getView().findViewById(R.id.payment_layout).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void previewWaveFillsToItsPercentAndOutlivesAnEmptySize() {
        // Native graphics mode makes drawing write real pixels, which the alpha checks below read.
        WaveView wave = openPreview(TRIPLEX).findViewById(R.id.wave_view);
        wave.setVisibility(View.VISIBLE);
        wave.setShowWave(true);
        // At 75 percent on a 100 by 100 view, the test expects pixel row 12 above the water and
        // transparent, and row 40 below it and drawn.
        wave.setPercent(75);
        wave.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        wave.layout(0, 0, 100, 100);
        Bitmap drawn = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        wave.draw(new Canvas(drawn));
        assertEquals(0, Color.alpha(drawn.getPixel(50, 12)));
        assertTrue(Color.alpha(drawn.getPixel(50, 40)) > 0);

        // A zero-sized layout is drawn again; the test passes only if that draw does not throw.
        wave.layout(0, 0, 0, 0);
        wave.draw(new Canvas(drawn));
    }

    private WatchFaceFragment openArea() {
        // Makes the app look like a debug build only while MainActivity is built, so the area list
        // is pushed as its own page, then clears the flag for the rest of the test.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        WatchFaceFragment list = openList(new Intent().putExtra("intent_type", "intent_type_watch_face_area"));
        RuntimeEnvironment.getApplication().getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        return list;
    }

    /** Opens the watch-face list (the pushed page of a debug build), then the face's detail; returns its preview page. */
    private View openPreview(String pkg) {
        // Builds the list only when no activity exists yet; after back, the list is already on
        // top.
        if (activity == null) {
            RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
            openList(new Intent().putExtra("intent_type", "intent_type_watch_face_area"));
            RuntimeEnvironment.getApplication().getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        }
        assertTrue(waitFor(() -> top() instanceof WatchFaceFragment));
        RecyclerView list = top().getView().findViewById(R.id.recyclerView);
        // The face is found by its type-30 row with the package name.
        int position = rows(top()).indexOf("30 " + pkg);
        holder(list, position).performClick();
        // The detail must replace this top fragment, so the wait compares against it.
        Fragment shown = top();
        assertTrue(waitFor(() -> top() != shown && top() instanceof WatchFaceDetailFragment && top().getView() != null
                && top().getView().findViewById(R.id.payment_layout) != null));
        // The detail page nests an AppDetailFragment as its second child fragment.
        assertTrue(top().getChildFragmentManager().getFragments().get(1) instanceof AppDetailFragment);
        return top().getView();
    }

    private WatchFaceFragment openList(Intent intent) {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Ready once the shown WatchFaceFragment lists more than 10 rows.
        assertTrue(waitFor(() -> list() != null && rows(list()).size() > 10));
        return list();
    }

    private WatchFaceFragment list() {
        return (WatchFaceFragment) shown(WatchFaceFragment.class);
    }

    private Fragment shown(Class<? extends Fragment> type) {
        // Returns the first fragment of the type that has a view, or null, so waitFor can poll it
        // until one appears.
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.getView() != null) {
                return fragment;
            }
        }
        return null;
    }

    private Fragment top() {
        // The page currently in content_frame, or null when none is there yet.
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The list's rows as "type package". */
    private static List<String> rows(Fragment screen) {
        RecyclerView.Adapter adapter = ((RecyclerView) screen.getView().findViewById(R.id.recyclerView)).getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            ListItem item = item(adapter, i);
            // Rows without an app read as just the type, for example "6"; face rows read as the
            // type, a space and the package.
            out.add((item.type + (item.app != null && item.app.app != null ? " " + item.app.getPackageName() : "")).trim());
        }
        return out;
    }

    private static AppListAdapter adapter(RecyclerView list) {
        return (AppListAdapter) list.getAdapter();
    }

    /** The bound row at the position, scrolled into view. */
    private View holder(RecyclerView list, int position) {
        // Scrolling only requests a position; the layout that follows makes the RecyclerView bind
        // it, so its holder can be found.
        list.scrollToPosition(position);
        layout();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void layout() {
        View root = activity.getWindow().getDecorView();
        // 320dp at xhdpi is 640 pixels, so this exact size matches the screen configured for the
        // class.
        root.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 640, 640);
    }

    private static Intent lastBroadcast() {
        // Last broadcast the app sent; with none sent, get(-1) throws and the test fails.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    /** Puts the face's package on the watch, with its wallpaper service. */
    private static void installFace(String pkg, int versionCode) {
        // Package and versionCode go on the PackageInfo that the shadow package manager installs;
        // the ResolveInfo makes a wallpaper-service query for this package find the .Face service.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        ServiceInfo service = new ServiceInfo();
        service.packageName = pkg;
        service.name = pkg + ".Face";
        service.applicationInfo = info.applicationInfo;
        ResolveInfo resolved = new ResolveInfo();
        resolved.serviceInfo = service;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(WallpaperService.SERVICE_INTERFACE).setPackage(pkg), resolved);
    }
}
