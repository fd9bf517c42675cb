package com.renratro.android.sync.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.renratro.android.app.constants.Actions;
import com.renratro.android.app.prefs.AppSettings2;
import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.stub.SyncServer;
import com.renratro.android.sync.R;
import com.renratro.android.sync.SyncBackupTest;
import com.renratro.android.sync.service.SyncBackupService;
import com.renratro.android.util.enums.AutoSyncFileTypes;
import com.renratro.android.verizon.vmsp.receiver.AlarmReceiver;
import com.zenrivio.testing.StartedServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class SyncProgressActivityTest
{
    /** The progress screen bound to a running backup shows each state's end, then opens the complete screen. */
    @Test
    public void progressScreenFollowsTheBackupToTheCompleteScreen() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        try (SyncServer server = SyncServer.start())
        {
            shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            File photo = new File(app.getFilesDir(), "pier.jpg");
            Files.write(photo.toPath(), "jpeg".getBytes(StandardCharsets.UTF_8));
            SyncBackupTest.DeviceData.contacts.add(new Object[] { "8", "Bo Park", "5550102" });
            SyncBackupTest.DeviceData.images.add(new Object[] { "4", "pier.jpg", photo.getPath() });
            Robolectric.buildContentProvider(SyncBackupTest.DeviceData.class).create("com.android.contacts");
            Robolectric.buildContentProvider(SyncBackupTest.DeviceData.class).create("media");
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

            // the backup service runs and its binder is what a bind reaches
            ServiceController<SyncBackupService> service = Robolectric.buildService(SyncBackupService.class, start).create();
            ComponentName name = new ComponentName(app, SyncBackupService.class);
            shadowOf(app).setComponentNameAndServiceForBindService(name, service.get().onBind(start));
            ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
            running.service = name;
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
            // the backup's task waits until the screen is up, as a device's slower transfer would
            final List<Runnable> held = new ArrayList<Runnable>();
            ShadowPausedAsyncTask.overrideExecutor(new Executor()
            {
                @Override
                public void execute(Runnable task)
                {
                    if (held.isEmpty()) { held.add(task); } else { new Thread(task).start(); }
                }
            });
            service.startCommand(0, 1);

            SyncProgressActivity screen = Robolectric.buildActivity(SyncProgressActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            new Thread(held.get(0)).start();
            TextView header = screen.findViewById(R.id.sync_progress_header_textview);
            for (long end = System.currentTimeMillis() + 60000; !"Sync complete".equals(header.getText().toString()) && System.currentTimeMillis() < end; )
            {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals("Sync complete", header.getText().toString());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.sync_progress_contact_checkmark).getVisibility());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.sync_progress_photo_checkmark).getVisibility());
            assertEquals("No changes", ((TextView) screen.findViewById(R.id.sync_progress_video_status)).getText().toString());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.sync_progress_sync_details_button).getVisibility());

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Intent next = shadowOf(screen).getNextStartedActivity();
            assertEquals(SyncCompleteActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(screen.isFinishing());
        }
    }

    /** A started backup asks the service for a full sync exactly when the settings say one is needed. */
    @Test
    public void fullSyncFollowsTheSetting()
    {
        Application app = RuntimeEnvironment.getApplication();
        for (boolean needed : new boolean[] { false, true })
        {
            app.getSharedPreferences("app_settings2", Context.MODE_PRIVATE).edit().putBoolean("full_sync_needed", needed).commit();
            Robolectric.buildActivity(SyncProgressActivity.class,
                    new Intent(app, SyncProgressActivity.class).putExtra("com.renratro.android.extra.sync.content", true)).create();
            Intent start = StartedServices.next(app, SyncBackupService.class);
            assertEquals(needed, start.getBooleanExtra("com.renratro.android.extra.full.sync", !needed));
        }
    }
}
