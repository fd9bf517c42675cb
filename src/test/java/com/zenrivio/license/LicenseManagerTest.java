/*
 * Checks LicenseManager and ConfigManager on Robolectric's plain Application. A manager reports
 * licence type 0 and no features until ConfigManager stores licence info, and its listeners hear
 * each actual change exactly once.
 */
package com.zenrivio.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.MSSComponentConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LicenseManagerTest {
    @Test
    public void noLicenceUntilStoredAndListenersHearTheChange() {
        Context context = RuntimeEnvironment.getApplication();
        LicenseManager lm = new LicenseManager(context);
        final int[] heard = {0};
        LicenseListener listener = new LicenseListener() {
            @Override
            public void onLicenseChanged() {
                heard[0]++;
            }
        };
        lm.addListener(listener);

        assertEquals(0, lm.getLicenseType());
        assertFalse(lm.isFeatureEnabled("vsm"));
        assertFalse(MSSComponentConfig.EVSM.isEnabled(context));
        lm.refresh();
        ShadowLooper.idleMainLooper();
        // The count is taken after the first refresh, so only notifications caused by
        // setLicenseInfo are counted.
        int before = heard[0];

        // Storing licence type 3 enables the vsm feature. Idling the main looper delivers the
        // notification posted to the listeners.
        ConfigManager.getInstance(context).setLicenseInfo(3, Long.MAX_VALUE, 1000L, true);
        ShadowLooper.idleMainLooper();

        assertEquals(before + 1, heard[0]);
        assertEquals(3, lm.getLicenseType());
        assertTrue(lm.isFeatureEnabled("vsm"));
        assertFalse(lm.isFeatureEnabled("no-such-feature"));

        lm.refresh();
        ShadowLooper.idleMainLooper();
        assertEquals("refresh without a change is silent", before + 1, heard[0]);

        lm.removeListener(listener);
    }

    @Test
    public void updateSubscriptionStoresOnlyAChange() {
        ConfigManager cm = ConfigManager.getInstance(RuntimeEnvironment.getApplication());
        // updateSubscription returns true only when it stores a change; a call that differs only
        // in the third argument returns false.
        assertTrue(cm.updateSubscription(2, 5000L, 1000L, false));
        assertTrue(cm.isTrial());
        assertFalse(cm.updateSubscription(2, 5000L, 2000L, false));
    }
}
