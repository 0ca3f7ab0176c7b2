/*
 * Inflates every layout in R.layout under Theme_Ticwear, then scans the app's Java sources with
 * regular expressions. For each file, every R.id passed to findViewById must exist in some layout
 * that the file names through R.layout. Both tests gather all failures into a list and compare it
 * with an empty one, so one run reports every broken layout or lookup at once.
 */
package com.torsazo.ticwear.appstore;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;

import com.torsazo.ticwear.aw.appstore.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;

/** Every layout inflates under the app's theme, and holds the ids that the code inflating it looks up. */
public class LayoutsTest extends StoreTestBase {
    /**
     * The lookbehind rejects a match preceded by a word character or a dot, so a qualified name
     * such as android.R.layout.x is not taken for one of the app's layouts.
     */
    private static final Pattern LAYOUT = Pattern.compile("(?<![\\w.])R\\.layout\\.(\\w+)");
    /** Through any view; android.support.wearable.R.id shares the app's ids (aapt --extra-packages). */
    private static final Pattern LOOKUP = Pattern.compile("findViewById\\(\\s*(?:[\\w.]+\\.)?R\\.id\\.(\\w+)\\s*\\)");
    /**
     * The layouts' theme attributes resolve only under this theme, so every inflation goes through
     * this wrapper.
     */
    private final Context themed = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Ticwear);

    /** A parent takes each layout, so a merge layout such as app_comment_score inflates too. */
    private View inflate(int layout) {
        return LayoutInflater.from(themed).inflate(layout, new FrameLayout(themed), true);
    }

    @Test
    public void everyLayoutInflatesUnderTheAppTheme() throws Exception {
        List<String> failed = new ArrayList<>();
        for (Field field : R.layout.class.getFields()) {
            try {
                // getInt(null) reads the static constant; only RuntimeExceptions are collected, so
                // any other exception ends the test at once.
                inflate(field.getInt(null));
            } catch (RuntimeException e) {
                failed.add(field.getName() + ": " + e);
            }
        }
        assertEquals(new ArrayList<String>(), failed);
    }

    /**
     * Each source file finds the ids it looks up in a layout it inflates, with or without its stubs inflated. A file
     * that inflates none (a view holder, a base fragment, a view its layout names) is checked against the layouts of
     * the files that name its class.
     */
    @Test
    public void eachFileFindsTheIdsItLooksUpInTheLayoutsItInflates() throws Exception {
        Map<Path, String> sources = new TreeMap<>();
        try (Stream<Path> paths = Files.walk(Paths.get("src/main/java"))) {
            // The path is relative, so the test must run with the module directory as its working
            // directory.
            for (Path path : (Iterable<Path>) paths.filter(p -> p.toString().endsWith(".java"))::iterator) {
                sources.put(path, new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
            }
        }
        List<String> missing = new ArrayList<>();
        for (Map.Entry<Path, String> file : sources.entrySet()) {
            Set<String> layouts = matches(LAYOUT, file.getValue());
            if (layouts.isEmpty()) {
                // The \b boundaries stop a class name from matching a longer name that starts with
                // it. The file's own text matches too, but adds nothing, since it names no layout.
                Pattern name = Pattern.compile("\\b" + file.getKey().getFileName().toString().replace(".java", "") + "\\b");
                for (String other : sources.values()) {
                    if (name.matcher(other).find()) layouts.addAll(matches(LAYOUT, other));
                }
            }
            List<View> views = new ArrayList<>();
            for (String layout : layouts) {
                // Each layout is inflated twice, once as it is and once with every stub inflated,
                // because an id may live on a stub only before inflation or inside its layout only
                // after.
                views.add(inflate(R.layout.class.getField(layout).getInt(null)));
                views.add(inflateStubs(inflate(R.layout.class.getField(layout).getInt(null))));
            }
            for (String id : matches(LOOKUP, file.getValue())) {
                // getField throws when the id is not in the app's R.id, which fails the test
                // instead of adding to the list.
                int resId = R.id.class.getField(id).getInt(null);
                // When no layout was found, views is empty and every lookup in the file is
                // reported as missing, with an empty list of layouts.
                if (views.stream().noneMatch(view -> view.findViewById(resId) != null)) {
                    missing.add(file.getKey().getFileName() + ": " + id + " in none of " + layouts);
                }
            }
        }
        assertEquals(new ArrayList<String>(), missing);
    }

    /** Inflates the view's ViewStubs, as the code inflates its error stubs; a stub replaces itself at its index. */
    private static View inflateStubs(View view) {
        // The view returned by inflate is searched in turn, so stubs nested inside a stub's layout
        // are inflated as well.
        if (view instanceof ViewStub) return inflateStubs(((ViewStub) view).inflate());
        // Children are visited from last to first, so replacing a stub at its own index leaves the
        // indices of the children not yet visited unchanged.
        for (int i = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() - 1 : -1; i >= 0; i--) {
            inflateStubs(((ViewGroup) view).getChildAt(i));
        }
        return view;
    }

    private static Set<String> matches(Pattern pattern, String source) {
        Set<String> names = new TreeSet<>();
        // The TreeSet drops repeated names and keeps them sorted, so reports come out in a fixed
        // order.
        for (Matcher m = pattern.matcher(source); m.find(); ) names.add(m.group(1));
        return names;
    }
}
