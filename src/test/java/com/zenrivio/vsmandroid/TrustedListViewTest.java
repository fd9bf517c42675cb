/*
 * Checks the trusted list screen: it shows one trusted app and one ignored file, opens the details
 * screen when the ignored file is clicked, and reloads after a trusted app is removed. Both lists
 * are filled through their managers before the fragment is created, so the first load sees both
 * entries. Row order puts trusted apps before ignored files, and each row's adapter item has its
 * own type, which the casts depend on.
 */
package com.zenrivio.vsmandroid;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import app.manager.IgnoreList;
import app.manager.TrustedAppsStore;
import app.manager.VirusScanManager;

import com.zenrivio.android.framework.Framework;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.vsm.sdk.IgnoreFileManager;
import com.zenrivio.vsm.sdk.TrustedThreatManager;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The trusted list shows the trusted apps and the ignored files; an ignored file opens its details to be restored. */
@RunWith(RobolectricTestRunner.class)
public class TrustedListViewTest {

    @Test
    public void listsTrustedAppsAndIgnoredFilesAndFollowsTheirChanges() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Managers are fetched by name straight after this, so startup has to finish first.
        Framework.getInstance(app).waitUntilInitialized();
        // Sets the licence before anything is shown; the idle after it lets posted licence work
        // run.
        ConfigManager.getInstance(app).setLicenseInfo(3, Long.MAX_VALUE, 1000L, true);
        shadowOf(Looper.getMainLooper()).idle();
        TrustedAppsStore trusted = (TrustedAppsStore) VirusScanManager.getInstance(app).getManager("sdk:TrustedThreatMgr");
        IgnoreList ignored = (IgnoreList) VirusScanManager.getInstance(app).getManager("sdk:IgnoreFileMgr");
        assertTrue(trusted.addTrustedApp(new TrustedAppsStore.TrustedApp("com.example.kept", "sig")));
        File file = new File(app.getFilesDir(), "eicar.com");
        assertTrue(file.createNewFile());
        // Builds a file threat for the real file just created, with the file's path both as the
        // object and as the infected object.
        Threat threat = Threat.create(ContentType.FILE.getTypeString(), file.getPath(), Threat.Type.Virus,
                "EICAR-Test-File", "", "", 100, file.getPath());
        // The threat is wrapped as an ignored entry so it appears among the ignored files.
        assertTrue(ignored.ignoreThreat(new IgnoreList.IgnoredThreat(threat)));

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        TrustedListView list = new TrustedListView();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = list.getView().findViewById(android.R.id.list);
        // Two rows: the trusted app first, then the ignored file.
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("com.example.kept", ((TrustedThreatManager.TrustedThreat) rows.getAdapter().getItem(0)).packageName);
        assertEquals(file.getPath(), ((IgnoreFileManager.IgnoredFile) rows.getAdapter().getItem(1)).path);

        // Clicks the ignored file's row. The click starts an activity, which the shadow records
        // rather than launching.
        shadowOf(rows).performItemClick(1);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlertDetails.class.getName(), details.getComponent().getClassName());
        // The extra tells the details screen that it was opened for an ignored file, the case from
        // which it can be restored.
        assertTrue(details.getBooleanExtra("is_show_ignore_file", false));

        // a change in the trusted apps reloads the list
        assertTrue(trusted.delete("com.example.kept"));
        // The deletion happens after the list is shown, so the row count drops to 1 only if the
        // screen listens for store changes and reloads.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rows.getAdapter().getCount());
    }
}
