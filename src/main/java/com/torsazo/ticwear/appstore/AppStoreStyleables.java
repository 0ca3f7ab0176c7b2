package com.torsazo.ticwear.appstore;

import com.torsazo.ticwear.aw.appstore.R;

public class AppStoreStyleables {

    public static class TagViewStyleables {
        public static final int[] TagView = R.styleable.TagView;
        public static final int[] DownloadStatusView = R.styleable.DownloadStatusView;
    }
}
