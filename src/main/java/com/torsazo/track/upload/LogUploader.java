/*
 * UploadExecutor runs uploads one at a time on one background thread, holding extra tasks in an
 * unbounded queue in submission order.
 */
package com.torsazo.track.upload;

import com.torsazo.track.util.Utils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class LogUploader {

    public static class UploadExecutor extends ThreadPoolExecutor {
        public UploadExecutor() {
            super(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
                    new Utils.BackgroundThreadFactory());
        }
    }
}
