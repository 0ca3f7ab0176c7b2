// Stand-in for the maker SDK's Status: whether a call on the wearable link succeeded.
package com.torsazo.android.common.api;

public class Status {
    private final boolean success;

    public Status(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
