/*
 * Queries MMS rows from a content provider and hands them out one at a time as scan objects, along
 * with a progress fraction. The constructors set filter fields of the base enumerator. open()
 * turns those fields into a selection with ? placeholders and a date ordering, and findNext()
 * walks the resulting cursor using the shared index mScanObjIndex. findNext() yields null until
 * open() has produced a cursor. close() rewinds the index and progress and releases the cursor;
 * reset() rewinds without querying again.
 */
package com.zenrivio.dsf.scan.impl;

import android.content.Context;
import android.database.Cursor;

import com.zenrivio.debug.Tracer;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.ScanObj;

import java.util.ArrayList;
import java.util.List;

/**
 * Enumerates MMS rows from a content provider as scan objects, filtered like the SMS enumerator
 * (the box column of MMS is msg_box).
 */
public class MmsMessageEnumerator extends MessageBaseEnumerator {
    /**
     * Cursor from the last open(); null before open(), after close(), or when the provider query
     * returned null.
     */
    private Cursor cursor = null;

    public MmsMessageEnumerator(Context context) {
        super(context, "content://mms/");
    }

    /** Filters to messages dated after the given value; -1000 adds no filter and sorts newest first. */
    public MmsMessageEnumerator(Context context, String uri, long currentReferenceTimeStamp) {
        super(context, uri);
        mBaseTimeStamp = currentReferenceTimeStamp;
    }

    /**
     * Enumerates only ids above this one; open() adds the id clause only when the value is above
     * 0.
     */
    public MmsMessageEnumerator(Context context, int currentReferenceMsgID) {
        super(context, "content://mms/");
        mBaseMessageID = currentReferenceMsgID;
    }

    /** Enumerates only the messages with the given ids (a null uri is the default one). */
    public MmsMessageEnumerator(Context context, String uri, List<String> currentReferenceIDList) {
        super(context, uri == null ? "content://mms/" : uri);
        mSpecifiedIDs = currentReferenceIDList;
    }

    /**
     * The id list and the box list each become an or-group, and the two groups are joined with
     * "and".
     */
    public MmsMessageEnumerator(Context context, List<Integer> currentReferenceMsgBox,
            List<String> currentReferenceIDList) {
        super(context, "content://mms/");
        mSpecifiedIDs = currentReferenceIDList;
        mSpecifiedMsgBoxes = currentReferenceMsgBox;
    }

    @Override
    public void close() {
        reset();
        if (null != cursor) {
            cursor.close();
            cursor = null;
        }
    }

    @Override
    protected ScanObj findNext() {
        ScanObj scanObj = null;
        if (null != mContext && null != cursor) {
            try {
                final int totalcount = cursor.getCount();
                // Progress example: with 4 rows, the first call reads position 0, raises the index
                // to 1 and sets progress to 0.25. The fourth call sets 1.0, and the fifth returns
                // null.
                if (mScanObjIndex < totalcount && cursor.moveToPosition(mScanObjIndex)) {
                    scanObj = new MmsMessageScanObj(mContext, cursor);
                    mCurrentProgress = (float) (++mScanObjIndex) / totalcount;
                }
            } catch (Exception e) {
                Tracer.d("MmsMessageEnumerator", "findNext()", e);
            }
        }
        return scanObj;
    }

    @Override
    public String getEnumeratorName() {
        return getClass().getName();
    }

    @Override
    public String getSupportedContentType() {
        return ContentType.MMS.getTypeString();
    }

    @Override
    public void open() {
        if (null == mContext || null == mUri) {
            return;
        }
        // Reopening closes the earlier cursor first, and the index reset at the end restarts the
        // walk on the new rows.
        if (null != cursor) {
            cursor.close();
        }
        List<String> clauses = new ArrayList<String>();
        List<String> args = new ArrayList<String>();
        // An id floor takes precedence over an explicit id list; the two are never combined in one
        // query.
        if (mBaseMessageID > 0) {
            clauses.add("_id>?");
            args.add(String.valueOf(mBaseMessageID));
        } else if (null != mSpecifiedIDs && mSpecifiedIDs.size() > 0) {
            clauses.add(anyOf("_id", mSpecifiedIDs.size()));
            args.addAll(mSpecifiedIDs);
        }
        // Box values are bound as strings in list order, after any id arguments, so the arguments
        // line up with the placeholders.
        if (null != mSpecifiedMsgBoxes && mSpecifiedMsgBoxes.size() > 0) {
            clauses.add(anyOf("msg_box", mSpecifiedMsgBoxes.size()));
            for (Integer box : mSpecifiedMsgBoxes) {
                args.add(String.valueOf(box));
            }
        }
        // A negative timestamp, -1000 included, adds no date clause.
        if (mBaseTimeStamp >= 0) {
            clauses.add("date>?");
            args.add(String.valueOf(mBaseTimeStamp));
        }
        try {
            // Bind arguments follow the clause order: id floor or ids first, then boxes, then the
            // date.
            cursor = mContext.getContentResolver().query(mUri, null,
                    android.text.TextUtils.join(" and ", clauses), args.toArray(new String[0]),
                    mBaseTimeStamp == -1000L ? "date DESC" : "date");
        } catch (Exception e) {
            Tracer.w("MmsMessageEnumerator", "open exception:", e);
        }
        mScanObjIndex = 0;
    }

    /**
     * Example: anyOf("_id", 3) gives "(_id=? or _id=? or _id=?)". open() only calls it with a
     * count above 0.
     */
    private static String anyOf(String column, int count) {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < count; i++) {
            sb.append(i == 0 ? "" : " or ").append(column).append("=?");
        }
        return sb.append(")").toString();
    }

    @Override
    public void reset() {
        mScanObjIndex = 0;
        mCurrentProgress = 0;
    }
}
