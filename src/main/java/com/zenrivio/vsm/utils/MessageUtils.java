package com.zenrivio.vsm.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;

/**
 * The sender of a message that carries a threat, read from the message provider.
 */
public final class MessageUtils {
    private MessageUtils() {
    }

    /** The message's address; the threat's object name when the message is gone. */
    public static String getSender(Context context, Threat threat) {
        String id = threat.getInfectedObjID();
        Cursor c = null;
        try {
            if (ContentType.MMS.getTypeString().equals(threat.getContentType())) {
                c = context.getContentResolver().query(Uri.parse("content://mms/" + id + "/addr"),
                        new String[] {"address"}, "type=?", new String[] {"137"}, null);
            } else {
                c = context.getContentResolver().query(Uri.parse("content://sms"),
                        new String[] {"address"}, "_id=?", new String[] {id}, null);
            }
            if (c != null && c.moveToFirst() && c.getString(0) != null) {
                return c.getString(0);
            }
        } catch (RuntimeException e) {
            // no access to the messages: fall back to the name
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return threat.getInfectedObjName();
    }

    /** The message's text (an MMS's text part); empty when the message cannot be read. */
    public static String getMessageBody(Context context, Threat threat) {
        String id = threat.getInfectedObjID();
        Cursor c = null;
        try {
            if (ContentType.MMS.getTypeString().equals(threat.getContentType())) {
                c = context.getContentResolver().query(Uri.parse("content://mms/part"),
                        new String[] {"text"}, "mid=? AND ct=?", new String[] {id, "text/plain"}, null);
            } else {
                c = context.getContentResolver().query(Uri.parse("content://sms"),
                        new String[] {"body"}, "_id=?", new String[] {id}, null);
            }
            if (c != null && c.moveToFirst() && c.getString(0) != null) {
                return c.getString(0);
            }
        } catch (RuntimeException e) {
            // no access to the messages
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return "";
    }
}
