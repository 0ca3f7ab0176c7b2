// Stand-in for the maker SDK's Api: the token of an API an ApiClient is built for (Wearable.API).
package com.torsazo.android.common.api;

public final class Api {
}
