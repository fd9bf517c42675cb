package com.ixsarix.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.ImageView;

import com.zenrivio.android.framework.AppFramework;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.utils.QuaveVexIntents;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The features list ticks what the licence holds and crosses what it does not. */
@RunWith(RobolectricTestRunner.class)
public class LimitedFeaturesListTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppFramework.getInstance(app).waitUntilInitialized();
        RegistrationStorage.getInstance(app).setEulaAccepted(true);
        SettingsStore.getInstance(app).setOnboardingShown(true);
        SettingsStore.getInstance(app).setOnboardingComplete(true);
    }

    private int lockMark() {
        LimitedFeaturesListActivity screen = Robolectric.buildActivity(LimitedFeaturesListActivity.class,
                QuaveVexIntents.SHOW_LIMITED_FEATURES.getIntentObj(app)).setup().get();
        ImageView mark = screen.findViewById(R.id.LockLayout).findViewById(R.id.FeatureImage);
        return shadowOf(mark.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void lockIsCrossedWithoutALicenceAndTickedWithOne() {
        assertEquals(R.drawable.ws_feature_cross, lockMark());
        ConfigManager.getInstance(app).setLicenseInfo(3, System.currentTimeMillis() + 86400000L,
                System.currentTimeMillis(), false);
        assertEquals(R.drawable.ws_feature_tick, lockMark());
    }
}
