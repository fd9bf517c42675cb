package com.renratro.android.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.renratro.android.app.constants.Actions;
import com.renratro.android.app.prefs.AppSettings2;
import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.stub.SyncServer;
import com.renratro.android.sync.service.SyncBackupService;
import com.renratro.android.sync.ui.activity.SyncCompleteActivity;
import com.renratro.android.util.enums.AutoSyncFileTypes;
import com.renratro.android.verizon.vmsp.receiver.AlarmReceiver;
import com.zenrivio.testing.StartedServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SyncBackupTest
{
    /** The device's contacts and media as their providers answer. */
    public static class DeviceData extends ContentProvider
    {
        public static final List<Object[]> contacts = new ArrayList<Object[]>();
        public static final List<Object[]> images = new ArrayList<Object[]>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
        {
            MatrixCursor cursor = new MatrixCursor(projection);
            List<Object[]> rows = "media".equals(uri.getAuthority()) ? uri.getPath().contains("images") ? images
                    : new ArrayList<Object[]>() : contacts;
            for (Object[] row : rows)
            {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() { return true; }

        @Override
        public String getType(Uri uri) { return null; }

        @Override
        public Uri insert(Uri uri, ContentValues values) { return null; }

        @Override
        public int delete(Uri uri, String selection, String[] args) { return 0; }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The backup alarm backs the contacts and photos up to the sync server; the complete screen counts them. */
    @Test
    public void backupAlarmSendsContactsAndPhotosToTheSyncServer() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        try (SyncServer server = SyncServer.start())
        {
            shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            File photo = new File(app.getFilesDir(), "beach.jpg");
            Files.write(photo.toPath(), "jpeg".getBytes(StandardCharsets.UTF_8));
            DeviceData.contacts.add(new Object[] { "7", "Ann Lee", "5550101" });
            DeviceData.images.add(new Object[] { "3", "beach.jpg", photo.getPath() });
            Robolectric.buildContentProvider(DeviceData.class).create("com.android.contacts");
            Robolectric.buildContentProvider(DeviceData.class).create("media");
            AppSettings.getInstance(app).setSetupComplete(true);
            AppSettings2.getInstance(app).setAutoSyncFileTypes(AutoSyncFileTypes.CONTACTS_IMAGES_VIDEOS);
            app.getSharedPreferences("app_settings2", Context.MODE_PRIVATE).edit().putString("sync_server_url", server.getUrl()).commit();

            while (shadowOf(app).getNextStartedService() != null)
            {
                // the services the program's start began
            }
            app.sendBroadcast(new Intent(Actions.ACTION_BACKUP).setClass(app, AlarmReceiver.class));
            shadowOf(Looper.getMainLooper()).idle();
            Intent start = StartedServices.next(app, SyncBackupService.class);
            assertNotNull(start);
            Robolectric.buildService(SyncBackupService.class, start).create().startCommand(0, 1);
            for (long end = System.currentTimeMillis() + 60000; server.getReceived("/ack").isEmpty() && System.currentTimeMillis() < end; )
            {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }

            assertTrue(server.getReceived("/ack").get(0).contains("SYNC_SUCCESS"));
            assertTrue(server.getReceived("/rest/contacts").get(0).contains("Ann Lee"));
            assertEquals(Collections.singletonList("jpeg"), server.getReceived("/rest/files/image/beach.jpg"));
            SyncCompleteActivity screen = Robolectric.buildActivity(SyncCompleteActivity.class).setup().get();
            assertEquals("1 added", ((TextView) screen.findViewById(R.id.contacts_added_on_web_textview)).getText().toString());
            assertEquals("1 added", ((TextView) screen.findViewById(R.id.photos_added_on_web_textview)).getText().toString());
        }
    }
}
