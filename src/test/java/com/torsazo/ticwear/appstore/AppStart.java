/*
 * Launches MainActivity against the test store server with an intent built from system properties,
 * waits until the visible texts stop changing, and then prints them along with the app's warnings
 * and writes a screenshot. Properties are read only once, at the start; the screen is read by
 * walking the view tree and keeping text views that lie inside the window.
 */
package com.torsazo.ticwear.appstore;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torsazo.ticwear.aw.appstore.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The start: launches MainActivity against the store server replacement, with an optional link
 * (-Dlink=...), intent_type extra (-Dintent_type=...), the app-detail package
 * (-Dintent_value=...), other string extras (-Dextra.NAME=...) or a category (-Dcategory=...),
 * prints the texts on the screen and the app's warnings and writes target/screen.png. Asserts
 * nothing.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = AppStoreApplication.class, qualifiers = "w320dp-h320dp-round-xhdpi")
public class AppStart extends StoreTestBase {

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // A link makes this a VIEW intent with that URI as its data.
        if (System.getProperty("link") != null) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(System.getProperty("link")));
        }
        if (System.getProperty("intent_type") != null) {
            intent.putExtra("intent_type", System.getProperty("intent_type"));
            // intent_value is optional; when it is absent the package extra is put with a null
            // value.
            intent.putExtra("intent_type_app_pkg", System.getProperty("intent_value"));
        }
        // Any property named extra.NAME becomes the string extra NAME; substring(6) strips the
        // six-character prefix "extra.".
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("extra.")) {
                intent.putExtra(name.substring(6), System.getProperty(name));
            }
        }
        if (System.getProperty("category") != null) {
            intent.addCategory(System.getProperty("category"));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        View root = activity.getWindow().getDecorView();
        // When a page has been pushed into content_frame, only that page is read, so the tabs
        // underneath add no texts.
        ViewGroup pushed = activity.findViewById(R.id.content_frame);
        // Only the top page when one is pushed over the tabs; done once the texts have not changed
        // for 2 s.
        List<List<String>> last = new ArrayList<>(Collections.singletonList(new ArrayList<>()));
        // One-element holders so the lambda can update them; since is reset whenever the texts
        // change.
        long[] since = {System.currentTimeMillis()};
        // The waitFor result is ignored: if the texts keep changing until it gives up, the last
        // texts seen are printed anyway.
        waitFor(() -> {
            List<String> now = onScreen(pushed.getChildCount() > 0 ? pushed : root, new ArrayList<>());
            if (!now.equals(last.get(0))) {
                last.set(0, now);
                since[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - since[0] > 2000;
        });
        System.out.println("Screen texts:");
        for (String text : last.get(0)) {
            System.out.println("  " + text);
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Only warnings and errors from tags starting with AppStore are printed.
            if (item.type >= Log.WARN && item.tag.startsWith("AppStore")) {
                System.out.println("Warning: " + item.msg);
            }
        }
        // Real pixels depend on the NATIVE graphics mode set on the class.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    /** The texts of the shown text views that lie on the screen (not on the pager's other pages). */
    private static List<String> onScreen(View view, List<String> out) {
        // getGlobalVisibleRect is false for views outside the window, such as the pager's other
        // pages, so their whole subtree is skipped.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                onScreen(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}
