package com.torsazo.ticwear.appstore.entity;

import com.torsazo.android.common.json.JsonBean;

public class SearchQuery implements JsonBean, Comparable {

    public String query;
    public String freq;

    @Override
    public int compareTo(Object another) {
        return compareByFreq((SearchQuery) another);
    }

    /**
     * Operands are reversed, so higher freq sorts first. The comparison is on text, and a null
     * freq throws.
     */
    public int compareByFreq(SearchQuery query) {
        return query.freq.compareTo(this.freq);
    }
}
