// Stand-in for the watch's account provider (AccountInfo, AccountManager and WearInfoManager in the code): the bound account a test or the start sets.
package com.torsazo.wear.info;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AccountInfo {
    private static final Uri URI = Uri.parse("content://com.torsazo.wear.info/account");
    private static AccountInfo instance;
    private final List<ContentObserver> observers = new CopyOnWriteArrayList<>();
    private volatile boolean available = true;
    private volatile String wwid;
    private volatile String uid;
    private volatile String account;
    private volatile String nickName;
    private volatile String headImageUrl;
    private volatile String sessionId;

    public static synchronized AccountInfo getInstance(Context context) {
        if (instance == null) {
            instance = new AccountInfo();
        }
        return instance;
    }

    /** Whether this watch has the account service at all (an account may still be unbound). */
    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(wwid);
    }

    public String getWwid() {
        return wwid;
    }

    public String getUid() {
        return uid;
    }

    public String getAccount() {
        return account;
    }

    public String getNickName() {
        return nickName;
    }

    public String getHeadImageUrl() {
        return headImageUrl;
    }

    public String getSessionId() {
        return sessionId;
    }

    public Uri getUri() {
        return URI;
    }

    /** Observers hear every change of the bound account, whichever key they named. */
    public void registerObserver(Uri uri, String key, ContentObserver observer) {
        observers.add(observer);
    }

    public void unregisterObserver(ContentObserver observer) {
        observers.remove(observer);
    }

    /** Binds an account to this watch (a null wwid unbinds); the observers hear of it. */
    public void bind(String wwid, String uid, String account, String nickName, String headImageUrl,
                     String sessionId) {
        this.wwid = wwid;
        this.uid = uid;
        this.account = account;
        this.nickName = nickName;
        this.headImageUrl = headImageUrl;
        this.sessionId = sessionId;
        for (ContentObserver observer : observers) {
            observer.dispatchChange(false, URI);
        }
    }

    public void logout() {
        bind(null, null, null, null, null, null);
    }
}
