/*
 * ContentItem that holds an ordered list of child items. add, addFirst and addAll set each child's
 * parent to this group before storing it, so every child added through them can reach its group.
 * Null items and null or empty collections are ignored.
 */
package com.torsazo.ticwear.appstore.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ContentGroup extends ContentItem {

    public String id;

    public String logoUrl;

    /**
     * getContentList returns this list itself, so items added directly through it get no parent.
     */
    List<ContentItem> contentList = new ArrayList<>();

    public List<ContentItem> getContentList() {

        return contentList;
    }

    public void addAll(Collection<? extends ContentItem> items) {
        if (items == null || items.size() < 1){
            return;
        }

        for (ContentItem item : items) {
            add(item);
        }
    }

    public void add(ContentItem item) {
        if (item == null){
            return;
        }
        item.setParent(this);
        contentList.add(item);
    }

    /**
     * Inserts at index 0 and shifts the existing children back by one.
     */
    public void addFirst(ContentItem item) {
        if (item == null){
            return;
        }

        item.setParent(this);
        contentList.add(0, item);
    }

    public int size() {
        if (contentList == null) {
            return 0;
        }

        return contentList.size();
    }

    /**
     * Relies on equals, which ContentItem does not override, so the same instance must be present.
     */
    public boolean contains(ContentItem item) {
        return contentList.contains(item);
    }
}
