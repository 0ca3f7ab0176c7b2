/*
 * Robolectric tests that drive MainActivity into the app detail page, by a market link or by
 * intent extras, and then check what it shows against the store server's own JSON answers. The
 * helpers start the activity, poll with waitFor until the fragment in content_frame is the
 * expected page, and read its text views and list rows. send issues a request through ApiManager
 * the way the pages do and waits for its answer. bindUser binds an account on the watch and signs
 * its session in on the server. unbind logs the account out after every test, so ratings and likes
 * never carry into the next test.
 */
package com.torsazo.ticwear.appstore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.VolleyError;
import com.torsazo.ticwear.appstore.click.AppStateManager;
import com.torsazo.ticwear.appstore.entity.AppInfo2;
import com.torsazo.ticwear.appstore.net.api.CollectRequest;
import com.torsazo.ticwear.appstore.net.api.CommentRequest;
import com.torsazo.ticwear.appstore.net.api.CommentResponse;
import com.torsazo.ticwear.appstore.network.ApiManager;
import com.torsazo.ticwear.appstore.network.ApiRequest;
import com.torsazo.ticwear.appstore.network.BaseRequest;
import com.torsazo.ticwear.appstore.notification.AppNotifications;
import com.torsazo.ticwear.appstore.ui.detail.AppDetailFragment;
import com.torsazo.ticwear.appstore.ui.detail.VersionHistoryFragment;
import com.torsazo.ticwear.appstore.ui.developer.DeveloperFragment;
import com.torsazo.ticwear.appstore.ui.list.AppListAdapter;
import com.torsazo.ticwear.appstore.ui.list.ListItem;
import com.torsazo.ticwear.appstore.utils.AppUtil;
import com.torsazo.ticwear.appstore.view.AppScoreView;
import com.torsazo.ticwear.appstore.view.ScreenshotPicker;
import com.torsazo.ticwear.aw.appstore.R;
import com.torsazo.wear.info.AccountInfo;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app detail page as MainActivity opens it from a link or the app-detail extra, and the pages it leads to. */
@Config(qualifiers = "w320dp-h320dp-round-xhdpi")
public class AppDetailTest extends StoreTestBase {
    /**
     * Package of the catalog app that most tests open; the like and rating tests check that the
     * server knows it as app id 1501.
     */
    private static final String WEATHER = "com.torsazo.wear.weather";
    /**
     * Set by start, so that top, layout and score reach the activity built most recently; every
     * test starts an activity before using them.
     */
    private MainActivity activity;

    /**
     * Runs after each test, so that a user bound by bindUser doesn't remain bound through
     * AccountInfo.getInstance into the next test.
     */
    @After
    public void unbind() {
        AccountInfo.getInstance(RuntimeEnvironment.getApplication()).logout();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * setup() carries the activity through create, start, resume and visible, so the page the
     * intent asks for is being shown when this returns, though its data may still be loading.
     */
    private MainActivity start(Intent intent) {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        return activity;
    }

    /**
     * Waits twice: first for the detail fragment to be in content_frame, then for its view to
     * exist with a non-empty app_name, which the tests take as the sign that the detail answer has
     * been bound.
     */
    private AppDetailFragment openLink(String link) {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        assertTrue(waitFor(() -> top() instanceof AppDetailFragment));
        AppDetailFragment page = (AppDetailFragment) top();
        assertTrue(waitFor(() -> page.getView() != null && text(page, R.id.app_name).length() > 0));
        return page;
    }

    /**
     * Measures and lays out the decor view at 640 x 640 px, the 320dp screen at xhdpi's density of
     * 2, so RecyclerViews create view holders and views get real widths; without this getWidth and
     * findViewHolderForAdapterPosition can stay at 0 or null.
     */
    private void layout() {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 640, 640);
    }

