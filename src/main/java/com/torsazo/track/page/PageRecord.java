/*
 * Measures how long one page is visible. `resume` records the wall-clock time of the first showing
 * and the monotonic start of each visible span, `pause` adds the closed span to `duration`, and
 * `report` sends a view event with the start time and the total.
 */
package com.torsazo.track.page;

import android.os.SystemClock;

import com.torsazo.track.TrackEvent;
import com.torsazo.android.common.utils.Logger;

class PageRecord {

    private final String page;
    private String title;
    /**
     * Wall-clock millis of the first resume; 0 means the page was never shown.
     */
    private long startTime;
    /**
     * elapsedRealtime at the start of the current visible span; 0 while the page is hidden.
     */
    private long resumeTime;
    private long duration;

    PageRecord(String page, String title) {
        this.page = page;
        this.title = title;
        this.startTime = 0;
        this.resumeTime = 0;
        this.duration = 0;
    }

    void resume() {
        final long now = SystemClock.elapsedRealtime();
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
        }
        resumeTime = now;
    }

    void pause() {
        final long now = SystemClock.elapsedRealtime();
        // Ignores a pause with no matching resume, and spans of zero length. Example: resume at
        // 1000 and pause at 3500 add 2500 ms; a second pause adds nothing, because resumeTime was
        // reset to 0.
        if (resumeTime > 0 && now > resumeTime) {
            duration += (now - resumeTime);
        }
        resumeTime = 0;
    }

    /**
     * A page that was never shown reports startTime 0 and duration 0, and a page still visible is
     * reported without its open span.
     */
    void report(TrackEvent.EventFactory reporter) {
        Logger.info("PageTracker", "Send report for %s (%s) with time %d +%d",
                page, title, startTime, duration);

        reporter.createViewEvent()
                .setPage(page)
                .startTime(startTime)
                .setDuration(duration)
                .setTitle(title)
                .send();
    }
}
