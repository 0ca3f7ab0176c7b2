// Stand-in for the maker SDK's JsonBean: marker for classes read and written as JSON.
package com.torsazo.android.common.json;

public interface JsonBean {
}
