package com.zenrivio.android.debug;

/**
 * A Runnable named by a tag and a name, so traces can tell background tasks apart.
 */
public abstract class TraceableRunnable implements Runnable {
    private final String mTag;
    private final String mName;

    public TraceableRunnable(String tag, String name) {
        mTag = tag;
        mName = name;
    }

    public String getTag() {
        return mTag;
    }

    public String getName() {
        return mName;
    }

    @Override
    public String toString() {
        return mTag + ":" + mName;
    }
}
