/*
 * Tracks requests handed to an activity. startActivityForResult stores the caller's data under a
 * new id placed in the intent's extras and starts the activity, which later passes that intent
 * back to mark the request started, fetch the data and record a result. Every shown access to the
 * shared map goes through static synchronized methods.
 */
package com.dorrotro.android.client.fidoagentapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts the trampoline activity for a request and keeps, under an id carried in its intent, the
 * request's state and the object that waits for its result.
 */
public final class ActivityStarter {
    /**
     * A request moves from New to Started through setActivity, then to Completed through
     * setResult.
     */
    public enum State { New, Started, Completed }

    private static final String EXTRA_ID = "com.dorrotro.activitystarter.id";
    private static final Map<Long, Entry> ENTRIES = new HashMap<>();
    /**
     * Incremented before use, so ids start at 1 and the lookup default of -1 matches no entry.
     */
    private static long nextId;

    private static final class Entry {
        State state = State.New;
        Object incomingData;
        Object result;
    }

    private ActivityStarter() {
    }

    public static synchronized void startActivityForResult(Context context, Intent intent, Object incomingData, int flags) {
        Entry entry = new Entry();
        entry.incomingData = incomingData;
        long id = ++nextId;
        ENTRIES.put(id, entry);
        intent.putExtra(EXTRA_ID, id);
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is not an activity requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.addFlags(flags);
        context.startActivity(intent);
    }

    public static synchronized State getState(Intent intent) {
        Entry entry = entry(intent);
        // An intent with no known id reports Completed rather than New.
        return entry == null ? State.Completed : entry.state;
    }

    /** Binds the activity to its request: from here on the request is under way. */
    public static synchronized void setActivity(Activity activity, Intent intent) {
        Entry entry = entry(intent);
        // Only a New entry moves to Started; a repeated call, or one after setResult, leaves the
        // state unchanged.
        if (entry != null && entry.state == State.New) {
            entry.state = State.Started;
        }
    }

    public static synchronized Object getIncomingData(Intent intent) {
        Entry entry = entry(intent);
        return entry == null ? null : entry.incomingData;
    }

    public static synchronized void setResult(Intent intent, Object result) {
        Entry entry = entry(intent);
        if (entry != null) {
            entry.result = result;
            entry.state = State.Completed;
        }
    }

    private static Entry entry(Intent intent) {
        return intent == null ? null : ENTRIES.get(intent.getLongExtra(EXTRA_ID, -1));
    }
}
