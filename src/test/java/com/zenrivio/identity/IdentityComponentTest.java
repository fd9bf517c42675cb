/*
 * Starts the identity component and then changes the licence and feature config, idling the main
 * looper after each change, to read the product_dwm_entitled user attribute from analytics. In the
 * tested steps the attribute is "1" only with licence type 3 and feature value 64; type 1 alone
 * and type 0 both give "0". tearDown resets both settings.
 */
package com.zenrivio.identity;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.elmetor.analytics.api.Track;
import com.elmetor.analytics.framework.AnalyticsContext;
import com.elmetor.analytics.configuration.json.JsonConfigurationManager;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class IdentityComponentTest {

    /** The licence and feature settings live in a shared config: put them back for the next test. */
    @After
    public void tearDown() {
        ConfigManager cm = ConfigManager.getInstance(RuntimeEnvironment.getApplication());
        // Licence type 0 with zero times and feature value "0".
        cm.setLicenseInfo(0, 0L, 0L, false);
        cm.setConfig(ConfigManager.Configuration.VZ_SECURE_FEATURE_ENUM, "0");
    }

    private static String entitled() {
        // Reads the cached attribute map; yields null when the attribute was never set.
        return AnalyticsContext.getContext().getUserAttributeCaching().getAllUserAttribute().get("product_dwm_entitled");
    }

    @Test
    public void monitoringEntitlementFollowsTheLicenceAndItsFeature() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Initializes analytics only when that has not happened yet, so a second run does not
        // initialize again.
        if (!AnalyticsContext.getContext().isInitialized()) {
            Track.initialize(context, new JsonConfigurationManager("{}"));
        }
        IdentityComponent component = new IdentityComponent(context);
        component.initialize();
        // Lets the component's handling of the starting config run before the first read.
        ShadowLooper.idleMainLooper();
        assertEquals("0", entitled());

        // A premium licence alone does not entitle; the identity feature bit must be on too.
        ConfigManager.getInstance(context).setLicenseInfo(1, Long.MAX_VALUE, 1000L, true);
        ShadowLooper.idleMainLooper();
        assertEquals("0", entitled());

        // The feature value goes in before the licence change, so that change is handled with it
        // already in place.
        ConfigManager.getInstance(context).setConfig(ConfigManager.Configuration.VZ_SECURE_FEATURE_ENUM, "64");
        ConfigManager.getInstance(context).setLicenseInfo(3, Long.MAX_VALUE, 2000L, true);
        ShadowLooper.idleMainLooper();
        assertEquals("1", entitled());

        // Type 0 withdraws the entitlement although the feature is still 64.
        ConfigManager.getInstance(context).setLicenseInfo(0, 0L, 3000L, true);
        ShadowLooper.idleMainLooper();
        assertEquals("0", entitled());
    }
}
