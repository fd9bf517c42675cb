/*
 * Removes an SMS or MMS threat through the system message content provider. The threat's content
 * type picks the mms or sms table, and its target is appended as the row id. Removal succeeds when
 * the provider deletes at least one row, and it is confirmed when a query for that row's _id finds
 * nothing.
 */
package com.zenrivio.dsf.threat.actions;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;

import java.util.Arrays;
import java.util.List;

/**
 * Deletes the infected SMS or MMS from the message store.
 */
public class DeleteMessageAction extends BaseThreatAction {

    public DeleteMessageAction(Context context) {
        super(context);
    }

    protected Uri messageUri(Threat threat) {
        String base = ContentType.MMS.getTypeString().equals(threat.getContentType()) ? "content://mms/" : "content://sms/";
        return Uri.parse(base + threat.getTarget());
    }

    @Override
    protected boolean canHandle(Threat threat) {
        return true;
    }

    @Override
    protected boolean isThreatRemoved(Threat threat) {
        Cursor c = null;
        try {
            c = getContext().getContentResolver().query(messageUri(threat), new String[]{"_id"}, null, null, null);
            // A null cursor and a cursor with no first row both count as removed. A query that
            // throws is reported as not removed.
            return c == null || !c.moveToFirst();
        } catch (Exception e) {
            return false;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    @Override
    protected boolean removeThreat(Threat threat) {
        try {
            // delete returns the number of rows removed, so zero rows is a failure, and any
            // exception from the provider is also reported as failure.
            return getContext().getContentResolver().delete(messageUri(threat), null, null) > 0;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public String getDisplayName() {
        return "Delete Message";
    }

    @Override
    public List<String> getSupportedContentTypes() {
        return Arrays.asList(ContentType.SMS.getTypeString(), ContentType.MMS.getTypeString());
    }
}
