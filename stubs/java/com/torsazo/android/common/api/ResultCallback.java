// Stand-in for the maker SDK's ResultCallback.
package com.torsazo.android.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
