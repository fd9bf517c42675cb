/*
 * Holds a message's fields, which subclasses fill in, and gives the scanner the message text
 * directly as data rather than through a URI. The id is the message id as a string, so the threat
 * key joins the content type with that number.
 */
package com.zenrivio.dsf.scan.impl;

import android.content.Context;

import com.zenrivio.dsf.scan.core.ScanObj;

import java.nio.charset.StandardCharsets;

/**
 * A message, scanned by its content (subject, body, attachment name).
 */
public abstract class MessageBaseScanObj extends ScanObj {
    protected final Context mContext;
    protected final String mUri;
    protected int mMsgID = -1;
    protected String mStrSubject;
    protected String mStrBody;
    protected String mStrAddress;
    protected long mTimeStamp;
    protected int mMsgBox;
    protected String mAttachmentName;

    protected MessageBaseScanObj(Context context, String contentType, String uri) {
        super(contentType);
        mContext = context == null ? null : context.getApplicationContext();
        mUri = uri;
    }

    public abstract int getHashCode();

    public abstract boolean hasAttached();

    public String getAddress() {
        return mStrAddress;
    }

    public int getMsgId() {
        return mMsgID;
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }

    public int getMsgBox() {
        return mMsgBox;
    }

    @Override
    public byte[] getData() {
        StringBuilder sb = new StringBuilder();
        // A subject equal to the body is left out so the same text is not scanned twice; subject
        // "Hi" and body "Hi there" give "Hi\nHi there".
        if (mStrSubject != null && !mStrSubject.equals(mStrBody)) {
            sb.append(mStrSubject).append('\n');
        }
        if (mStrBody != null) {
            sb.append(mStrBody);
        }
        // The attachment name goes on its own line after the body.
        if (mAttachmentName != null && !mAttachmentName.isEmpty()) {
            sb.append('\n').append(mAttachmentName);
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String getDisplayName() {
        return mStrAddress + ": " + mStrSubject;
    }

    @Override
    public String getID() {
        return String.valueOf(mMsgID);
    }

    @Override
    public DataType getObjType() {
        return DataType.DATA;
    }

    @Override
    public String getURI() {
        // Appends the id directly to the store uri with no separator added; an id that was never
        // set gives -1 at the end.
        return mUri + mMsgID;
    }
}
