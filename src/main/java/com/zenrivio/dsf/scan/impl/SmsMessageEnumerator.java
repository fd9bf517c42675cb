/*
 * Walks SMS rows from a content provider one at a time and wraps each row in an SmsMessageScanObj.
 * The constructors set the filter inputs: a base id, an id list, a box list or a base timestamp.
 * open builds a parameterized selection from them and runs the query. findNext then steps through
 * the cursor by index and updates a 0..1 progress fraction. reset rewinds the index on the same
 * cursor, while close also releases the cursor, so open must run again before more rows are
 * returned.
 */
package com.zenrivio.dsf.scan.impl;

import android.content.Context;
import android.database.Cursor;

import com.zenrivio.debug.Tracer;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.ScanObj;

import java.util.ArrayList;
import java.util.List;

public class SmsMessageEnumerator extends MessageBaseEnumerator
{

    /**
     * Query result owned by this enumerator; while it is null, findNext returns null.
     */
    private Cursor cursor = null;

    public SmsMessageEnumerator(Context context)
    {
        super(context, "content://sms/");
    }

    public SmsMessageEnumerator(Context context, String uri,
            long currentReferenceTimeStamp)
    {
        super(context, uri);
        // Only a value of 0 or more adds a "date>?" filter in open, and -1000 switches the sort to
        // newest first.
        mBaseTimeStamp = currentReferenceTimeStamp;
    }

    public SmsMessageEnumerator(Context context, int currentReferenceMsgID)
    {
        super(context, "content://sms/");
        // A positive id makes open select only rows with a greater _id, and any id list is then
        // ignored.
        mBaseMessageID = currentReferenceMsgID;
    }

    /** Enumerates only the messages with the given ids (a null uri is the default one). */
    public SmsMessageEnumerator(Context context, String uri, List<String> currentReferenceIDList)
    {
        super(context, uri == null ? "content://sms/" : uri);
        mSpecifiedIDs = currentReferenceIDList;
    }

    public SmsMessageEnumerator(Context context,
            List<Integer> currentReferenceMsgBox, List<String> currentReferenceIDList)
    {
        super(context, "content://sms/");
        mSpecifiedIDs = currentReferenceIDList;
        // Box values are matched against the "type" column and ANDed with any id condition.
        mSpecifiedMsgBoxes = currentReferenceMsgBox;
    }

    @Override
    public void close()
    {
        // Both counters go back to zero so a later open and scan restart from the first row.
        mScanObjIndex = 0;
        mCurrentProgress = 0;
        if (null != cursor)
        {
            cursor.close();
            cursor = null;
        }
    }

    @Override
    protected ScanObj findNext()
    {
        ScanObj scanObj = null;
        // Without a cursor (open not called, skipped, or its query failed) no row is produced.
        if (null != mContext && null != mUri && null != cursor)
        {
            try
            {
                final int totalcount = cursor.getCount();
                // Rows are read by absolute position, so the index alone drives the walk; once it
                // reaches the count, null marks the end.
                if (mScanObjIndex < totalcount
                        && cursor.moveToPosition(mScanObjIndex))
                {
                    scanObj = new SmsMessageScanObj(mContext, cursor);
                    // Progress is the share of rows already returned, e.g. the 3rd of 4 rows gives
                    // 3/4 = 0.75.
                    mCurrentProgress = (float) (++mScanObjIndex) / totalcount;
                }
            }
            catch (Exception e)
            {
                // A failure while reading a row is logged and reported as the end of the scan.
                Tracer.d("SmsMessageEnumerator", "findNext()", e);
            }
        }
        return scanObj;
    }

    @Override
    public String getEnumeratorName()
    {
        return getClass().getName();
    }

    @Override
    public String getSupportedContentType()
    {
        return ContentType.SMS.getTypeString();
    }

    @Override
    public void open()
    {
        if (null == mContext || null == mUri)
        {
            return;
        }

        if (null != cursor)
        {
            cursor.close();
        }

        StringBuilder selStr = new StringBuilder();
        ArrayList<String> argsList = new ArrayList<String>();
        StringBuilder sortStr = new StringBuilder();

        // The id conditions are exclusive and a base id wins over an id list. For ids ["5","9"]
        // and boxes [1] the selection becomes "(_id=? or _id=?) and (type=?)" with arguments
        // ["5","9","1"].
        if (mBaseMessageID > 0)
        {
            selStr.append("_id>? ");
            argsList.add(String.valueOf(mBaseMessageID));
        }
        else if (null != mSpecifiedIDs && mSpecifiedIDs.size() > 0)
        {
            selStr.append("(");
            for (int i = 0; i < mSpecifiedIDs.size(); i++)
            {
                if (i != 0)
                {
                    selStr.append(" or ");
                }
                selStr.append("_id");
                selStr.append("=?");
                argsList.add(mSpecifiedIDs.get(i));
            }
            selStr.append(")");
        }

        if (null != mSpecifiedMsgBoxes && mSpecifiedMsgBoxes.size() > 0)
        {
            // "and" is inserted only when an id condition came first, so a box-only filter starts
            // directly with the parenthesis.
            if (0 < selStr.length())
            {
                selStr.append(" and ");
            }
            selStr.append("(");
            for (int i = 0; i < mSpecifiedMsgBoxes.size(); i++)
            {
                if (i != 0)
                {
                    selStr.append(" or ");
                }
                selStr.append("type");
                selStr.append("=?");
                argsList.add(String.valueOf(mSpecifiedMsgBoxes.get(i)));
            }
            selStr.append(")");
        }

        if (mBaseTimeStamp >= 0)
        {
            if (selStr.length() > 0)
            {
                selStr.append(" and ");
            }
            selStr.append("date>?");
            argsList.add(String.valueOf(mBaseTimeStamp));
        }

        sortStr.append("date");
        // A reference timestamp of -1000 requests the newest messages first
        if (mBaseTimeStamp == -1000L)
        {
            sortStr.append(" DESC");
        }

        try
        {
            // The argument array follows the ? placeholders in the order they were appended above.
            String[] selArgArray = new String[argsList.size()];
            cursor = mContext.getContentResolver().query(mUri, null,
                    selStr.toString(), argsList.toArray(selArgArray),
                    sortStr.toString());
        }
        catch (Exception e)
        {
            // A failed query is logged rather than thrown.
            Tracer.w("SmsMessageEnumerator", "open exception:", e);
        }
        mScanObjIndex = 0;
    }

    @Override
    public void reset()
    {
        // Unlike close, the cursor stays open so the same result set can be walked again from its
        // first row.
        mScanObjIndex = 0;
        mCurrentProgress = 0;
    }

}
