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
     * Operands are reversed, so higher freq sorts first. A null or non-numeric freq throws.
     */
    public int compareByFreq(SearchQuery query) {
        return Long.compare(Long.parseLong(query.freq), Long.parseLong(this.freq));
    }
}
