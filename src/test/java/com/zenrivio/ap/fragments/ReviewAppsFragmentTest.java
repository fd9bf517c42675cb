package com.zenrivio.ap.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.ap.data.APComponent;
import com.zenrivio.ap.managers.APScanUtil;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.ap.resources.R;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.app.MainActivity;
import com.zenrivio.cloudscan.mc20.CloudScanClient;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import servers.LocalHttpServer;
import servers.ReputationRecords;

@RunWith(RobolectricTestRunner.class)
public class ReviewAppsFragmentTest {
    private APComponent component;

    @After
    public void tearDown() {
        reset(component);
    }

    /** The licence back off and the app privacy component reset. */
    static void reset(APComponent component) {
        Context ctx = RuntimeEnvironment.getApplication();
        ConfigManager.getInstance(ctx).setLicenseInfo(0, 0L, 2000L, true);
        shadowOf(Looper.getMainLooper()).idle();
        if (component != null) {
            component.reset();
        }
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!done.call() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(BackgroundExecutor.getHandler().getLooper()).idle();
        }
    }

    /** Licence on, the apps installed and rated by the local cloud from the records: the scan ends with them. */
    static APComponent scanRated(ReputationRecords records, String... pkgs) throws Exception {
        final Context ctx = RuntimeEnvironment.getApplication();
        ConfigManager.getInstance(ctx).setLicenseInfo(1, Long.MAX_VALUE, 1000L, false);
        APComponent component = new APComponent(ctx, null);
        component.initialize();
        shadowOf(Looper.getMainLooper()).idle();
        for (String pkg : pkgs) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(ctx.getPackageManager()).installPackage(info);
        }
        final AppPrivacyManager manager = AppPrivacyManager.getInstance(ctx);
        try (LocalHttpServer server = new LocalHttpServer(null, records)) {
            CloudScanClient.ServerConfig config = new CloudScanClient.ServerConfig();
            config.url = server.url("aa");
            // The application's own components may point the session back at the configured
            // server while a scan runs: then the scan is run again.
            for (int attempt = 0; attempt < 3 && manager.getRiskyAppCount() == 0; attempt++) {
                CloudScanClient.getInstance(ctx).getSession().setServerConfig(config);
                manager.startFullScan();
                waitFor(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        return manager.getScanStageMonitor().getProgress().getStage() == APScanUtil.ScanStage.Finished;
                    }
                });
            }
        }
        return component;
    }

    private static boolean tap(android.view.View view, String text) {
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) {
            return view.performClick();
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (tap(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void theReviewScreenListsTheScannedAppsAndKeepTakesThemOffTheRiskyList() throws Exception {
        final Context ctx = RuntimeEnvironment.getApplication();
        ReputationRecords records = new ReputationRecords();
        records.put("com.example.risky", 4, -1, null);
        records.put("com.example.fine", 1, -1, null);
        component = scanRated(records, "com.example.risky", "com.example.fine");
        final AppPrivacyManager manager = AppPrivacyManager.getInstance(ctx);
        assertEquals(1, manager.getRiskyAppCount());

        // The review screen: the main screen's entry named after the action's last word.
        final Activity screen = Robolectric.buildActivity(MainActivity.class, IntentFactory.createIntent(ctx,
                ScanActivity.START_ACTION.replace(".scan", ".untrustedapp"))).setup().visible().get();
        // The main screen's scan entry tells of the app to review.
        assertEquals(ctx.getResources().getQuantityString(R.plurals.ap_module_message_post, 1, 1) + "  ",
                ((android.widget.TextView) screen.findViewById(R.id.reminder)).getText().toString());
        final ListView risky = (ListView) screen.findViewById(R.id.tab_risky_app).findViewById(android.R.id.list);
        final ExpandableListView all = (ExpandableListView) screen.findViewById(R.id.tab_all_app).findViewById(android.R.id.list);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return risky.getAdapter() != null && all.getExpandableListAdapter() != null;
            }
        });
        assertEquals(1, risky.getAdapter().getCount());
        assertEquals("com.example.risky", ((com.zenrivio.ap.data.AppData) risky.getAdapter().getItem(0)).pkgName);
        // All apps, riskiest first.
        assertEquals(2, all.getExpandableListAdapter().getChildrenCount(0));
        assertEquals("com.example.risky", ((com.zenrivio.ap.data.AppData) all.getExpandableListAdapter().getChild(0, 0)).pkgName);

        // Select all, Keep: the first keep asks once; closing it keeps the app.
        screen.findViewById(R.id.tab_risky_app).findViewById(R.id.chk_select_all).performClick();
        screen.findViewById(R.id.tab_risky_app).findViewById(R.id.btn_keep).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        tap(alert.getWindow().getDecorView(), ctx.getString(R.string.btn_close));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return risky.getAdapter() != null && risky.getAdapter().getCount() == 0;
            }
        });
        assertEquals(0, risky.getAdapter().getCount());
        assertEquals(0, manager.getRiskyAppCount());

        // An app of the all apps list opens its details in the main screen's sub pane: name,
        // rating as the cloud gave it, and the note that the user kept it.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return all.getExpandableListAdapter() != null && all.isGroupExpanded(0);
            }
        });
        all.performItemClick(null, 1, 0);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                android.widget.TextView risk = (android.widget.TextView) screen.findViewById(R.id.app_risk_level_desc);
                return risk != null && risk.getText().length() > 0;
            }
        });
        assertEquals("com.example.risky", ((android.widget.TextView) screen.findViewById(R.id.app_name)).getText().toString());
        assertTrue(((android.widget.TextView) screen.findViewById(R.id.app_risk_level_desc)).getText().toString()
                .contains(ctx.getString(R.string.ap_risk_rating_high)));
        assertEquals(ctx.getString(R.string.ap_notable_desc_kept),
                ((android.widget.TextView) screen.findViewById(R.id.app_additional_info)).getText().toString());
    }
}
