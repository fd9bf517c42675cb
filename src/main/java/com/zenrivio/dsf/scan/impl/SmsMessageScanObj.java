/*
 * Wraps one row of the SMS content provider as a scan object, copying its id, subject, body,
 * address, date and box type into the shared message fields when it is built. When the row has no
 * address, it falls back to two extra provider queries: first the thread's recipient id list, then
 * the canonical address for the first id. Subject falls back to the body, and the body is read
 * once and cached in mStrBody. The hash is built from id, body, address and box.
 */
package com.zenrivio.dsf.scan.impl;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.zenrivio.debug.Tracer;
import com.zenrivio.dsf.common.ContentType;

public class SmsMessageScanObj extends MessageBaseScanObj
{

    public SmsMessageScanObj(Context context, Cursor cr)
    {
        super(context, ContentType.SMS.getTypeString(), "content://sms/");

        // The cursor must already sit on a row and stays open for the caller. If it or the context
        // is null, the fields keep whatever the base constructor left.
        if (null != cr && null != context)
        {
            mMsgID = getMsgId(cr);
            // Subject is read before body, so an empty subject makes getSubject call getBody,
            // which caches the body for the next line.
            mStrSubject = getSubject(cr);
            mStrBody = getBody(cr);
            mStrAddress = getAddress(cr);
            mTimeStamp = getTimeStamp(cr);
            mMsgBox = getMsgBox(cr);
            mAttachmentName = "";
        }
    }

    private String resolveAddress(String recipientId)
    {

        Cursor cursor = null;
        String address = null;
        // Returns the placeholder string when there is no context, no row or a query error, so
        // callers never receive null.
        Uri uri = Uri.parse("content://mms-sms/canonical-address/" + recipientId);

        try
        {
            if (null != mContext)
            {
                cursor = mContext.getContentResolver().query(uri, null, null, null, null);
            }

            if (null != cursor && cursor.moveToNext())
            {
                address = cursor.getString(cursor.getColumnIndex("address"));
            }
        }
        catch (Exception e)
        {
            Tracer.d("SmsMessageScanObj", "getMessageAddr", e);
        }
        finally
        {
            if (null != cursor)
            {
                cursor.close();
            }
        }
        return (null != address ? address : "$(VSMEMTPYSTR)");
    }

    private String queryRecipientIds(String threadId)
    {
        Cursor cursor = null;
        String recipientIds = null;

        // Returns null so getAddress can skip the lookup and fall through to the placeholder.
        if (TextUtils.isEmpty(threadId))
        {
            return null;
        }
        Uri uri = Uri.parse("content://mms-sms/conversations/" + threadId + "/recipients");
        try
        {
            if (null != mContext)
            {
                cursor = mContext.getContentResolver().query(uri, null, null, null, null);
            }

            if (null != cursor && cursor.moveToNext())
            {
                recipientIds = (cursor.getString(cursor.getColumnIndex("recipient_ids")));
            }
        }
        catch (Exception e)
        {
            Tracer.d("SmsMessageScanObj", "getRecipientId", e);
        }
        finally
        {
            if (null != cursor)
                cursor.close();
        }
        return recipientIds;
    }

    private String getAddress(Cursor cr)
    {
        String address = cr.getString(cr
                .getColumnIndex("address"));
        if (!TextUtils.isEmpty(address)) {
            return address;
        }

        // We didn't get an address.
        // Try to find out the message's recipient id and parse the address
        // base on recipient id.
        String threadId = cr.getString(cr
                .getColumnIndex("thread_id"));

        String recipientId = queryRecipientIds(threadId);
        if (null != recipientId) {
            // The recipient ids are a whitespace-separated list, and only the first is used, so
            // "12 34" gives "12". An all-blank value yields "", which the emptiness check below
            // rejects.
            recipientId = recipientId.trim().split("\\s+")[0];
        }

        if (!TextUtils.isEmpty(recipientId)) {
            address = resolveAddress(recipientId);
            return address;
        }

        // Recipient id is not available.
        return "$(VSMEMTPYSTR)";
    }

    private String getBody(Cursor cr)
    {
        String body = null;
        // Reads the column only while no body is cached. Later calls return the cached text even
        // if given another cursor.
        if (null == mStrBody)
        {
            body = cr.getString(cr.getColumnIndex("body"));
            mStrBody = body;
        }
        else
        {
            body = mStrBody;
        }
        return body;
    }

    private int getMsgBox(Cursor cr)
    {
        return cr.getInt(cr.getColumnIndex("type"));
    }

    private int getMsgId(Cursor cr)
    {
        return cr.getInt(cr.getColumnIndex("_id"));
    }

    private String getSubject(Cursor cr)
    {
        String subject = null;
        subject = cr.getString(cr
                .getColumnIndex("subject"));
        if (TextUtils.isEmpty(subject))
        {
            // With no subject, the body is shown instead. If both are empty, the placeholder
            // string is used.
            subject = (null == mStrBody ? getBody(cr) : mStrBody);
        }
        if (TextUtils.isEmpty(subject))
        {
            subject = "$(VSMEMTPYSTR)";
        }
        return subject;
    }

    private long getTimeStamp(Cursor cr)
    {
        return cr.getLong(cr
                .getColumnIndex("date"));
    }

    @Override
    public int getHashCode()
    {
        return hashCode();
    }

    @Override
    public int hashCode()
    {
        // String concatenation turns a null body or address into the text "null" instead of
        // throwing.
        String toHash = String.valueOf(mMsgID) + mStrBody + mStrAddress
                + mMsgBox;
        return toHash.hashCode();
    }

    @Override
    public boolean hasAttached()
    {
        return false;
    }
}
