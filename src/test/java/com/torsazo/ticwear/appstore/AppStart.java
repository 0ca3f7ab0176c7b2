package com.torsazo.ticwear.appstore;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: launches MainActivity against the store server replacement, with an optional link
 * (-Dlink=...), intent_type extra (-Dintent_type=...) and its value (-Dintent_value=...),
 * prints the texts the screen shows and writes target/screen.png. Asserts nothing.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = AppStoreApplication.class, qualifiers = "w320dp-h320dp-round-xhdpi")
public class AppStart extends StoreTestBase {

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (System.getProperty("link") != null) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(System.getProperty("link")));
        }
        if (System.getProperty("intent_type") != null) {
            intent.putExtra("intent_type", System.getProperty("intent_type"));
            intent.putExtra(System.getProperty("intent_type"), System.getProperty("intent_value"));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        View root = activity.getWindow().getDecorView();
        List<String> shown = new ArrayList<>();
        long stableSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - stableSince < 2000) {
            final List<String> before = shown;
            waitFor(() -> !texts(root, new ArrayList<>()).equals(before));
            List<String> now = texts(root, new ArrayList<>());
            if (!now.equals(shown)) {
                shown = now;
                stableSince = System.currentTimeMillis();
            }
        }
        System.out.println("Screen texts:");
        for (String text : shown) {
            System.out.println("  " + text);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }
}
