/*
 * Licenses and initialises APComponent, places APSecurityReportFragment in a bare activity and
 * checks that its summary says no scan has finished. The finally block turns the licence off and
 * resets the component even if the assertion fails, so the process-wide state does not reach other
 * tests.
 */
package com.zenrivio.ap.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.ap.data.APComponent;
import com.zenrivio.ap.resources.R;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class APSecurityReportFragmentTest {

    @Test
    public void theReportEntrySaysNoScanFinishedUntilTheFirstScanEnds() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Licensed with the last flag false, as in the other component setups.
        ConfigManager.getInstance(ctx).setLicenseInfo(1, Long.MAX_VALUE, 1000L, false);
        APComponent component = new APComponent(ctx, null);
        component.initialize();
        // Lets the work started by initialisation run before the fragment is added.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            APSecurityReportFragment entry = new APSecurityReportFragment();
            // commitNow creates the view at once, so the summary can be looked up right after the
            // following idle.
            activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, entry).commitNow();
            shadowOf(Looper.getMainLooper()).idle();
            TextView summary = (TextView) entry.getView().findViewById(R.id.summary);
            assertEquals(ctx.getString(R.string.ap_scan_never_completed), summary.getText().toString());
        } finally {
            ConfigManager.getInstance(ctx).setLicenseInfo(0, 0L, 2000L, true);
            shadowOf(Looper.getMainLooper()).idle();
            component.reset();
        }
    }
}
