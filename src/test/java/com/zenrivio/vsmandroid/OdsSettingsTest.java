package com.zenrivio.vsmandroid;

import android.Manifest;
import android.app.Application;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.preference.CheckBoxPreference;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.dsf.scan.core.ContentEnumerator;
import com.zenrivio.dsf.scan.impl.ApplicationEnumerator;
import com.zenrivio.dsf.scan.impl.MediaFileEnumerator;
import com.zenrivio.utils.ScanLauncher;
import com.zenrivio.vsm.config.ConfigStore;
import com.zenrivio.vsm.core.scan.VsmScanRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the on-demand scan settings screen chooses is what the next manual scan covers. */
@RunWith(RobolectricTestRunner.class)
public class OdsSettingsTest {

    @Test
    public void theChosenContentIsWhatTheScanCovers() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        OdsSettingsFragment screen = new OdsSettingsFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        CheckBoxPreference apps = (CheckBoxPreference) screen.findPreference("pref_key_ods_package_scan");
        assertTrue(apps.isChecked());

        assertTrue(screen.onPreferenceChange(apps, Boolean.FALSE));
        assertTrue(screen.onPreferenceChange(screen.findPreference("pref_key_ods_scan_path"), "2"));
        shadowOf(Looper.getMainLooper()).idle();

        VsmScanRequest request = ScanLauncher.buildRequest(app, "DeviceScanManual",
                ConfigStore.getInstance(app).getScanSettings());
        int media = 0;
        for (ContentEnumerator e : request.contentList) {
            assertTrue("no apps", !(e instanceof ApplicationEnumerator));
            media += e instanceof MediaFileEnumerator ? 1 : 0;
        }
        assertEquals(1, media);
        assertTrue("the screen shows the change", !apps.isChecked());
    }

    /** The media store: a song without a path first, then a song and a picture. */
    public static class Media extends app.scan.oas.FileChangeScannerTest.Media {
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"_data"});
            if (uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)) {
                c.addRow(new Object[]{""});
                c.addRow(new Object[]{"/sdcard/Music/a.mp3"});
            } else if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
                c.addRow(new Object[]{"/sdcard/DCIM/b.jpg"});
            }
            return c;
        }
    }

    @Test
    public void theMediaScanCoversTheFilesAfterARowWithoutAPath() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        MediaFileEnumerator media = new MediaFileEnumerator(app);
        List<String> files = new ArrayList<String>();
        while (media.hasNext()) {
            files.add(media.next().getID());
        }
        assertEquals(Arrays.asList("/sdcard/Music/a.mp3", "/sdcard/DCIM/b.jpg"), files);
    }
}
