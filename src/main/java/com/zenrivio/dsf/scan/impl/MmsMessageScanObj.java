/*
 * Builds one scan object from the current row of an MMS cursor. It reads id, box and date from the
 * row, then runs two further provider queries keyed on the id: the part table for the body and
 * attachment names, and the message's addr table for the address. readParts() runs before the
 * subject is chosen, because an empty subject falls back to the body it fills. The hash is taken
 * over the id, body, address, box and attachment names together, so it follows a change in any of
 * them.
 */
package com.zenrivio.dsf.scan.impl;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.zenrivio.debug.Tracer;
import com.zenrivio.dsf.common.ContentType;

/**
 * Snapshot of one MMS row: subject, box and date from the row, text and attachment names from its
 * parts, the sender (or first recipient) from its addresses.
 */
public class MmsMessageScanObj extends MessageBaseScanObj {

    public MmsMessageScanObj(Context context, Cursor cr) {
        super(context, ContentType.MMS.getTypeString(), "content://mms/");
        // With a null cursor or context, the fields keep the base class values and no query is
        // made.
        if (null != cr && null != context) {
            mMsgID = cr.getInt(cr.getColumnIndex("_id"));
            mMsgBox = cr.getInt(cr.getColumnIndex("msg_box"));
            mTimeStamp = cr.getLong(cr.getColumnIndex("date"));
            readParts();
            String sub = cr.getString(cr.getColumnIndex("sub"));
            // Subject order: a non-empty sub column, else a non-empty body, else the literal
            // "$(VSMEMTPYSTR)".
            mStrSubject = (null != sub && sub.length() > 0) ? sub
                    : (null != mStrBody && mStrBody.length() > 0 ? mStrBody : "$(VSMEMTPYSTR)");
            mStrAddress = readAddress();
        }
    }

    /** Joins the text parts into the body and the other parts' names into the attachment name. */
    private void readParts() {
        StringBuilder body = new StringBuilder();
        StringBuilder names = new StringBuilder();
        Cursor cursor = null;
        try {
            // Reads every part whose mid equals this message's id, in provider order.
            cursor = mContext.getContentResolver().query(Uri.parse("content://mms/part"), null,
                    "mid=?", new String[]{String.valueOf(mMsgID)}, null);
            while (null != cursor && cursor.moveToNext()) {
                String ct = cursor.getString(cursor.getColumnIndex("ct"));
                if ("text/plain".equals(ct)) {
                    String text = cursor.getString(cursor.getColumnIndex("text"));
                    if (null != text) {
                        // Plain-text parts are joined by newlines: texts "Hi" and "there" give
                        // "Hi\nthere". A part with null text adds nothing.
                        body.append(body.length() > 0 ? "\n" : "").append(text);
                    }
                } else if (!"application/smil".equals(ct)) {
                    int col = cursor.getColumnIndex("name");
                    String name = col < 0 ? null : cursor.getString(col);
                    // The name column is used when present and non-null; otherwise the cl column
                    // is used. A part with neither adds no name. Names are joined with ";".
                    if (null == name && (col = cursor.getColumnIndex("cl")) >= 0) {
                        name = cursor.getString(col);
                    }
                    if (null != name) {
                        names.append(names.length() > 0 ? ";" : "").append(name);
                    }
                }
            }
        } catch (Exception e) {
            // On a failure, whatever text and names were gathered before it are kept, and the
            // finally block still closes the cursor.
            Tracer.d("MmsMessageScanObj", "readParts", e);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        // Both fields are set even after a failure, possibly to empty strings, so hasAttached()
        // sees no attachment in that case.
        mStrBody = body.toString();
        mAttachmentName = names.toString();
    }

    /** The sender's address (type 137), else the first other address, else the placeholder. */
    private String readAddress() {
        String address = null;
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(
                    Uri.parse("content://mms/" + mMsgID + "/addr"), null, null, null, null);
            while (null != cursor && cursor.moveToNext()) {
                String addr = cursor.getString(cursor.getColumnIndex("address"));
                // The first type-137 row wins at once. Until one is found, the first row's address
                // is held as the fallback. Example: rows (A, other type), (B, 137) give B; rows
                // (A, other type), (C, other type) give A.
                if (137 == cursor.getInt(cursor.getColumnIndex("type"))) {
                    address = addr;
                    break;
                }
                if (null == address) {
                    address = addr;
                }
            }
        } catch (Exception e) {
            Tracer.d("MmsMessageScanObj", "readAddress", e);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return null != address ? address : "$(VSMEMTPYSTR)";
    }

    @Override
    public int getHashCode() {
        return hashCode();
    }

    @Override
    public int hashCode() {
        // Example: id 5, body "x", address "y", box 1 and names "" hash the string "5xy1".
        return (String.valueOf(mMsgID) + mStrBody + mStrAddress + mMsgBox + mAttachmentName).hashCode();
    }

    @Override
    public boolean hasAttached() {
        return null != mAttachmentName && mAttachmentName.length() > 0;
    }
}
