/*
 * Builds, on first request, a fixed set of filters: four primary groups, each holding secondary
 * options with a label, an icon resource and a colour shared by the whole group. The set is
 * created once from the application's string and drawable resources and then reused from a static
 * field. getFiltrations is the only entry point that ensures the set exists.
 */
package com.torsazo.ticwear.appstore.utils;

import android.content.Context;

import com.torsazo.ticwear.appstore.AppStoreApplication;
import com.torsazo.ticwear.appstore.entity.FilterGroup;
import com.torsazo.ticwear.appstore.entity.SecondaryFilter;
import com.torsazo.ticwear.aw.appstore.R;

import java.util.ArrayList;
import java.util.List;

public class FiltrationUtil {
    /**
     * Public and mutable: code reading this field directly instead of through getFiltrations may
     * see null before the first call, and any change made to the lists is seen by every later
     * caller.
     */
    public static List<FilterGroup> filtrations;

    public static List<FilterGroup> getFiltrations() {
        // Built on the first call only; later calls return the same list object.
        if (filtrations == null) {
            initFiltrations();
        }
        return filtrations;
    }

    private static void initFiltrations() {
        // Labels are resolved once, at first build, from the application context, so they reflect
        // the locale in force at that moment.
        Context context = AppStoreApplication.getInstance();
        FilterGroup filterGroup;
        filtrations = new ArrayList<>();
        filterGroup = new FilterGroup();
        // Each group is added before it is filled, and the same object is filled afterwards, so
        // the list order is the order of these add calls: style, time style, pay, gender.
        filtrations.add(filterGroup);
        filterGroup.primaryFiltration = context.getString(R.string.filter_style);
        filterGroup.secondaryFiltrationList = new ArrayList<>();
        // First group: twelve style options, all with colour #ff00343b; their order here is their
        // order in secondaryFiltrationList.
        filterGroup.secondaryFiltrationList.add(createFiltration(
                context.getString(R.string.filter_style_jx), R.drawable.filter_style_jx, "#ff00343b"));
        filterGroup.secondaryFiltrationList.add(createFiltration(
                context.getString(R.string.filter_style_dz), R.drawable.filter_style_dz, "#ff00343b"));
        filterGroup.secondaryFiltrationList.add(createFiltration(
                context.getString(R.string.filter_style_sw), R.drawable.filter_style_sw, "#ff00343b"));
        filterGroup.secondaryFiltrationList.add(createFiltration(
                context.getString(R.string.filter_style_dm), R.drawable.filter_style_dm, "#ff00343b"));
        filterGroup.secondaryFiltrationList.add(createFiltration(
                context.getString(R.string.filter_style_jy), R.drawable.filter_style_jy, "#ff00343b"));
        filterGroup.secondaryFiltrationList.add(createFiltration(
                context.getString(R.string.filter_style_ct), R.drawable.filter_style_ct, "#ff00343b"));
        filterGroup.secondaryFiltrationList.add(createFiltration(
                context.getString(R.string.filter_style_jr), R.drawable.filter_style_jr, "#ff00343b"));
        filterGroup.secondaryFiltrationList.add(createFiltration(
                context.getString(R.string.filter_style_kh), R.drawable.filter_style_kh, "#ff00343b"));
        filterGroup.secondaryFiltrationList.add(createFiltration(
                context.getString(R.string.filter_style_ys), R.drawable.filter_style_ys, "#ff00343b"));
        filterGroup.secondaryFiltrationList.add(createFiltration(
                context.getString(R.string.filter_style_gn), R.drawable.filter_style_gn, "#ff00343b"));
        filterGroup.secondaryFiltrationList.add(createFiltration(
                context.getString(R.string.filter_style_wh), R.drawable.filter_style_wh, "#ff00343b"));
        filterGroup.secondaryFiltrationList.add(createFiltration(
                context.getString(R.string.filter_style_eg), R.drawable.filter_style_eg, "#ff00343b"));

        // Second group: two time-style options with colour #ff11462f. Reusing the filterGroup
        // variable is harmless because the previous group is already in filtrations.
        filterGroup = new FilterGroup();
        filtrations.add(filterGroup);
        filterGroup.primaryFiltration = context.getString(R.string.filter_time_style);
        filterGroup.secondaryFiltrationList = new ArrayList<>();
        filterGroup.secondaryFiltrationList.add(createFiltration(
                context.getString(R.string.filter_time_style_point), R.drawable.filter_time_style_point, "#ff11462f"));
        filterGroup.secondaryFiltrationList.add(createFiltration(
                context.getString(R.string.filter_time_style_number), R.drawable.filter_time_style_number, "#ff11462f"));

        // Third group: free and paid options, colour #ff25335b.
        filterGroup = new FilterGroup();
        filtrations.add(filterGroup);
        filterGroup.primaryFiltration = context.getString(R.string.filter_pay);
        filterGroup.secondaryFiltrationList = new ArrayList<>();
        filterGroup.secondaryFiltrationList.add(createFiltration(
                context.getString(R.string.filter_pay_free), R.drawable.filter_pay_free, "#ff25335b"));
        filterGroup.secondaryFiltrationList.add(createFiltration(
                context.getString(R.string.filter_pay_paid), R.drawable.filter_pay_paid, "#ff25335b"));

        // Fourth group: two gender options, colour #ff662a2a.
        filterGroup = new FilterGroup();
        filtrations.add(filterGroup);
        filterGroup.primaryFiltration = context.getString(R.string.filter_gender);
        filterGroup.secondaryFiltrationList = new ArrayList<>();
        filterGroup.secondaryFiltrationList.add(createFiltration(
                context.getString(R.string.filter_gender_man), R.drawable.filter_gender_man, "#ff662a2a"));
        filterGroup.secondaryFiltrationList.add(createFiltration(
                context.getString(R.string.filter_gender_women), R.drawable.filter_gender_women, "#ff662a2a"));
    }

    /**
     * Creates a SecondaryFilter and sets its label, its drawable resource id and its colour
     * string.
     */
    private static SecondaryFilter createFiltration(String filtrationName, int filtrationIconResId, String featureColor) {
        SecondaryFilter filtration = new SecondaryFilter();
        filtration.filtrationName = filtrationName;
        filtration.filtrationIconResId = filtrationIconResId;
        filtration.featureColor = featureColor;
        return filtration;
    }
}
