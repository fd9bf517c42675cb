package app.scan.oas;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import app.manager.impl.ThreatManagerImpl;

import com.zenrivio.android.framework.Framework;
import com.zenrivio.vsm.impl.PreferenceHelper;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessageOasScannerTest {
    private static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";

    /** The device's text messages (inbox only): answers the scanner's id and folder queries. */
    public static class Messages extends ContentProvider {
        static final List<Object[]> rows = new ArrayList<Object[]>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            if (p != null && p.length == 1 && p[0].startsWith("max(")) {
                MatrixCursor max = new MatrixCursor(p);
                max.addRow(new Object[]{rows.isEmpty() ? 0 : rows.get(rows.size() - 1)[0]});
                return max;
            }
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "address", "thread_id", "body", "subject", "type", "date"});
            if (uri.getPathSegments().isEmpty()) {
                for (Object[] row : rows) {
                    if (s == null || !s.startsWith("_id>") || (Integer) row[0] > Integer.parseInt(a[0])) {
                        c.addRow(row);
                    }
                }
            }
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void aNewTextMessageIsScannedByTheOnAccessScan() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Messages.rows.add(new Object[]{1, "555-0100", 1, "See you at eight", null, 1, 1000L});
        Robolectric.setupContentProvider(Messages.class, "sms");
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
        Framework.getInstance(app).waitUntilInitialized();
        PreferenceHelper.getInstance(app).setBoolean("oas_message_scan", true);
        ConfigManager.getInstance(app).setLicenseInfo(3, Long.MAX_VALUE, 1000L, true);
        // the scanner takes its snapshot of the messages in the background, then watches them
        Uri all = Uri.parse("content://mms-sms/");
        for (int i = 0; i < 2400 && shadowOf(app.getContentResolver()).getContentObservers(all).isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }

        Messages.rows.add(new Object[]{2, "555-0199", 2, EICAR, null, 1, 2000L});
        app.getContentResolver().notifyChange(Uri.parse("content://mms-sms/conversations"), null);
        // the scanner waits two seconds for more changes before it scans
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        long end = System.currentTimeMillis() + 60000;
        while (!ThreatManagerImpl.getInstance(app).isInfected("sms://2") && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(ThreatManagerImpl.getInstance(app).isInfected("sms://2"));
        assertEquals("EICAR-Test-File", ThreatManagerImpl.getInstance(app).getThreat("sms://2").getName());
    }
}
