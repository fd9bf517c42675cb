package app.scan.oas;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import app.manager.impl.ThreatManagerImpl;

import com.zenrivio.android.framework.Framework;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.vsm.impl.PreferenceHelper;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileChangeScannerTest {
    private static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";

    /** The device's media store: the files it knows, newer than the modification time asked for. */
    public static class Media extends ContentProvider {
        static final List<Object[]> rows = new ArrayList<Object[]>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"_data", "date_added", "date_modified"});
            for (Object[] row : rows) {
                if ((Long) row[2] > Long.parseLong(a[0])) {
                    c.addRow(row);
                }
            }
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static File write(File dir, String name, String content) throws Exception {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    /** A file added under a watched folder is scanned by the on-access scan; one outside it is not. */
    @Test
    public void aNewFileInAWatchedFolderIsScanned() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File watched = new File(app.getFilesDir(), "Download");
        File other = new File(app.getFilesDir(), "other");
        assertTrue(watched.mkdirs() && other.mkdirs());
        Robolectric.setupContentProvider(Media.class, "media");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        PreferenceHelper.getInstance(app).setString("oas_file_scan_watch_path",
                "{\"values\":[{\"path\":\"" + watched.getPath() + "\",\"isWatched\":true}]}");
        Framework.getInstance(app).waitUntilInitialized();
        PreferenceHelper.getInstance(app).setBoolean("oas_file_scan", true);
        ConfigManager.getInstance(app).setLicenseInfo(3, Long.MAX_VALUE, 1000L, true);
        Uri files = MediaStore.Files.getContentUri("external");
        for (int i = 0; i < 2400 && shadowOf(app.getContentResolver()).getContentObservers(files).isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }

        long now = System.currentTimeMillis() / 1000 + 1;
        File bad = write(watched, "eicar.com", EICAR);
        File outside = write(other, "eicar.com", EICAR);
        Media.rows.add(new Object[]{bad.getPath(), now, now});
        Media.rows.add(new Object[]{outside.getPath(), now, now});
        app.getContentResolver().notifyChange(files, null);
        // the scanner gathers the changed files for three seconds before it scans them
        String badUri = Threat.buildObjUri("file", bad.getPath());
        long end = System.currentTimeMillis() + 60000;
        while (!ThreatManagerImpl.getInstance(app).isInfected(badUri) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(ThreatManagerImpl.getInstance(app).isInfected(badUri));
        assertEquals("EICAR-Test-File", ThreatManagerImpl.getInstance(app).getThreat(badUri).getName());
        assertFalse(ThreatManagerImpl.getInstance(app).isInfected(Threat.buildObjUri("file", outside.getPath())));
    }
}
