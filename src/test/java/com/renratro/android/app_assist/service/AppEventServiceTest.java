package com.renratro.android.app_assist.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.hash.Hashing;
import com.google.common.io.Files;
import com.renratro.android.app.settings.AppCatalogPrefs;
import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.app_assist.InstalledApp;
import com.renratro.android.app_assist.activity.PrivacyAppDetailsActivity;
import com.renratro.android.app_assist.activity.PrivacyAppsListActivity;
import com.renratro.android.app_assist.activity.PrivacyDefenderActivity;
import com.renratro.android.app_assist.data.AppAssistRepository;
import com.renratro.android.resources.R;
import com.renratro.android.verizon.vmsp.receiver.EventReceiver;
import com.renratro.android.verizon.vmsp.common.VerizonAppPrefs;
import com.zenrivio.testing.StartedServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import servers.LocalHttpServer;
import servers.ReputationRecords;

@RunWith(RobolectricTestRunner.class)
public class AppEventServiceTest
{
    /**
     * A newly installed app reaches the app catalog service (the system's package-added broadcast
     * hands it on): it is cataloged with the privacy
     * rating the ratings server holds for its APK, the privacy categories screen counts it under
     * Location, and that category's apps list shows it and opens its details.
     */
    @Test
    public void anInstalledAppIsCatalogedRatedAndListedUnderItsCategory() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        ((VerizonAppPrefs) AppSettings.getInstance(app)).setSubscription("privacy", "free");
        File apk = new File(app.getFilesDir(), "notes.apk");
        Files.write("notes apk".getBytes("UTF-8"), apk);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.notes";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.nonLocalizedLabel = "Notes Plus";
        info.applicationInfo.sourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
        ReputationRecords records = new ReputationRecords();
        records.putPrivacy(Files.asByteSource(apk).hash(Hashing.sha256()).toString(), 7, "{Location:gps}", "Location");
        final AppAssistRepository catalog = AppAssistRepository.getInstance(app);
        try (LocalHttpServer server = new LocalHttpServer(null, records))
        {
            AppCatalogPrefs.getInstance(app).setCatalogUrl(server.url("apprating"));
            shadowOf(app).clearStartedServices();
            // the package-added broadcast as the system hands it to the receiver the manifest declares
            // (Robolectric registers manifest receivers without their data)
            new EventReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.notes")));
            Intent added = StartedServices.next(app, AppEventService.class);
            assertNotNull(added);
            Robolectric.buildService(AppEventService.class, added).create().startCommand(0, 1);
            await(new Callable<Boolean>()
            {
                public Boolean call()
                {
                    return catalog.getApp("com.example.notes") != null;
                }
            });
        }
        InstalledApp rated = catalog.getApp("com.example.notes");
        assertEquals(7, rated.getPrivacyImpact());

        final PrivacyDefenderActivity overview = Robolectric.buildActivity(PrivacyDefenderActivity.class).setup().get();
        final View location = overview.findViewById(R.id.location_layout);
        await(new Callable<Boolean>()
        {
            public Boolean call()
            {
                return "1".equals(((TextView) location.findViewById(R.id.category_count)).getText().toString());
            }
        });
        location.performClick();
        Intent open = shadowOf(overview).getNextStartedActivity();
        assertEquals("action_display_location", open.getAction());

        PrivacyAppsListActivity list = Robolectric.buildActivity(PrivacyAppsListActivity.class, open).setup().get();
        final ListView rows = list.findViewById(R.id.app_list_general_listview);
        await(new Callable<Boolean>()
        {
            public Boolean call()
            {
                return rows.getAdapter() != null && rows.getAdapter().getCount() == 1;
            }
        });
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Notes Plus", ((TextView) row.findViewById(R.id.app_list_item_name)).getText().toString());
        row.performClick();
        Intent details = shadowOf(list).getNextStartedActivity();
        assertNotNull(details);
        PrivacyAppDetailsActivity shown = Robolectric.buildActivity(PrivacyAppDetailsActivity.class, details).setup().get();
        assertEquals(app.getString(R.string.device_access_medium),
                ((TextView) shown.findViewById(R.id.user_trust_text)).getText().toString());
    }

    /**
     * A screen shown over a category's apps list pauses and resumes it without stopping it: the
     * list is loaded again, and the cursors of the list it replaces are closed.
     */
    @Test
    public void resumingTheAppsListClosesTheCursorsOfTheListItReplaces() throws Exception
    {
        ActivityController<PrivacyAppsListActivity> controller = Robolectric.buildActivity(PrivacyAppsListActivity.class,
                new Intent("action_display_location")).setup();
        final ListView rows = controller.get().findViewById(R.id.app_list_general_listview);
        await(new Callable<Boolean>()
        {
            public Boolean call()
            {
                return rows.getAdapter() != null;
            }
        });
        final Object first = rows.getAdapter();
        Field merged = MergeCursor.class.getDeclaredField("mCursors");
        merged.setAccessible(true);
        Cursor shown = ((Cursor[]) merged.get(((CursorAdapter) first).getCursor()))[0];
        controller.pause().resume();
        await(new Callable<Boolean>()
        {
            public Boolean call()
            {
                return rows.getAdapter() != first;
            }
        });
        assertTrue(shown.isClosed());
    }

    /** Runs the main looper until the condition holds, for up to a minute. */
    private static void await(Callable<Boolean> condition) throws Exception
    {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
