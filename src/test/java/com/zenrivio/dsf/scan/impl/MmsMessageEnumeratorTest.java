package com.zenrivio.dsf.scan.impl;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.mcs.engine.McsScanEngine;
import com.zenrivio.mcs.engine.ScanFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MmsMessageEnumeratorTest {

    /** The device's multimedia messages: rows, their parts and their addresses. */
    public static class Messages extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            String path = uri.getPath() == null ? "" : uri.getPath();
            if (path.startsWith("/part")) {
                MatrixCursor c = new MatrixCursor(new String[]{"mid", "ct", "text", "name"});
                if ("2".equals(a[0])) {
                    c.addRow(new Object[]{2, "application/smil", "<smil/>", null});
                    c.addRow(new Object[]{2, "text/plain", "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*", null});
                    c.addRow(new Object[]{2, "image/jpeg", null, "photo.jpg"});
                } else {
                    c.addRow(new Object[]{1, "text/plain", "Holiday pictures", null});
                }
                return c;
            }
            if (path.endsWith("/addr")) {
                MatrixCursor c = new MatrixCursor(new String[]{"address", "type"});
                c.addRow(new Object[]{"555-0000", 151});
                c.addRow(new Object[]{"555-0199", 137});
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "sub", "msg_box", "date", "thread_id"});
            c.addRow(new Object[]{1, null, 1, 1000L, 1});
            c.addRow(new Object[]{2, "Look", 1, 2000L, 2});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void multimediaMessagesAreScannedByTheirTextParts() throws Exception {
        ScanFixture.reset();
        Context ctx = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(Messages.class, "mms");
        ScanFixture.startEngine(ctx);
        McsScanEngine engine = McsScanEngine.getInstance();
        for (int i = 0; i < 600 && !"1.1".equals(engine.getDATVersion()); i++) {
            Thread.sleep(100);
            engine.refreshMcsVersion();
        }

        List<InfectedObj> found = ScanFixture.scan(ctx, new McsObjectScanner(ctx), new MmsMessageEnumerator(ctx));
        assertEquals(1, found.size());
        assertEquals("mms://2", found.get(0).getScanObj().getScanObjectUri());
        assertEquals("EICAR-Test-File", found.get(0).getThreats()[0].getName());

        MmsMessageEnumerator en = new MmsMessageEnumerator(ctx);
        en.open();
        MmsMessageScanObj first = (MmsMessageScanObj) en.next();
        MmsMessageScanObj second = (MmsMessageScanObj) en.next();
        en.close();
        assertEquals("555-0199", second.getAddress());
        assertTrue(second.hasAttached());
        assertEquals("Holiday pictures", new String(first.getData(), "UTF-8"));
    }
}
