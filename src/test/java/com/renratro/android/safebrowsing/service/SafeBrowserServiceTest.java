package com.renratro.android.safebrowsing.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.TextView;

import com.renratro.android.safebrowsing.activity.WarningDialog;
import com.renratro.android.safebrowsing.observer.BrowserObserver;
import com.renratro.android.stub.ReputationServer;
import com.renratro.android.verizon.vms.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SafeBrowserServiceTest
{
    /** The browser's history as a provider: the last URL visited. */
    public static class History extends ContentProvider
    {
        static String url;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o)
        {
            MatrixCursor cursor = new MatrixCursor(new String[] {"url"});
            cursor.addRow(new Object[] {url});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void aVisitedMalwareSiteBringsUpTheWarning() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        try (ReputationServer server = ReputationServer.start())
        {
            server.put("http://bad.example/", "malware");
            app.getSharedPreferences("app_catalog", Context.MODE_PRIVATE).edit().putString("catalog_url", server.getUrl())
                    .putString("catalog_key", "k").putString("catalog_signature", "s").commit();
            Robolectric.setupContentProvider(History.class, "browser");
            Robolectric.buildService(SafeBrowserService.class).create();

            History.url = "http://bad.example/";
            app.getContentResolver().notifyChange(BrowserObserver.HISTORY_URI, null);

            Intent warning = shadowOf(app).getNextStartedActivity();
            while (warning != null && !WarningDialog.class.getName().equals(warning.getComponent() == null ? null : warning.getComponent().getClassName()))
            {
                warning = shadowOf(app).getNextStartedActivity();
            }
            assertEquals("http://bad.example/", warning.getStringExtra("blockedurl"));
            Robolectric.buildActivity(WarningDialog.class, warning).setup();
            TextView header = ShadowDialog.getLatestDialog().findViewById(R.id.warning_header_text);
            assertEquals(app.getString(R.string.malware_site_detected), header.getText().toString());
        }
    }
}
