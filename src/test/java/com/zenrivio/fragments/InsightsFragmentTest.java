package com.zenrivio.fragments;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.zenrivio.activities.DashboardActivity;
import com.zenrivio.vsm.sdk.receiver.PackageBroadcastReceiver;
import com.quavevex.suite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The dashboard's threats-found tile. */
@RunWith(RobolectricTestRunner.class)
public class InsightsFragmentTest {

    @Test
    public void theTileCountsWhatTheOnAccessScanFindsWhileTheDashboardShows() throws Exception {
        Application app = VSMHomeScannerFragmentTest.licensedWithABadApp();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView tile = dashboard.findViewById(R.id.threats_found_count);
        assertEquals("00", tile.getText().toString());

        // the system tells the app's package receiver of the new app, which the on-access scan scans
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.bad"))
                .setClassName(app, PackageBroadcastReceiver.class.getName()));
        long end = System.currentTimeMillis() + 60000;
        while (!"01".equals(tile.getText().toString()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("01", tile.getText().toString());
    }
}
