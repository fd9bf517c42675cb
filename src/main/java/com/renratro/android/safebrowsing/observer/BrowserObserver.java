/*
 * register stores the listener and subscribes to changes under the history URI and its
 * descendants. Each change reads the newest URL by date. It skips the change when there is no
 * listener, no URL, or the same URL as last time; otherwise it asks the listener for a verdict. On
 * a threat, it opens the listener's redirect URL in the browser package as a new task and then
 * asks the listener to show the warning. unregister unsubscribes and drops the listener, so a late
 * change does nothing.
 */
package com.renratro.android.safebrowsing.observer;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.renratro.android.safebrowsing.UrlVerdict;

/**
 * Watches the browser's history; each newly visited URL is checked, and a bad one sends the
 * browser away (to the listener's redirect URL) and brings up the warning.
 */
public class BrowserObserver extends ContentObserver
{
    public static final Uri HISTORY_URI = Uri.parse("content://browser/bookmarks");
    private static final String BROWSER_PACKAGE = "com.android.browser";
    private static final String BROWSER_ACTIVITY = "com.android.browser.BrowserActivity";
    private final Context context;
    private SafeBrowsingListener listener;
    /**
     * Remembers the last URL handled, so a change notice that leaves the same newest URL is
     * ignored.
     */
    private String lastUrl;

    public BrowserObserver(Context context, Handler handler)
    {
        super(handler);
        this.context = context;
    }

    public void register(SafeBrowsingListener listener)
    {
        this.listener = listener;
        // True means changes to URIs beneath HISTORY_URI are also reported.
        context.getContentResolver().registerContentObserver(HISTORY_URI, true, this);
    }

    public void unregister()
    {
        context.getContentResolver().unregisterContentObserver(this);
        listener = null;
    }

    @Override
    public void onChange(boolean selfChange)
    {
        String url = latestUrl();
        if (listener == null || url == null || url.equals(lastUrl))
        {
            return;
        }
        // Set before the check, so a URL whose verdict was null or harmless is not checked again
        // on the next change.
        lastUrl = url;
        UrlVerdict verdict = listener.checkUrl(url);
        // A null verdict, when the server could not be asked, is treated like a harmless one.
        if (verdict != null && verdict.isThreat())
        {
            Intent away = new Intent(Intent.ACTION_VIEW, Uri.parse(listener.getRedirectUrl(BROWSER_PACKAGE, url)));
            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context that may not be
            // an activity.
            away.setPackage(BROWSER_PACKAGE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try
            {
                context.startActivity(away);
            }
            catch (RuntimeException e)
            {
                // no browser to send away: the warning still shows
            }
            // Outside the try, so the warning is shown whether or not the redirect could start.
            listener.showWarning(url, BROWSER_PACKAGE, verdict.getThreatType(), BROWSER_ACTIVITY);
        }
    }

    private String latestUrl()
    {
        // Sorting by date descending makes the first row the newest visit; only that row's URL is
        // read.
        try (Cursor cursor = context.getContentResolver().query(HISTORY_URI, new String[] {"url"}, null, null, "date DESC"))
        {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
        catch (RuntimeException e)
        {
            // A missing provider or refused access throws a RuntimeException here, which is
            // treated as no URL.
            return null;
        }
    }
}
