/*
 * Checks how FeatureUri parses a feature name and reports licence, premium, visibility and
 * availability state on a fresh install with no licence. A URI naming no feature, whether the
 * DEFAULT instance, an empty string or null, acts as no gate at all.
 */
package com.zenrivio.feature;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FeatureUriTest {

    @Test
    public void aGatedFeatureFollowsTheLicenceAndNoFeatureMeansNoGate() {
        Context app = RuntimeEnvironment.getApplication();
        // A fresh install holds no licence: the virus scan feature is not licensed, so shown as
        // premium; an unknown feature is never licensed.
        FeatureUri vsm = new FeatureUri(app, "feature://vsm");
        assertEquals("vsm", vsm.getFeature());
        assertFalse(vsm.isLicensed());
        assertTrue(vsm.isPremium());
        assertTrue(vsm.isVisible());
        assertFalse(new FeatureUri(app, "Feature nosuchfeature").isEnabled());
        assertEquals("nosuchfeature", new FeatureUri(app, "Feature nosuchfeature").getFeature());

        // With no feature named there is nothing to gate, so the feature reads as enabled and
        // available and never as premium.
        assertTrue(FeatureUri.DEFAULT.isEnabled());
        assertTrue(new FeatureUri(app, "").isAvailable());
        assertFalse(new FeatureUri(app, null).isPremium());
    }
}
