package com.zenrivio.vsm.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;

/**
 * The sender and text of a message that carries a threat, read from the message provider.
 */
public final class MessageUtils {
    private MessageUtils() {
    }

    /** The message's address; the threat's object name when the message is gone. */
    public static String getSender(Context context, Threat threat) {
        String id = threat.getInfectedObjID();
        String sender = ContentType.MMS.getTypeString().equals(threat.getContentType())
                ? read(context, Uri.parse("content://mms/" + id + "/addr"), "address", "type=?", "137")
                : read(context, Uri.parse("content://sms"), "address", "_id=?", id);
        return sender != null ? sender : threat.getInfectedObjName();
    }

    /** The message's text (an MMS's text part); empty when the message cannot be read. */
    public static String getMessageBody(Context context, Threat threat) {
        String id = threat.getInfectedObjID();
        String body = ContentType.MMS.getTypeString().equals(threat.getContentType())
                ? read(context, Uri.parse("content://mms/part"), "text", "mid=? AND ct=?", id, "text/plain")
                : read(context, Uri.parse("content://sms"), "body", "_id=?", id);
        return body != null ? body : "";
    }

    /** One column of the first matching row; null when there is none or no access to the messages. */
    private static String read(Context context, Uri uri, String column, String selection, String... args) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri, new String[] {column}, selection, args, null);
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        } catch (RuntimeException e) {
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
