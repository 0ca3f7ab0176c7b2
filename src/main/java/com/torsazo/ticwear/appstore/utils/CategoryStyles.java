/*
 * Maps a category key to the color string and drawable resource used to style that category, and
 * builds the table lazily on the first lookup.
 */
package com.torsazo.ticwear.appstore.utils;

import com.torsazo.android.common.json.JsonBean;
import com.torsazo.ticwear.aw.appstore.R;

import java.util.HashMap;
import java.util.Map;

public class CategoryStyles {

    public static class CategoryStyle implements JsonBean {
        public String color;
        public int resId;

        public CategoryStyle(String color, int resId) {
            this.color = color;
            this.resId = resId;
        }
    }


    /**
     * This field is public but stays null until the first getStyle call, so code that reads it
     * directly cannot assume it is filled.
     */
    public static Map<String, CategoryStyle> styles;

    /**
     * Fills the table on the first call. A key outside the four registered ones, or a null key,
     * returns null.
     */
    public static CategoryStyle getStyle(String category) {
        if (styles == null) {
            initStyles();
        }
        return styles.get(category);
    }

    private static void initStyles() {
        styles = new HashMap<>();
        styles.put("new_releases", new CategoryStyle("#00CC6A", R.drawable.icon_new_releases));
        styles.put("recommend_for_you", new CategoryStyle("#4EA9FF", R.drawable.icon_recommend_for_you));
        styles.put("classical_paid", new CategoryStyle("#FFB504", R.drawable.icon_classical_paid));
        styles.put("weekly_hot", new CategoryStyle("#FF4757", R.drawable.icon_weekly_hot));
    }
}
