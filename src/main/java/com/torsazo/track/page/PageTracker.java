/*
 * Keeps one PageRecord per page key and sends each lifecycle call to it. Creating a page makes a
 * record, showing and hiding resume and pause it, and destroying it removes the record and reports
 * it through the event factory. Calls for a key with no record only log.
 */
package com.torsazo.track.page;

import com.torsazo.track.TrackEvent;
import com.torsazo.android.common.utils.Logger;

import java.util.HashMap;
import java.util.Map;

public class PageTracker {

    private final Map<String, PageRecord> records = new HashMap<>();
    private final TrackEvent.EventFactory reporter;

    public PageTracker(TrackEvent.EventFactory reporter) {
        this.reporter = reporter;
    }

    public void pageCreated(String page, String title) {
        PageRecord record = new PageRecord(page, title);
        // Creating an existing key again replaces the earlier record, and the earlier one is never
        // reported.
        records.put(page, record);
        Logger.debug("PageTracker", "Page %s onCreate", page);
    }

    public void pageDestroyed(String page) {
        PageRecord record = records.get(page);
        if (record != null) {
            // Removed before reporting, so a second destroy for the same key finds nothing and the
            // page is reported once.
            records.remove(page);
            record.report(reporter);
        }
        Logger.debug("PageTracker", "Page %s onDestroy", page);
    }

    public void pageShown(String page) {
        PageRecord record = records.get(page);
        if (record != null) {
            record.resume();
        }
        Logger.debug("PageTracker", "Page %s onShow", page);
    }

    public void pageHidden(String page) {
        PageRecord record = records.get(page);
        if (record != null) {
            record.pause();
        }
        Logger.debug("PageTracker", "Page %s onHide", page);
    }
}
