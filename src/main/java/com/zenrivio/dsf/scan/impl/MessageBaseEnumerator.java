package com.zenrivio.dsf.scan.impl;

import android.content.Context;
import android.net.Uri;

import com.zenrivio.dsf.scan.core.ContentEnumerator;
import com.zenrivio.dsf.scan.core.ScanObj;

import java.util.List;

/**
 * Enumerates the messages of a message store, optionally only those after a time or an id, with
 * given ids or in given boxes.
 */
public abstract class MessageBaseEnumerator implements ContentEnumerator {
    protected final Context mContext;
    protected final Uri mUri;
    protected long mBaseTimeStamp = -1;
    protected int mBaseMessageID = -1;
    protected List<String> mSpecifiedIDs = null;
    protected List<Integer> mSpecifiedMsgBoxes = null;
    protected int mScanObjIndex = 0;
    protected float mCurrentProgress = 0;
    private ScanObj nextObj = null;
    private float weight = 1.0f;
    private int urgency = 0;

    protected MessageBaseEnumerator(Context context, String uri) {
        mContext = context == null ? null : context.getApplicationContext();
        mUri = uri == null ? null : Uri.parse(uri);
    }

    /** The next message of the open query, or null at the end. */
    protected abstract ScanObj findNext();

    @Override
    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    /** The urgency each message this enumerator gives is scanned with. */
    public void setUrgency(int urgency) {
        this.urgency = urgency;
    }

    @Override
    public boolean hasNext() {
        if (nextObj == null) {
            nextObj = findNext();
        }
        return nextObj != null;
    }

    @Override
    public ScanObj next() {
        ScanObj obj = hasNext() ? nextObj : null;
        nextObj = null;
        if (obj != null) {
            obj.setUrgency(urgency);
            obj.attachToken("DeviceContentEnumerator.Progress", mCurrentProgress);
        }
        return obj;
    }
}
