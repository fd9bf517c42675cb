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

@RunWith(RobolectricTestRunner.class)
public class SmsMessageEnumeratorTest {

    /** The device's text messages. */
    public static class Messages extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "address", "thread_id", "body", "subject", "type", "date"});
            c.addRow(new Object[]{1, "555-0100", 1, "See you at eight", null, 1, 1000L});
            c.addRow(new Object[]{2, "555-0199", 2, "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*", null, 1, 2000L});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void textMessagesAreScannedByTheirContent() throws Exception {
        ScanFixture.reset();
        Context ctx = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(Messages.class, "sms");
        ScanFixture.startEngine(ctx);
        McsScanEngine engine = McsScanEngine.getInstance();
        for (int i = 0; i < 600 && !"1.1".equals(engine.getDATVersion()); i++) {
            Thread.sleep(100);
            engine.refreshMcsVersion();
        }

        List<InfectedObj> found = ScanFixture.scan(ctx, new McsObjectScanner(ctx), new SmsMessageEnumerator(ctx));
        assertEquals(1, found.size());
        assertEquals("sms://2", found.get(0).getScanObj().getScanObjectUri());
        assertEquals("EICAR-Test-File", found.get(0).getThreats()[0].getName());
    }
}