    /**
     * The fragment the manager holds in content_frame, which the tests treat as the page on top.
     */
    private Fragment top() {
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Throws if the page has no view yet or the id is not a TextView, so callers wait for getView
     * first.
     */
    private static String text(Fragment page, int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    /**
     * Fetches the server's raw JSON over plain HTTP, apart from the app's network stack, so the
     * page is compared with the server's answer and not with the app's own parse of it.
     */
    private static JSONObject get(String path) throws Exception {
        try (InputStream in = new URL(server.baseUrl() + path).openStream()) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Gives an empty list while the adapter is unset, so waitFor polls can call it before the list
     * is bound.
     */
    private static List<ListItem> rows(Fragment page) {
        RecyclerView list = page.getView().findViewById(R.id.recyclerView);
        return list.getAdapter() == null ? new ArrayList<>() : ((AppListAdapter) list.getAdapter()).getItems();
    }

    /** Binds the account on the watch; the server learns its session as the account service's sign-in would tell it. */
    private static void bindUser(String wwid, String sessionId) {
        // uid and email are derived from wwid; the session id passed last is the one server.signIn
        // maps to this wwid.
        AccountInfo.getInstance(app()).bind(wwid, "uid-" + wwid, wwid + "@example.com", wwid, null, sessionId);
        server.signIn(sessionId, wwid);
    }

    /** Sends the request as the pages do and returns the parsed answer. */
    private static <T> T send(Fragment page, BaseRequest<T> request) {
        // A list rather than a plain variable because the listener runs later and can only capture
        // an effectively final value; only its first element is returned.
        List<T> answer = new ArrayList<>();
        ApiManager.sendFragmentRequest(page, request, new ApiRequest.ResponseListener<T>() {
            @Override
            public void onSuccess(T response, boolean isAttached) {
                answer.add(response);
            }

            // Errors are dropped, so a failing request shows up as the waitFor below timing out.
            @Override
            public void onError(VolleyError error, boolean isAttached) {
            }
        });
        assertTrue(waitFor(() -> !answer.isEmpty()));
        return answer.get(0);
    }

    /**
     * Depth-first search in child order, checking root itself first; returns the first view of the
     * type, or null if there is none.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void detailLinkShowsTheServersDetail() throws Exception {
        AppDetailFragment page = openLink("market://details?id=" + WEATHER);
        // The server's own detail for the same package; every field below is checked against it.
        JSONObject data = get("/api/detail_package/" + WEATHER + "/").getJSONObject("data");

        assertEquals(data.getString("name"), text(page, R.id.app_name));
        assertEquals(data.getString("developer_name"), text(page, R.id.app_dev));
        // Score, download count and size go through the app's own AppUtil formatters, so these
        // checks cover the binding and not the formatting rules.
        assertEquals(AppUtil.formatOneDecimal(data.getFloatValue("score")), text(page, R.id.score_tv));
        assertEquals(AppUtil.formatDownloadCount(data.getIntValue("download_count")), text(page, R.id.download_count_tv));
        assertEquals(page.getString(R.string.app_version_prefix, data.getString("wear_version_name")), text(page, R.id.app_version_tv));
        assertEquals(page.getString(R.string.app_size_prefix, AppUtil.formatFileSize(data.getLongValue("wear_file_size"))),
                text(page, R.id.app_size_tv));
        assertEquals(data.getString("changelog"), text(page, R.id.change_log_tv));
        assertEquals(View.GONE, page.getView().findViewById(R.id.app_not_exist).getVisibility());
        // apk_package_name, read through ApiManager's parsing, is what the app is cached under
        assertEquals(WEATHER, AppStateManager.getInstance().getApp(WEATHER).app.apkPackageName);
        // One screenshot item for each snapshot_pic entry.
        assertEquals(data.getJSONArray("snapshot_pic").size(),
                ((RecyclerView) page.getView().findViewById(R.id.screenshot_list)).getAdapter().getItemCount());

        List<String> related = new ArrayList<>();
        for (Object o : data.getJSONArray("recommend_list")) related.add(((JSONObject) o).getString("apk_package_name"));
        // The list has the related apps plus two more rows, one before and one after them; for
        // example 3 recommended apps give 5 rows, and rows 1 to 3 must match the recommend_list
        // order.
        assertTrue(waitFor(() -> rows(page).size() == related.size() + 2));
        List<String> shown = new ArrayList<>();
        for (ListItem row : rows(page).subList(1, related.size() + 1)) shown.add(row.app.getPackageName());
        assertEquals(related, shown);

        // Tapping the developer name must push DeveloperFragment with the detail's developer_id as
        // its argument.
        page.getView().findViewById(R.id.app_dev).performClick();
        assertTrue(waitFor(() -> top() instanceof DeveloperFragment));
        assertEquals(data.getIntValue("developer_id"), top().getArguments().getInt("developer_id"));
    }

    @Test
    public void screenshotPickerSnapsTheNearestScreenshotToItsMiddle() {
        AppDetailFragment page = openLink("market://details?id=com.gotokeep.androidwear");
        RecyclerView shots = page.getView().findViewById(R.id.screenshot_list);
        // Lays out again on every poll until the first screenshot's holder exists, because the
        // list fills only after the detail is bound.
        assertTrue(waitFor(() -> {
            layout();
            return shots.findViewHolderForAdapterPosition(0) != null;
        }));
        // Tapping the first screenshot's image opens the picker.
        find(shots.findViewHolderForAdapterPosition(0).itemView, ImageView.class).performClick();
        ScreenshotPicker picker = page.getView().findViewById(R.id.screenshot_picker);
        layout();
        // A scroll of a quarter of the width stops between screenshots; the wait passes only once
        // scrolling has ended with the first visible child's left edge at 0, that is, when the
        // picker has snapped to a screenshot.
        picker.smoothScrollBy(picker.getWidth() / 4, 0);
        assertTrue(waitFor(() -> picker.getScrollState() == RecyclerView.SCROLL_STATE_IDLE
                && picker.getChildAt(0).getLeft() == 0));
    }

    @Test
    public void unknownPackageShowsTheErrorState() {
        // The app-detail extras path rather than a link, with a package the catalog doesn't have.
        start(new Intent().putExtra("intent_type", "intent_type_app_detail").putExtra("intent_type_app_pkg", "com.example.none"));
        assertTrue(waitFor(() -> top() instanceof AppDetailFragment));
        Fragment page = top();
        // retry_ll is checked for null before isShown, because it may not be in the view tree when
        // the page first appears.
        assertTrue(waitFor(() -> page.getView().findViewById(R.id.retry_ll) != null
                && page.getView().findViewById(R.id.retry_ll).isShown()));
        assertEquals(View.GONE, page.getView().findViewById(R.id.app_detail_container).getVisibility());
    }

    @Test
    public void likeIsKeptByTheServerForTheUser() {
        bindUser("ww-7", "s-7");
        AppDetailFragment page = openLink("market://details?id=" + WEATHER);
        ImageView icon = page.getView().findViewById(R.id.like_iv);

        List<String> answered = new ArrayList<>();
        // Records the URL of every finished request on the app's Volley queue; used below to know
        // when the collect answer has been handled.
        AppStoreApplication.getInstance().requestQueue.addRequestFinishedListener(request -> answered.add(request.getUrl()));
        page.getView().findViewById(R.id.like_view).performClick();
        // The server's like list changes first, and the icon follows it.
        assertTrue(waitFor(() -> server.likes("ww-7").contains(1501)));
        assertTrue(waitFor(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.ic_like));
        // The app keeps the like once the answer is in; only then does the next click unlike.
        assertTrue(waitFor(() -> answered.stream().anyMatch(url -> url.contains("/user/collect/"))));
        List<Integer> liked = new ArrayList<>();
        // CollectRequest lists the user's liked apps as the server keeps them; the list must hold
        // exactly app 1501.
        for (AppInfo2 app : send(page, new CollectRequest()).data) liked.add(app.id);
        assertEquals(Arrays.asList(1501), liked);

        // Once the like is held, a second tap must remove it both on the server and in the icon.
        page.getView().findViewById(R.id.like_view).performClick();
        assertTrue(waitFor(() -> !server.likes("ww-7").contains(1501)));
        assertTrue(waitFor(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.ic_dislike));
    }

    @Test
    public void ratingIsPostedAndReturnedToThatUserOnly() {
        bindUser("ceo6", "s-ceo6");
        install(WEATHER, 320);
        AppDetailFragment page = openLink("market://details?id=" + WEATHER);
        page.getView().findViewById(R.id.score_view).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        AppScoreView stars = find(dialog.getWindow().getDecorView(), AppScoreView.class);
        // Child 3 is the fourth star, which must give rating 4 and the fourth preset text of
        // app_comment_array.
        stars.getChildAt(3).performClick();
        // The first ImageButton in the dialog sends the rating.
        find(dialog.getWindow().getDecorView(), ImageButton.class).performClick();

        assertTrue(waitFor(() -> server.comments().stream().anyMatch(c -> "ceo6".equals(c.getString("user")))));
        // The server records each request as method, path and body, separated by spaces; the
        // search for a space starts at index 5, just past "POST ", so it finds the space after the
        // path and the body follows it.
        String post = server.requests().stream().filter(r -> r.startsWith("POST /api/update_comment/")).findFirst().get();
        JSONObject body = JSON.parseObject(post.substring(post.indexOf(' ', 5) + 1));
        String text = app().getResources().getStringArray(R.array.app_comment_array)[3];
        // The whole body is compared, so any extra or missing field fails the test.
        assertEquals(new JSONObject().fluentPut("appid", 1501).fluentPut("rating", 4).fluentPut("text", text)
                .fluentPut("sessionid", "s-ceo6").fluentPut("app", "TorsazoStore"), body);

        assertEquals(4, score(page).score);
        assertEquals(text, score(page).content);
        // Binding another user with a new session makes the same request return no data, which
        // shows that a rating belongs only to the user who gave it.
        bindUser("ceo7", "s-ceo7");
        assertNull(score(page));
    }

    /** The bound user's own rating of the weather app, asked as loadUserScore asks. */
    private CommentResponse.CommentData score(Fragment page) {
        // uid and wwid are read at call time, so after bindUser switches accounts the same helper
        // asks as the new user.
        CommentRequest request = new CommentRequest();
        request.appId = 1501;
        request.uid = AppUtil.getUid(activity);
        request.wwid = AppUtil.getWwid(activity);
        return send(page, request).data;
    }

    @Test
    public void versionHistoryListsTheCatalogsVersions() {
        AppDetailFragment page = openLink("market://details?id=" + WEATHER);
        page.getView().findViewById(R.id.version_history).performClick();
        // Waits for more than one row because row 0 is not a version.
        assertTrue(waitFor(() -> top() instanceof VersionHistoryFragment && rows(top()).size() > 1));
        List<String> versions = new ArrayList<>();
        // Every row after the first must be of type 44 and list the versions newest first.
        for (ListItem row : rows(top()).subList(1, rows(top()).size())) {
            assertEquals(44, row.type);
            versions.add(row.versionInfo.wearVersionName);
        }
        assertEquals(Arrays.asList("3.2", "3.1", "3.0"), versions);
        // The waitFor result is ignored; the assert on the next line repeats the check, so a
        // timeout fails there.
        waitFor(() -> texts(top().getView(), new ArrayList<>()).contains(page.getString(R.string.app_version_prefix, "3.0")));
        assertTrue(texts(top().getView(), new ArrayList<>()).contains(page.getString(R.string.app_version_prefix, "3.0")));
    }

    @Test
    public void versionHistoryLeftBeforeItsAnswerIsLeftAlone() {
        AppDetailFragment page = openLink("market://details?id=" + WEATHER);
        List<String> answered = new ArrayList<>();
        AppStoreApplication.getInstance().requestQueue.addRequestFinishedListener(request -> answered.add(request.getUrl()));
        page.getView().findViewById(R.id.version_history).performClick();
        // Runs the push now, so that back is pressed before the version answer can come in.
        activity.getFragmentManager().executePendingTransactions();
        assertTrue(top() instanceof VersionHistoryFragment);
        activity.onBackPressed();
        activity.getFragmentManager().executePendingTransactions();

        // Waits for the version request to finish after its page is gone; the detail page must
        // still be on top, so the late answer has changed no page.
        assertTrue(waitFor(() -> answered.stream().anyMatch(url -> url.contains("/api/v3/wearappversion/"))));
        assertEquals(page, top());
    }

    @Test
    public void developerLinkPagesThroughTheDevelopersApps() throws Exception {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("market://dev?id=2")));
        assertTrue(waitFor(() -> top() instanceof DeveloperFragment && rows(top()).size() > 2));
        Fragment page = top();
        // The first server page: 5 apps (page_size 5) plus two other rows.
        assertEquals(2 + 5, rows(page).size());

        RecyclerView list = page.getView().findViewById(R.id.recyclerView);
        // Scrolls 200 px on each poll until the last row's type is 6; the ids below must then
        // cover both server pages.
        assertTrue(waitFor(() -> {
            list.scrollBy(0, 200);
            return rows(page).get(rows(page).size() - 1).type == 6;
        }));
        List<Integer> ids = new ArrayList<>();
        // Rows without an app are skipped, so only app rows are compared.
        for (ListItem row : rows(page)) if (row.app != null) ids.add(row.app.app.id);
        List<Integer> expected = new ArrayList<>();
        // Server pages 1 and 2 of size 5 give 5 and 3 apps, 8 in all, which must appear in that
        // order.
        for (int p = 1; p <= 2; p++) {
            JSONArray apps = get("/api/developer/?developer_id=2&page_index=" + p + "&page_size=5").getJSONArray("data");
            for (Object o : apps) expected.add(((JSONObject) o).getIntValue("id"));
        }
        assertEquals(8, expected.size());
        assertEquals(expected, ids);
    }

    @Test
    public void installNotificationOfAnAppNeedingThePhoneOpensTheTip() {
        openLink("market://details?id=com.notes.quick");
        // Opening the detail page puts the app into AppStateManager, and that entry is what the
        // notification is built from.
        AppNotifications.notifyInstallSucceeded(app(), AppStateManager.getInstance().getApp("com.notes.quick"));
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The saved intent of the notification's content PendingIntent is used as a new start, as
        // a tap on the notification would.
        Intent tap = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();

        start(tap);
        assertTrue(waitFor(() -> top() instanceof AppDetailFragment));
        Intent tip = null;
        // Drains every started activity and keeps the last one aimed at AppTipActivity.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (AppTipActivity.class.getName().equals(next.getComponent().getClassName())) tip = next;
        }
        assertNotNull(tip);
        // The tip built from that intent must stay open and name the app in its message.
        Activity shown = Robolectric.buildActivity(AppTipActivity.class, tip).setup().get();
        assertFalse(shown.isFinishing());
        assertTrue(((TextView) shown.findViewById(R.id.dialog_msg)).getText().toString().contains("Quick Notes"));
    }
}
