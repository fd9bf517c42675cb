package com.zenrivio.ap.data;

import android.content.Context;
import android.text.TextUtils;

import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.ap.managers.AppPrivacyManager;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Filters the privacy manager's apps by the words typed in the filter box (app name or package
 * name contains them, ignoring case). Requests that come while a pass runs are kept as pending.
 */
public class AppListFilter implements AppDataFilter {
    private final Context mContext;
    private final CopyOnWriteArrayList<AppFilterListener> mListeners = new CopyOnWriteArrayList<AppFilterListener>();
    private ArrayList<AppData> mAllApps = new ArrayList<AppData>();
    private ArrayList<AppData> mFiltered = new ArrayList<AppData>();
    private String mPendingKeywords;
    private boolean mFiltering;

    public AppListFilter(Context context) {
        mContext = context;
    }

    /** Reloads the apps, unfiltered. */
    public synchronized void reset() {
        mAllApps = new ArrayList<AppData>(AppPrivacyManager.getInstance(mContext).getAppList());
        mFiltered = mAllApps;
    }

    /** The filtered list itself (after reset, the whole list: sorting it orders the later filter passes too). */
    public synchronized ArrayList<AppData> getFilteredList() {
        return mFiltered;
    }

    /** Filters at once, on this thread. */
    public synchronized void setKeywords(String keywords) {
        ArrayList<AppData> list = new ArrayList<AppData>();
        String key = keywords == null ? "" : keywords.trim().toLowerCase(Locale.getDefault());
        for (AppData app : mAllApps) {
            if (TextUtils.isEmpty(key) || contains(app.appName, key) || contains(app.pkgName, key)) {
                list.add(app);
            }
        }
        mFiltered = list;
    }

    private static boolean contains(String s, String key) {
        return s != null && s.toLowerCase(Locale.getDefault()).contains(key);
    }

    /** Filters on a background worker, telling the listeners before and after. */
    public void filter(final String keywords) {
        synchronized (this) {
            if (mFiltering) {
                mPendingKeywords = keywords;
                return;
            }
            mFiltering = true;
            mPendingKeywords = null;
        }
        for (AppFilterListener l : mListeners) {
            l.onPreExcecute();
        }
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                setKeywords(keywords);
                synchronized (AppListFilter.this) {
                    mFiltering = false;
                }
                for (AppFilterListener l : mListeners) {
                    l.onPostExcecute();
                }
            }
        }, 1);
    }

    public synchronized boolean hasPendingRequest() {
        return mPendingKeywords != null;
    }

    public void addListener(AppFilterListener listener) {
        mListeners.addIfAbsent(listener);
    }

    public void removeListener(AppFilterListener listener) {
        mListeners.remove(listener);
    }
}
